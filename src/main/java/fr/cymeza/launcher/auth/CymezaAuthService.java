/*
 * Holds the one in-memory session and coordinates it with the token store and the client. Login
 * and register open a session, and restoreSession and ensureValidAccessToken both go through
 * rotate, which trades the refresh token for a new session. adopt is the single place where a new
 * session is saved and then published. session and rateLimitedUntil are volatile and read without
 * locking; only the refresh path takes refreshLock. Login, register and rotate check the backoff
 * first and record a 429 when they fail, so calls made later fail locally for 30 s.
 */
package fr.cymeza.launcher.auth;

import fr.cymeza.launcher.util.Logger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

/**
 * service d'authentification du launcher.
 *
 * <p>porte la session courante (access token en ram uniquement), le
 * rafraichissement proactif (~1 min avant l'expiration), la restauration de
 * session au demarrage et la deconnexion. le refresh token est seul confie
 * au {@link SecureTokenStore}.
 *
 * <p>strategie reseau : aucune boucle de retry, un seul rafraichissement a la
 * fois, et une attente d'environ 30 s apres un rate limiting.
 */
public final class CymezaAuthService {

    /** marge de rafraichissement : la session est renouvelee sous 1 min de vie. */
    public static final Duration REFRESH_MARGIN = Duration.ofMinutes(1);

    /** attente minimale apres un 429. */
    public static final Duration RATE_LIMIT_BACKOFF = Duration.ofSeconds(30);

    private static final Logger LOG = Logger.of(CymezaAuthService.class);

    private final CymezaAuthClient client;
    private final SecureTokenStore tokenStore;
    private final Clock clock;
    /**
     * Supplies the optional installation id sent with login and register, and is renewed when the
     * server rejects that field.
     */
    private final InstallationIdentity installation;

    /** un seul appel de refresh en vol a la fois. */
    private final ReentrantLock refreshLock = new ReentrantLock();

    /**
     * Null means signed out. A session is only ever replaced as a whole, so readers copy it into a
     * local before using it.
     */
    private volatile AuthSession session;
    /**
     * EPOCH means no backoff, because any real clock reading is past it.
     */
    private volatile Instant rateLimitedUntil = Instant.EPOCH;

    public CymezaAuthService(CymezaAuthClient client, SecureTokenStore tokenStore) {
        this(client, tokenStore, Clock.systemUTC());
    }

    public CymezaAuthService(CymezaAuthClient client, SecureTokenStore tokenStore, Clock clock) {
        this(client, tokenStore, clock, InstallationIdentity.none());
    }

    public CymezaAuthService(CymezaAuthClient client, SecureTokenStore tokenStore,
            InstallationIdentity installation) {
        this(client, tokenStore, Clock.systemUTC(), installation);
    }

    public CymezaAuthService(CymezaAuthClient client, SecureTokenStore tokenStore,
            Clock clock, InstallationIdentity installation) {
        this.client = Objects.requireNonNull(client, "client");
        this.tokenStore = Objects.requireNonNull(tokenStore, "tokenStore");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.installation = Objects.requireNonNull(installation, "installation");
    }

    /** la session en cours (access token en ram), si l'utilisateur est connecte. */
    public Optional<AuthSession> currentSession() {
        return Optional.ofNullable(session);
    }

    public Optional<AuthenticatedUser> currentUser() {
        AuthSession current = session;
        return current == null ? Optional.empty() : Optional.of(current.user());
    }

    public boolean isAuthenticated() {
        return session != null;
    }

    /** vrai si le jeton est conserve d'un lancement a l'autre. */
    public boolean keepsSessionBetweenLaunches() {
        return tokenStore.isPersistent();
    }

    /**
     * connecte l'utilisateur et memorise la session. le mot de passe, recu en
     * char[], est efface de la memoire jvm des le retour de l'appel.
     */
    public AuthSession login(String identifier, char[] password) throws AuthApiException {
        try {
            // Checked inside the try so that the finally still wipes the password when the backoff
            // throws.
            requireNotRateLimited();
            AuthSession opened = client.login(identifier, password, installation.current());
            adopt(opened);
            LOG.info("Connecté en tant que « %s »", opened.user().username());
            return opened;
        } catch (AuthApiException e) {
            noteRateLimit(e);
            // noteRateLimit runs first, so a 429 starts the backoff even when the error is then
            // replaced.
            throw renewIfInstallationIdRejected(e);
        } finally {
            // Runs on success and on failure alike; afterwards the caller's array holds only '\0',
            // so it cannot be reused for a retry.
            wipe(password);
        }
    }

