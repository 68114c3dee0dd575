/*
 * Joins the launcher's authentication to SkinApiClient for the signed-in account. current takes
 * the user's UUID from the auth service and chains metadata then png. upload and delete get an
 * access token on each call and map authentication failures to SkinError values. A single daemon
 * thread, exposed through executor, lets callers run these blocking calls off the interface
 * thread, and shutdown stops it.
 */
package fr.cymeza.launcher.skin;

import fr.cymeza.launcher.auth.AuthApiException;
import fr.cymeza.launcher.auth.AuthErrorCode;
import fr.cymeza.launcher.auth.AuthenticatedUser;
import fr.cymeza.launcher.auth.CymezaAuthService;
import fr.cymeza.launcher.util.Logger;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opérations de skin du compte connecté : lecture, envoi, suppression. Le jeton d'accès n'est
 * demandé qu'au moment de l'appel et n'est ni mémorisé ici ni journalisé. Un thread unique
 * {@link #executor()} est fourni pour exécuter ces opérations hors du thread d'interface.
 */
public final class SkinService {

    /** Skin actuel du compte : métadonnées et octets du PNG. */
    public record CurrentSkin(SkinMetadata metadata, byte[] png) {
        /**
         * Rejects null parts; the png array is kept as given, not copied.
         */
        public CurrentSkin {
            Objects.requireNonNull(metadata, "metadata");
            Objects.requireNonNull(png, "png");
        }
    }

    private static final Logger LOG = Logger.of(SkinService.class);

    private final SkinApiClient client;
    private final CymezaAuthService authService;
    private final ExecutorService executor;

    public SkinService(SkinApiClient client, CymezaAuthService authService) {
        this.client = Objects.requireNonNull(client, "client");
        this.authService = Objects.requireNonNull(authService, "authService");
        // A daemon thread does not keep the JVM running at exit, and the cymeza-skins name makes
        // it easy to spot in thread dumps.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cymeza-skins");
            thread.setDaemon(true);
            return thread;
        });
    }

    public ExecutorService executor() {
        return executor;
    }

    /**
     * Skin actuel du compte connecté : métadonnées puis téléchargement de l'image sous l'URL de
     * la version annoncée. Absent : {@link Optional#empty()}, aucun PNG téléchargé.
     */
    public Optional<CurrentSkin> current() throws SkinApiException {
        // With no signed-in user the call fails as SESSION_EXPIRED before any request.
        AuthenticatedUser user = authService.currentUser()
                .orElseThrow(() -> new SkinApiException(SkinError.SESSION_EXPIRED));
        // Reading uses the public endpoint, so no token is fetched for current.
        Optional<SkinMetadata> metadata = client.metadata(user.uuid());
        if (metadata.isEmpty()) {
            return Optional.empty();
        }
        // The image is fetched under the hash just announced, and png rejects bytes that don't
        // hash to it, so metadata and image in CurrentSkin always agree.
        return Optional.of(new CurrentSkin(metadata.get(),
                client.png(user.uuid(), metadata.get().hash())));
    }

    /**
     * Envoie un nouveau skin pour le modèle choisi.
     * Ne journalise aucun octet du fichier, seulement le modèle et un préfixe d'empreinte.
     */
    public SkinMetadata upload(byte[] png, SkinModel model) throws SkinApiException {
        // The token is requested right before the call and never stored.
        SkinMetadata result = client.upload(accessToken(), png, model);
        // Logs the model and only the first 12 of the 64 hash characters; SkinMetadata's hash
        // check guarantees that substring is in range.
        LOG.info("Skin envoyé (modèle %s, version %s…)", result.model(),
                result.hash().substring(0, 12));
        return result;
    }

    /** Supprime le skin du compte : retour au skin Minecraft par défaut. */
    public void delete() throws SkinApiException {
        client.delete(accessToken());
        LOG.info("Skin supprimé, retour au skin Minecraft par défaut");
    }

    /**
     * Maps AuthApiException codes: reauthentication needed or an expired token gives
     * SESSION_EXPIRED, banned and disabled accounts keep their own errors, rate limiting gives
     * RATE_LIMITED and anything else UNAVAILABLE, with the original exception kept as cause.
     */
    private String accessToken() throws SkinApiException {
        try {
            return authService.ensureValidAccessToken();
        } catch (AuthApiException e) {
            AuthErrorCode code = e.code();
            if (code.requiresReauthentication() || code == AuthErrorCode.TOKEN_EXPIRED) {
                throw new SkinApiException(SkinError.SESSION_EXPIRED, e);
            }
            if (code == AuthErrorCode.ACCOUNT_BANNED) {
                throw new SkinApiException(SkinError.ACCOUNT_BANNED, e);
            }
            if (code == AuthErrorCode.ACCOUNT_DISABLED) {
                throw new SkinApiException(SkinError.ACCOUNT_DISABLED, e);
            }
            if (code == AuthErrorCode.RATE_LIMIT_EXCEEDED) {
                throw new SkinApiException(SkinError.RATE_LIMITED, e);
            }
            throw new SkinApiException(SkinError.UNAVAILABLE, e);
        }
    }

    public void shutdown() {
        // shutdownNow interrupts the running task and drops queued ones; the executor can't take
        // new work afterwards.
        executor.shutdownNow();
    }
}
