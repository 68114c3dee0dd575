/*
 * Gets launch tickets and runs a pre-launch account check on top of the auth service. Each method
 * first asks CymezaAuthService for a valid access token, which may trigger a refresh, then calls
 * the client directly with it. It keeps no state beyond its two collaborators.
 */
package fr.cymeza.launcher.auth;

import fr.cymeza.launcher.util.Logger;

import java.util.Objects;

/**
 * billet de lancement : le launcher demande au hub un billet pour rejoindre
 * un serveur.
 */
public final class GameSessionService {

    private static final Logger LOG = Logger.of(GameSessionService.class);

    private final CymezaAuthClient client;
    private final CymezaAuthService authService;

    public GameSessionService(CymezaAuthClient client, CymezaAuthService authService) {
        this.client = Objects.requireNonNull(client, "client");
        this.authService = Objects.requireNonNull(authService, "authService");
    }

    /** demande un billet au hub avec l'access token encore valide de la session. */
    public GameTicket requestTicket() throws AuthApiException {
        // May refresh the session first; on an auth failure nothing is requested from the hub.
        String accessToken = authService.ensureValidAccessToken();
        GameTicket ticket = client.createGameSession(accessToken);
        LOG.info("Billet de lancement obtenu pour « %s »", ticket.username());
        return ticket;
    }

    /**
     * garde pre-lancement : le compte est-il encore jouable ?
     *
     * @throws AuthApiException {@code ACCOUNT_DISABLED} ou {@code ACCOUNT_BANNED}
     *         si le profil n'est pas actif.
     */
    public UserProfile confirmPlayableAccount() throws AuthApiException {
        UserProfile profile = authService.fetchProfile();
        // Any inactive profile fails. A status of exactly DISABLED, in any case, gives
        // ACCOUNT_DISABLED; any other inactive status, null included, gives ACCOUNT_BANNED.
        if (!profile.isActive()) {
            throw new AuthApiException("DISABLED".equalsIgnoreCase(profile.status())
                    ? AuthErrorCode.ACCOUNT_DISABLED : AuthErrorCode.ACCOUNT_BANNED);
        }
        return profile;
    }

    /**
     * billet lie a une clef de lancement : retourne le token brut du billet.
     *
     * @param publicKey clef publique de lancement.
     * @param audience  serveur vise par le billet.
     */
    public String requestLaunchProofTicket(String publicKey, String audience) throws AuthApiException {
        String accessToken = authService.ensureValidAccessToken();
        GameTicket ticket = client.createGameSession(accessToken, publicKey, audience);
        LOG.info("Billet de connexion obtenu pour « %s » (audience %s)", ticket.username(), audience);
        // Only the raw token string is returned; the ticket's expiry and identity are dropped.
        return ticket.ticket();
    }
}