    /**
     * cree un compte puis, si reussi, connecte aussitot l'utilisateur nouveau.
     * meme contrat de mot de passe que {@link #login}.
     */
    public AuthSession register(String username, String email, char[] password) throws AuthApiException {
        try {
            requireNotRateLimited();
            // Read once so that register and the follow-up login send the same installation id.
            String installationId = installation.current();
            String confirmedUsername = client.register(username, email, password, installationId);
            LOG.info("Compte CymeZa créé pour « %s »", confirmedUsername);
            // Logs in with the username the server confirmed, not the one typed. If this login
            // fails, the account exists but no session is adopted.
            AuthSession opened = client.login(confirmedUsername, password, installationId);
            adopt(opened);
            return opened;
        } catch (AuthApiException e) {
            noteRateLimit(e);
            throw renewIfInstallationIdRejected(e);
        } finally {
            wipe(password);
        }
    }

    /**
     * restaure la session depuis le refresh token stocke (ouverture du launcher,
     * sans mot de passe).
     *
     * @return la session restauree, ou vide s'il n'y a rien a restaurer.
     * @throws AuthApiException si le serveur refuse la session (jeton efface,
     *         reconnexion necessaire) ou si l'api est injoignable (jeton conserve).
     */
    public Optional<AuthSession> restoreSession() throws AuthApiException {
        // An empty store means nothing to restore: no network call and no error.
        Optional<String> stored = tokenStore.loadRefreshToken();
        if (stored.isEmpty()) {
            return Optional.empty();
        }
        try {
            AuthSession restored = rotate(stored.get());
            LOG.info("Session restaurée pour « %s »", restored.user().username());
            return Optional.of(restored);
        } catch (AuthApiException e) {
            // rotate clears only on requiresReauthentication, so TOKEN_EXPIRED is tested here to
            // drop an expired stored token as well. Calling forgetLocally a second time only
            // repeats the same clearing.
            if (e.code().requiresReauthentication() || e.code() == AuthErrorCode.TOKEN_EXPIRED) {
                LOG.info("Session conservée refusée par l'API, reconnexion nécessaire");
                forgetLocally();
            } else {
                // echec reseau ou backoff 429 : le jeton reste pour la prochaine fois.
                LOG.warn("Restauration impossible pour le moment (%s), jeton conservé", e.code());
            }
            // Rethrown in both branches; callers tell them apart by the code.
            throw e;
        }
    }

    /**
     * fournit un access token valide, en le renouvelant si besoin.
     *
     * <p>jamais deux rafraichissements simultanes (serialises par un verrou),
     * pour eviter qu'un meme refresh token ne soit consomme deux fois.
     */
    public String ensureValidAccessToken() throws AuthApiException {
        AuthSession current = session;
        if (current == null) {
            throw new AuthApiException(AuthErrorCode.UNAUTHORIZED);
        }
        // Lock-free fast path while the token still has more than REFRESH_MARGIN left.
        if (!current.tokens().expiresWithin(REFRESH_MARGIN, clock)) {
            return current.tokens().accessToken();
        }
        // Threads that found the token near expiry queue here. The first one rotates, and the
        // others then see the new session in the re-check and return without a second refresh.
        refreshLock.lock();
        try {
            // reevaluation sous verrou : un appel concurrent a pu renouveler entre-temps.
            AuthSession afterWait = session;
            if (afterWait == null) {
                throw new AuthApiException(AuthErrorCode.UNAUTHORIZED);
            }
            if (!afterWait.tokens().expiresWithin(REFRESH_MARGIN, clock)) {
                return afterWait.tokens().accessToken();
            }
            // rotate stores and publishes the new session before it returns, so the re-check in
            // waiting threads reads it.
            return rotate(afterWait.tokens().refreshToken()).tokens().accessToken();
        } finally {
            refreshLock.unlock();
        }
    }

