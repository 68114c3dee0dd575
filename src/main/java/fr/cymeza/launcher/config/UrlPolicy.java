/*
 * Decides whether a URL string may be used as a network endpoint, with one shared instance per
 * policy. isAllowed parses the URL and checks its scheme and host. require turns a refusal into an
 * IllegalArgumentException whose message comes from describeRefusal, and forEnvironment picks the
 * instance for an environment.
 */
package fr.cymeza.launcher.config;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Règles d'acceptation des services joints par le launcher.
 *
 * <p>Toute cible réseau doit être une URI absolue avec hôte. HTTPS est exigé ; le loopback HTTP n'est
 * toléré qu'avec la politique DEV.
 */
public final class UrlPolicy {

    /**
     * Both ::1 and [::1] are listed because URI.getHost returns IPv6 literals inside brackets.
     */
    private static final Set<String> LOOPBACK_HOSTS = Set.of(
            "localhost",
            "127.0.0.1",
            "::1",
            "[::1]");

    /** Politique RELEASE : toute URL doit être HTTPS. */
    public static final UrlPolicy HTTPS_ONLY = new UrlPolicy(false);

    /**
     * Politique DEV : HTTPS reste accepté, et une API locale peut répondre en HTTP sur la boucle locale.
     */
    public static final UrlPolicy DEV_LOOPBACK = new UrlPolicy(true);

    private final boolean loopbackHttpAllowed;

    private UrlPolicy(boolean loopbackHttpAllowed) {
        this.loopbackHttpAllowed = loopbackHttpAllowed;
    }

    /** Choisit la politique correspondant à l'environnement effectif. */
    public static UrlPolicy forEnvironment(LauncherEnvironment environment) {
        // A null environment selects the stricter HTTPS-only policy.
        return environment != null && environment.isDevelopment() ? DEV_LOOPBACK : HTTPS_ONLY;
    }

    /** Vrai si cette politique accepte explicitement les URL HTTP de loopback. */
    public boolean isLoopbackHttpAllowed() {
        return loopbackHttpAllowed;
    }

    /** Vrai si l'URL est absolue, avec hôte, et que son schéma respecte la politique. */
    public boolean isAllowed(String url) {
        URI uri;
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            // Trimmed before parsing; URI.create throws IllegalArgumentException on bad syntax,
            // which is reported as not allowed.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isBlank()) {
            return false;
        }
        if ("https".equals(scheme)) {
            return true;
        }
        return loopbackHttpAllowed && "http".equals(scheme) && LOOPBACK_HOSTS.contains(host);
    }

    /** Lève une exception explicite si l'URL doit être refusée. */
    public void require(String url, String what) {
        if (!isAllowed(url)) {
            throw new IllegalArgumentException(describeRefusal(url, what));
        }
    }

    private String describeRefusal(String url, String what) {
        if (url == null || url.isBlank()) {
            return "URL manquante pour " + what;
        }
        // Null and blank inputs got their own message above, so this branch covers syntax, scheme
        // and host failures.
        if (loopbackHttpAllowed) {
            return "URL refusée pour " + what + " (HTTPS requis, HTTP seulement sur la machine locale) : "
                    + url;
        }
        return "URL non HTTPS refusée pour " + what + " : " + url;
    }

    @Override
    public String toString() {
        return loopbackHttpAllowed ? "https + http loopback (DEV)" : "https uniquement";
    }
}
