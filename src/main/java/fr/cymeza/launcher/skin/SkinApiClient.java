/*
 * Talks to the skin HTTP API. Every request joins the normalised base URL to a fixed path and goes
 * through exchange, which reads at most a fixed number of body bytes; the caller then checks the
 * status. Account calls (upload, delete) carry a bearer token and map errors with authenticated
 * set to true. Public reads (metadata, png) carry no token and use false. Every failure becomes a
 * SkinApiException holding a SkinError, built by failure for error statuses or by unreadable for
 * bodies parseSkin rejects. png hashes the downloaded bytes, so callers only get the image the
 * metadata announced.
 */
package fr.cymeza.launcher.skin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Client de l'API de skins. Trafic HTTP uniquement vers un point de terminaison approuvé
 * ({@link UrlPolicy}), jamais de redirection suivie, réponses bornées (JSON 8 Ko, PNG 64 Ko).
 * Deux cas d'exécution :
 * <ul>
 *   <li>les actions du compte (envoi, suppression) portent le jeton d'accès du compte ;</li>
 *   <li>la lecture publique du skin d'un joueur n'envoie aucun jeton
 *       ({@link #metadata(UUID)}, {@link #png(UUID, String)}).</li>
 * </ul>
 * Un 404 ou 405 sur une action du compte signale un serveur sans gestion des skins, alors que
 * sur la lecture publique il ne signale qu'une indisponibilité.
 */
public final class SkinApiClient {

    /**
     * Account path with no trailing slash: upload appends its query string right after it, and
     * delete uses it as is.
     */
    static final String ACCOUNT_SKIN_PATH = "/api/v1/account/skin";
    /**
     * Ends with a slash because the player UUID is appended straight after it.
     */
    static final String PUBLIC_SKINS_PATH = "/api/v1/skins/";

    private static final Logger LOG = Logger.of(SkinApiClient.class);
    private static final Gson GSON = new Gson();
    /**
     * CONNECT_TIMEOUT only applies to the default client built by the two-argument constructor,
     * while REQUEST_TIMEOUT is set on every request.
     */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    /**
     * Limits handed to exchange: JSON replies for upload, delete and metadata stop at 8192 bytes,
     * PNG downloads at 65536.
     */
    private static final int MAX_JSON_BYTES = 8 * 1024;
    private static final int MAX_PNG_BYTES = 64 * 1024;

    private final HttpClient httpClient;
    private final String baseUrl;

    public SkinApiClient(URI baseUrl, UrlPolicy policy) {
        // The default client never follows redirects, so a 3xx reply reaches the status checks and
        // ends as an UNAVAILABLE failure instead of being fetched from another location.
        this(baseUrl, policy, HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    /** Variante à client HTTP injecté. */
    public SkinApiClient(URI baseUrl, UrlPolicy policy, HttpClient httpClient) {
        Objects.requireNonNull(baseUrl, "baseUrl");
        Objects.requireNonNull(policy, "policy");
        // The URL is checked against the policy before the instance keeps it; what happens on
        // rejection is decided by UrlPolicy.require.
        policy.require(baseUrl.toString(), "API CymeZa (skins)");
        String base = baseUrl.toString();
        // Drops one trailing slash so the paths, which start with a slash, join without doubling
        // it: a base ending in "/" loses just that last character.
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
    }

    /** Envoie un skin PNG pour le modèle donné, jeton du compte requis. */
    public SkinMetadata upload(String accessToken, byte[] png, SkinModel model) throws SkinApiException {
        Objects.requireNonNull(accessToken, "accessToken");
        Objects.requireNonNull(png, "png");
        Objects.requireNonNull(model, "model");

        // model.name() sends the constant name, CLASSIC or SLIM, which is also the exact form
        // SkinModel.parse accepts in the reply.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + ACCOUNT_SKIN_PATH
                        + "?model=" + model.name()))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "image/png")
                .header("Accept", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(png))
                .build();

        // Only 200 counts as success; anything else goes through failure with authenticated true,
        // so a 404 or 405 becomes NOT_SUPPORTED.
        Response response = exchange(request, "envoi du skin", MAX_JSON_BYTES);
        if (response.status() != 200) {
            throw failure("envoi du skin", response, true);
        }
        // null skips the UUID comparison in parseSkin because the account UUID isn't known here; a
        // 200 whose body can't be parsed ends as UNAVAILABLE.
        return parseSkin(response.body(), null)
                .orElseThrow(() -> unreadable("envoi du skin"));
    }

    /** Supprime le skin du compte (retour au skin Minecraft par défaut), jeton requis. */
    public void delete(String accessToken) throws SkinApiException {
        Objects.requireNonNull(accessToken, "accessToken");

        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + ACCOUNT_SKIN_PATH))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .DELETE()
                .build();

        Response response = exchange(request, "suppression du skin", MAX_JSON_BYTES);
        // Both 204 and 200 are success, and the body is never parsed in that case.
        if (response.status() != 204 && response.status() != 200) {
            throw failure("suppression du skin", response, true);
        }
    }

    /**
     * Métadonnées du skin d'un joueur, public, sans jeton. Absent ({@code 404}) :
     * {@link Optional#empty()}.
     */
    public Optional<SkinMetadata> metadata(UUID uuid) throws SkinApiException {
        // No Authorization header is added: this read is public.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + PUBLIC_SKINS_PATH + uuid))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();

        Response response = exchange(request, "lecture du skin", MAX_JSON_BYTES);
        // 404 means the player has no skin; it is tested before the generic check so it never
        // reaches failure.
        if (response.status() == 404) {
            return Optional.empty();
        }
        if (response.status() != 200) {
            // authenticated false: a 404 or 405 can't occur here as NOT_SUPPORTED, a 405 maps to
            // UNAVAILABLE.
            throw failure("lecture du skin", response, false);
        }
        // The UUID in the reply must equal the one requested, otherwise parseSkin returns empty
        // and the call fails as unreadable.
        return Optional.of(parseSkin(response.body(), uuid)
                .orElseThrow(() -> unreadable("lecture du skin")));
    }

    /**
     * Téléchargement public du skin pour la version annoncée. L'empreinte de la réponse doit
     * correspondre à la version demandée : une image incohérente n'est jamais renvoyée.
     */
    public byte[] png(UUID uuid, String hash) throws SkinApiException {
        // The hash is validated before it is put in the URL, so only 64 lowercase hex characters
        // ever form the file name; null or malformed input fails with UNAVAILABLE without any
        // request.
        if (hash == null || !SkinMetadata.HASH.matcher(hash).matches()) {
            throw new SkinApiException(SkinError.UNAVAILABLE);
        }
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(baseUrl + PUBLIC_SKINS_PATH + uuid + "/" + hash + ".png"))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "image/png")
                .GET()
                .build();

        // The 64 KiB download cap is larger than the 24 KiB upload limit enforced by
        // SkinPngValidator.
        Response response = exchange(request, "téléchargement du skin", MAX_PNG_BYTES);
        if (response.status() != 200) {
            throw failure("téléchargement du skin", response, false);
        }
        // The hex digest of the received bytes must equal the requested hash exactly; any
        // differing byte rejects the image, and only a warning without content is logged.
        if (!hash.equals(HashUtils.sha256(response.body()))) {
            LOG.warn("API skins : téléchargement du skin, empreinte différente de la version annoncée");
            throw new SkinApiException(SkinError.UNAVAILABLE);
        }
        return response.body();
    }

    // --- Transport ----------------------------------------------------------------------

    private record Response(int status, byte[] body) {
    }

    /** Envoi borné en taille : aucune lecture illimitée d'un corps hors de confiance. */
    private Response exchange(HttpRequest request, String operation, int maxBytes) throws SkinApiException {
        try {
            // The body comes as a stream so exchange controls how much is read instead of
            // buffering the whole reply.
            HttpResponse<InputStream> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            byte[] body;
            try (InputStream in = response.body()) {
                // Reads one byte past the limit: a body of exactly maxBytes is kept, while against
                // 8192 a body reaching 8193 bytes is detected as too long without reading the
                // rest.
                body = in.readNBytes(maxBytes + 1);
            }
            // Oversized replies fail before their status is examined, whatever that status is.
            if (body.length > maxBytes) {
                LOG.warn("API skins : %s, réponse démesurée", operation);
                throw new SkinApiException(SkinError.UNAVAILABLE);
            }
            return new Response(response.statusCode(), body);
        } catch (IOException e) {
            // Only the exception class name is logged, never its message.
            LOG.warn("API skins injoignable (%s) : %s", operation, e.getClass().getSimpleName());
            throw new SkinApiException(SkinError.UNAVAILABLE, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new SkinApiException(SkinError.UNAVAILABLE, e);
        }
    }

    /**
     * Traduit un code métier, à défaut un statut, en erreur utilisateur identifiée : seuls le
     * statut et le code métier (sans le message serveur) sont journalisés.
     */
    private static SkinApiException failure(String operation, Response response, boolean authenticated) {
        // A known business code from the JSON body wins; the HTTP status only decides when the
        // code is missing or unknown.
        String code = errorCode(response.body());
        SkinError error;
        // A null code is switched as an empty string, which matches no case and falls to the
        // status mapping.
        switch (code == null ? "" : code) {
            case "SKIN_INVALID" -> error = SkinError.INVALID_SKIN;
            case "SKIN_TOO_LARGE" -> error = SkinError.TOO_LARGE;
            case "VALIDATION_ERROR" -> error = SkinError.INVALID_MODEL;
            case "RATE_LIMIT_EXCEEDED" -> error = SkinError.RATE_LIMITED;
            case "UNAUTHORIZED", "TOKEN_INVALID", "TOKEN_EXPIRED" -> error = SkinError.SESSION_EXPIRED;
            case "ACCOUNT_BANNED" -> error = SkinError.ACCOUNT_BANNED;
            case "ACCOUNT_DISABLED" -> error = SkinError.ACCOUNT_DISABLED;
            // Example: a 404 with no code gives NOT_SUPPORTED for upload or delete, but
            // UNAVAILABLE for metadata or png; 3xx and 5xx end as UNAVAILABLE.
            default -> error = switch (response.status()) {
                case 401 -> SkinError.SESSION_EXPIRED;
                case 404, 405 -> authenticated ? SkinError.NOT_SUPPORTED : SkinError.UNAVAILABLE;
                case 413 -> SkinError.TOO_LARGE;
                case 429 -> SkinError.RATE_LIMITED;
                default -> SkinError.UNAVAILABLE;
            };
        }
        // Logs the server code when there is one, otherwise the chosen SkinError; the server
        // message text is never logged.
        LOG.warn("API skins : %s, HTTP %d (%s)", operation, response.status(),
                code == null ? error : code);
        return new SkinApiException(error);
    }

    private static String errorCode(byte[] body) {
        try {
            // A non-object JSON or a non-JSON body ends in the catch; an empty body makes Gson
            // return null, both giving a null code.
            ErrorBody error = GSON.fromJson(
                    new String(body, StandardCharsets.UTF_8), ErrorBody.class);
            // Trimming lets a code with surrounding spaces still match a case in failure.
            return error == null || error.code == null ? null : error.code.trim();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
    }

    // --- JSON ---------------------------------------------------------------------------

    private static Optional<SkinMetadata> parseSkin(byte[] body, UUID expectedUuid) {
        try {
            SkinBody skin = GSON.fromJson(
                    new String(body, StandardCharsets.UTF_8), SkinBody.class);
            // uuid and hash must be present here; a missing model is caught by SkinModel.parse
            // returning empty.
            if (skin == null || skin.uuid == null || skin.hash == null) {
                return Optional.empty();
            }
            // UUID.fromString throws IllegalArgumentException on malformed text, which the catch
            // turns into an empty result.
            UUID uuid = UUID.fromString(skin.uuid);
            if (expectedUuid != null && !expectedUuid.equals(uuid)) {
                return Optional.empty();
            }
            Optional<SkinModel> model = SkinModel.parse(skin.model);
            // Checking the hash here keeps the SkinMetadata constructor, which throws on a bad
            // hash, from ever seeing one.
            if (model.isEmpty() || !SkinMetadata.HASH.matcher(skin.hash).matches()) {
                return Optional.empty();
            }
            return Optional.of(new SkinMetadata(uuid, model.get(), skin.hash));
        } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Used when a success reply can't be read as skin metadata; it returns the exception instead
     * of throwing so it fits orElseThrow.
     */
    private static SkinApiException unreadable(String operation) {
        LOG.warn("API skins : %s, réponse illisible", operation);
        return new SkinApiException(SkinError.UNAVAILABLE);
    }

    /** Enveloppe d'erreur de l'API, lue par Gson. */
    private static final class ErrorBody {
        /**
         * Only the code field is mapped; any other field, including a message, is dropped by Gson.
         */
        String code;
    }

    /** Réponse décrivant un skin, lue par Gson. */
    private static final class SkinBody {
        /**
         * Kept as raw strings and validated one by one in parseSkin.
         */
        String uuid;
        String model;
        String hash;
    }
}