    /** echange le refresh token contre une session neuve et persiste le nouveau. */
    private AuthSession rotate(String refreshToken) throws AuthApiException {
        // During the backoff this throws before any network call, leaving the stored token
        // untouched.
        requireNotRateLimited();
        AuthSession rotated;
        try {
            rotated = client.refresh(refreshToken);
        } catch (AuthApiException e) {
            noteRateLimit(e);
            // On a server refusal the session and the stored token are dropped; other failures
            // keep both.
            if (e.code().requiresReauthentication()) {
                forgetLocally();
            }
            throw e;
        }
        adopt(rotated);
        return rotated;
    }

    /** installe une session neuve : jeton stocke en premier, puis en ram. */
    private void adopt(AuthSession opened) {
        // A failed save does not stop the session from being used, and it is only logged when the
        // store claims to persist; InMemoryTokenStore always returns false here, so it never logs.
        if (!tokenStore.saveRefreshToken(opened.tokens().refreshToken()) && tokenStore.isPersistent()) {
            // la session fonctionne en ram, mais la prochaine ouverture demandera
            // le mot de passe.
            LOG.warn("La connexion n'a pas pu être conservée pour le prochain démarrage.");
        }
        // Published last, so readers never see a session whose refresh token has not yet been
        // handed to the store.
        session = opened;
    }

    /** profil serveur (statut de compte) via un access token encore valide. */
    public UserProfile fetchProfile() throws AuthApiException {
        // May refresh the session before fetching the profile.
        return client.profile(ensureValidAccessToken());
    }

    /**
     * deconnecte : revoque la session cote serveur (best-effort) puis efface
     * tout localement. n'echoue jamais : le nettoyage local prime.
     */
    public void logout() {
        // Snapshot, because forgetLocally or a refresh may replace the field during the calls
        // below.
        AuthSession current = session;
        if (current != null) {
            try {
                // Refreshes first when the token is near expiry; any failure in this block is only
                // logged, and local clearing still follows.
                String accessToken = ensureValidAccessToken();
                // A refresh has rotated the refresh token: the new one is the one to revoke.
                AuthSession latest = session;
                client.logout(accessToken, (latest == null ? current : latest).tokens().refreshToken());
            } catch (AuthApiException e) {
                LOG.warn("Déconnexion côté serveur impossible (%s), session locale effacée", e.code());
            }
            LOG.info("Déconnexion de « %s »", current.user().username());
        }
        // Runs whether or not the server call worked, and also when there is no session, which
        // clears a token stored by an earlier run.
        forgetLocally();
    }

    /** efface la session et le jeton local, sans appel reseau. */
    public void forgetLocally() {
        session = null;
        tokenStore.clear();
    }

    /**
     * reaction au rejet de l'identifiant d'installation : l'identifiant est
     * renouvele et l'erreur est remplacee par
     * {@link AuthErrorCode#INSTALLATION_ID_RENEWED}.
     */
    private AuthApiException renewIfInstallationIdRejected(AuthApiException e) {
        // Only errors that concern the installationId field are rewritten; all others pass through
        // unchanged.
        if (!e.concernsField("installationId")) {
            return e;
        }
        // Renewed before the new error is returned so that the next attempt sends a fresh id; the
        // original error is kept as the cause.
        installation.renewAfterRejection();
        return new AuthApiException(AuthErrorCode.INSTALLATION_ID_RENEWED, e);
    }

    /** pendant l'attente apres un 429, on echoue sans frapper le reseau. */
    private void requireNotRateLimited() throws AuthApiException {
        // isBefore is strict, so at exactly rateLimitedUntil calls are allowed again.
        if (clock.instant().isBefore(rateLimitedUntil)) {
            throw new AuthApiException(AuthErrorCode.RATE_LIMIT_EXCEEDED);
        }
    }

    private void noteRateLimit(AuthApiException e) {
        if (e.code() == AuthErrorCode.RATE_LIMIT_EXCEEDED) {
            // Each 429 restarts the window from now; a 429 at t blocks calls until t+30 s.
            rateLimitedUntil = clock.instant().plus(RATE_LIMIT_BACKOFF);
        }
    }

    private static void wipe(char[] password) {
        if (password != null) {
            // A null array is ignored.
            Arrays.fill(password, '\0');
        }
    }
}
