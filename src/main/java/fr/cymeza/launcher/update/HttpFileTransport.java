/*
 * Opens file downloads over Java's HttpClient: the URI is first checked against a UrlPolicy, then
 * a GET is sent, and on status 200 the response body stream and its Content-Length are returned as
 * a RemoteFile. Retries and the size and hash checks are left to the caller.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.config.UrlPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Téléchargement des fichiers du modpack via {@link HttpClient}.
 *
 * <p>Le nombre de tentatives et les délais de relance appartiennent au
 * {@link DownloadManager} : ce transport ouvre seulement un flux.</p>
 */
public final class HttpFileTransport implements FileTransport {

    public static final String USER_AGENT = "CymeZaLauncher";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);

    /**
     * Durée maximale d'une requête de fichier, pour ne pas laisser pendre une
     * connexion figée indéfiniment.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(10);

    private final HttpClient httpClient;
    private final UrlPolicy policy;

    public HttpFileTransport() {
        // Without an explicit policy only HTTPS is allowed; the three-argument constructor applies
        // the same default to a null policy.
        this(UrlPolicy.HTTPS_ONLY);
    }

    public HttpFileTransport(UrlPolicy policy) {
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this(HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), policy);
    }

    public HttpFileTransport(HttpClient httpClient, UrlPolicy policy) {
        this.httpClient = httpClient;
        this.policy = policy == null ? UrlPolicy.HTTPS_ONLY : policy;
    }

    @Override
    public RemoteFile open(URI uri) throws IOException {
        // Refused before any network activity, with an IOException, so the downloader treats it
        // like any other failed attempt.
        requireAllowed(uri);

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Only 200 is accepted, so any other status, other 2xx codes included, is an error;
            // the unread body is closed first to release the connection.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("Réponse HTTP " + response.statusCode() + " pour " + uri);
            }
            // A missing header gives -1, the RemoteFile convention for an unknown length.
            long length = response.headers().firstValueAsLong("content-length").orElse(-1L);
            // The caller now owns the body stream and must close the RemoteFile.
            return new RemoteFile(response.body(), length);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so the calling code
            // still sees the thread as interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Téléchargement interrompu : " + uri, e);
        }
    }

    @Override
    public String name() {
        return "https";
    }

    // Refuse toute URL que la politique du launcher n'autorise pas.
    private void requireAllowed(URI uri) throws IOException {
        // A null URI is refused without consulting the policy.
        if (uri == null || !policy.isAllowed(uri.toString())) {
            throw new IOException("URL refusée par la politique du launcher : " + uri);
        }
    }

    /**
     * Seule une URL HTTPS est acceptée.
     */
    public static void requireHttps(URI uri) throws IOException {
        // The scheme comparison ignores case, so HTTPS is accepted; a URI without a scheme has a
        // null scheme and is refused.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("URL non HTTPS refusée : " + uri);
        }
    }
}
