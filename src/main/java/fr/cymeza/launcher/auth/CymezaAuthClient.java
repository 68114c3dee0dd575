/*
 * Turns each auth operation into one JSON request against paths resolved under a single base URI,
 * and maps the reply into launcher types or an AuthApiException. Public operations build their
 * bodies by hand, with every string value encoded by Gson, then call send (POST) or sendGet (GET).
 * Both of these funnel into exchange, which makes the blocking call and either decodes a 2xx body
 * or hands the error body to errorOf. toSession, toTicket and parseUuid then validate the decoded
 * body and turn relative expiries into instants from the injected clock. All instance fields are
 * final, so one instance serves every call.
 */
package fr.cymeza.launcher.auth;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * client HTTP de l'API cymeza.
 *
 * <p>un seul endpoint de base (valide par {@link UrlPolicy}), jamais de
 * redirection suivie. les mots de passe quittent le jvm via une String
 * gson ephemere, mais ne sont jamais loggues.
 *
 * <p>cette classe ne retente rien et ne rate-limite rien : la strategie reseau
 * est l'affaire de {@link CymezaAuthService}.
 */
public final class CymezaAuthClient {

    /** delai maximal d'etablissement de la connexion. */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** timeout global d'une requete. */
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    /**
     * Each path starts with a slash, so URI.resolve keeps the scheme and authority of baseUrl but
     * drops any path the base already had.
     */
    private static final String LOGIN_PATH = "/api/v1/auth/login";
    private static final String REGISTER_PATH = "/api/v1/auth/register";
    private static final String REFRESH_PATH = "/api/v1/auth/refresh";
    private static final String LOGOUT_PATH = "/api/v1/auth/logout";
    private static final String ME_PATH = "/api/v1/auth/me";
    private static final String GAME_SESSION_PATH = "/api/v1/game/session";

    private static final Logger LOG = Logger.of(CymezaAuthClient.class);
    /**
     * Used both to encode single strings into JSON literals and to decode response bodies; Gson
     * instances are thread-safe, so one static copy serves every call.
     */
    private static final Gson GSON = new Gson();

    private final URI baseUrl;
    private final HttpClient httpClient;
    /**
     * Only source of "now" for turning relative expiresIn seconds into absolute instants, which
     * lets tests pin time.
     */
    private final Clock clock;

    /** client par defaut : pas de redirection suivie. */
    public CymezaAuthClient(URI baseUrl, UrlPolicy policy) {
        this(baseUrl, policy, defaultHttpClient(), Clock.systemUTC());
    }

    /** @param httpClient permet d'injecter un double de test (ou un client partage). */
    public CymezaAuthClient(URI baseUrl, UrlPolicy policy, HttpClient httpClient, Clock clock) {
        Objects.requireNonNull(baseUrl, "baseUrl");
        Objects.requireNonNull(policy, "policy");
        // The policy check runs before any field is assigned; if it throws, construction aborts
        // with nothing stored.
        policy.require(baseUrl.toString(), "API CymeZa");
        this.baseUrl = baseUrl;
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * The connect timeout only bounds opening the connection; each request adds REQUEST_TIMEOUT in
     * send and sendGet. A 3xx is returned as is and ends in errorOf as a non-2xx status.
     */
    private static HttpClient defaultHttpClient() {
        // redirections interdites, par construction du client.
        return HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public URI baseUrl() {
        return baseUrl;
    }

    // ------------------------------------------------------------------ types de transport

    /** corps brut des reponses de connexion/renouvellement. */
    private static final class AuthResponseBody {
        /**
         * Filled by Gson reflection from matching JSON names; a missing key leaves a field null,
         * or 0 for expiresIn, and toSession checks the nulls.
         */
        String accessToken;
        String refreshToken;
        long expiresIn;
        UserBody user;
    }

    /** utilisateur authentifie. */
    private static final class UserBody {
        String uuid;
        String username;
    }

    /** profil de compte renvoye par l'api. */
    private static final class ProfileBody {
        String uuid;
        String username;
        String email;
        String status;
    }

    /** corps brut de {@code /api/v1/game/session}. */
    private static final class GameSessionBody {
        String ticket;
        long expiresIn;    // secondes
        String uuid;
        String username;
    }

    /** enveloppe d'erreur ({ "code": ..., "message": ... }). */
    private static final class ErrorBody {
        String code;
        String message;
    }

    // ------------------------------------------------------------------ operations

    /** connecte un utilisateur (login par pseudo ou e-mail). */
    public AuthSession login(String identifier, char[] password) throws AuthApiException {
        return login(identifier, password, null);
    }

    /**
     * connecte un utilisateur, en joignant l'identifiant d'installation s'il
     * est fourni.
     */
    public AuthSession login(String identifier, char[] password, String installationId) throws AuthApiException {
        // GSON.toJson of a String gives a quoted, escaped literal and of null gives null, so a
        // value containing a quote, such as a"b, is sent as "a\"b" and the object stays valid
        // JSON.
        String body = "{"
                + "\"identifier\":" + GSON.toJson(identifier) + ","
                + "\"password\":" + GSON.toJson(new String(password))
                + installationIdField(installationId)
                + "}";
        // No access token is passed because login itself is unauthenticated; toSession turns the
        // decoded body into a session or throws UNKNOWN.
        return toSession(send(LOGIN_PATH, body, null, AuthResponseBody.class));
    }

    /**
     * cree un compte. retourne le pseudo confirme par le hub ; la session
     * n'est PAS ouverte ici (l'appelant enchaine avec {@link #login}).
     */
    public String register(String username, String email, char[] password) throws AuthApiException {
        return register(username, email, password, null);
    }

    /** cree un compte, installation jointe (cf. {@link #login(String, char[], String)}). */
    public String register(String username, String email, char[] password, String installationId)
            throws AuthApiException {
        String body = "{"
                + "\"username\":" + GSON.toJson(username) + ","
                + "\"email\":" + GSON.toJson(email) + ","
                + "\"password\":" + GSON.toJson(new String(password))
                + installationIdField(installationId)
                + "}";
        // The register reply is read as a profile, but only its username is used; a missing or
        // blank one is treated as an unusable reply.
        ProfileBody profile = send(REGISTER_PATH, body, null, ProfileBody.class);
        if (profile == null || profile.username == null || profile.username.isBlank()) {
            throw new AuthApiException(AuthErrorCode.UNKNOWN);
        }
        return profile.username;
    }

    /** renouvelle la session a partir du refresh token. */
    public AuthSession refresh(String refreshToken) throws AuthApiException {
        String body = "{\"refreshToken\":" + GSON.toJson(refreshToken) + "}";
        return toSession(send(REFRESH_PATH, body, null, AuthResponseBody.class));
    }

    /** revoque la session cote serveur. */
    public void logout(String accessToken, String refreshToken) throws AuthApiException {
        // Without a refresh token the body is the empty object, and the request carries only the
        // bearer header.
        String body = refreshToken == null
                ? "{}"
                : "{\"refreshToken\":" + GSON.toJson(refreshToken) + "}";
        // Void.class makes exchange skip decoding and return null on any 2xx.
        send(LOGOUT_PATH, body, accessToken, Void.class);
    }

    /** profil de l'utilisateur authentifie (statut de compte). */
    public UserProfile profile(String accessToken) throws AuthApiException {
        // The only GET; sendGet sends no Content-Type because there is no body.
        ProfileBody profile = sendGet(ME_PATH, accessToken, ProfileBody.class);
        if (profile == null || profile.uuid == null || profile.username == null) {
            throw new AuthApiException(AuthErrorCode.UNKNOWN);
        }
        // Email and status are passed through unchecked and may be null.
        return new UserProfile(parseUuid(profile.uuid), profile.username, profile.email, profile.status);
    }

    /** obtient un billet de lancement pour rejoindre un serveur. */
    public GameTicket createGameSession(String accessToken) throws AuthApiException {
        // Posts an empty object, so this ticket is bound to no launch key and no audience.
        return toTicket(send(GAME_SESSION_PATH, "{}", accessToken, GameSessionBody.class));
    }

    /**
     * obtient un billet lie a une clef de lancement publique Ed25519 et a une
     * audience.
     *
     * @param publicKey clef publique de lancement.
     * @param audience  serveur vise par le billet.
     */
    public GameTicket createGameSession(String accessToken, String publicKey, String audience)
            throws AuthApiException {
        // The closing quotes of the text block sit on the JSON line, so the body has no trailing
        // newline. The %s slots receive Gson-encoded literals, so a null key is sent as
        // "publicKey":null.
        String body = """
                {"launchKey":{"alg":"Ed25519","publicKey":%s},"audience":%s}""".formatted(
                GSON.toJson(publicKey), GSON.toJson(audience));
        return toTicket(send(GAME_SESSION_PATH, body, accessToken, GameSessionBody.class));
    }

    /** champ {@code ,"installationId":...} du corps d'auth, ou rien si l'appelant n'en a pas. */
    private static String installationIdField(String installationId) {
        // For id abc this returns ,"installationId":"abc". It is placed right after the password
        // value, so its leading comma keeps the object valid.
        return installationId == null ? "" : ",\"installationId\":" + GSON.toJson(installationId);
    }

    private GameTicket toTicket(GameSessionBody body) throws AuthApiException {
        if (body == null || body.ticket == null || body.ticket.isBlank()
                || body.uuid == null || body.username == null) {
            throw new AuthApiException(AuthErrorCode.UNKNOWN);
        }
        // expiresIn counts seconds from now and a negative value is clamped to 0, so expiresAt is
        // never before the clock's current instant; expiresIn 300 read at 12:00:00 gives 12:05:00.
        Instant expiresAt = clock.instant().plusSeconds(Math.max(0L, body.expiresIn));
        return new GameTicket(body.ticket, parseUuid(body.uuid), body.username, expiresAt);
    }

    private AuthSession toSession(AuthResponseBody body) throws AuthApiException {
        // All of these must be present; expiresIn is not checked here and goes to TokenPair.of as
        // received.
        if (body == null || body.accessToken == null || body.refreshToken == null
                || body.user == null || body.user.uuid == null || body.user.username == null) {
            throw new AuthApiException(AuthErrorCode.UNKNOWN);
        }
        AuthenticatedUser user = new AuthenticatedUser(parseUuid(body.user.uuid), body.user.username);
        TokenPair tokens = TokenPair.of(body.accessToken, body.refreshToken, body.expiresIn, clock);
        return new AuthSession(user, tokens);
    }

    private static UUID parseUuid(String value) throws AuthApiException {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text; it is rethrown as
            // UNKNOWN with the cause kept. Callers check for null before calling.
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new AuthApiException(AuthErrorCode.UNKNOWN, e);
        }
    }

    // ------------------------------------------------------------------ transport

    private <T> T send(String path, String jsonBody, String accessToken, Class<T> type)
            throws AuthApiException {
        // REQUEST_TIMEOUT bounds the whole exchange for this one request.
        HttpRequest.Builder builder = HttpRequest.newBuilder(baseUrl.resolve(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        // Login, register and refresh pass null, so no Authorization header is sent for them.
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        return exchange(builder.build(), path, type);
    }

    private <T> T sendGet(String path, String accessToken, Class<T> type) throws AuthApiException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(baseUrl.resolve(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .GET();
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        return exchange(builder.build(), path, type);
    }

    private <T> T exchange(HttpRequest request, String path, Class<T> type) throws AuthApiException {
        HttpResponse<String> response;
        try {
            // Blocking call; the body is always decoded as UTF-8.
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A request timeout arrives as HttpTimeoutException, which is an IOException, so it
            // also maps to NETWORK_ERROR; only the exception class name is logged.
            LOG.warn("API CymeZa injoignable (%s) : %s", path, e.getClass().getSimpleName());
            throw new AuthApiException(AuthErrorCode.NETWORK_ERROR, e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new AuthApiException(AuthErrorCode.NETWORK_ERROR, e);
        }

        int status = response.statusCode();
        // Only 2xx counts as success; a 3xx, which the default client does not follow, falls
        // through to errorOf like any other status.
        if (status >= 200 && status < 300) {
            if (type == Void.class) {
                return null;
            }
            try {
                // An empty body decodes to null, which the callers' null checks turn into UNKNOWN.
                return GSON.fromJson(response.body(), type);
            } catch (JsonSyntaxException e) {
                LOG.warn("Réponse illisible de l'API CymeZa (%s)", path);
                throw new AuthApiException(AuthErrorCode.UNKNOWN, e);
            }
        }
        throw errorOf(response.body(), status, path);
    }

    /** convertit une reponse d'erreur en exception typee (code du corps, repli sur le statut). */
    private static AuthApiException errorOf(String body, int status, String path) {
        AuthErrorCode code = AuthErrorCode.UNKNOWN;
        String message = null;
        try {
            // An empty body decodes to null and leaves code at UNKNOWN, so the status fallback
            // below applies.
            ErrorBody error = GSON.fromJson(body, ErrorBody.class);
            if (error != null && error.code != null) {
                // The message is kept only when the body also carried a code.
                code = AuthErrorCode.parse(error.code);
                message = error.message;
            }
        } catch (JsonSyntaxException ignored) {
            // corps d'erreur illisible : on s'en remet au statut http.
        }
        // The status fallback runs both when no code was sent and when the code yields UNKNOWN; a
        // 503 with an unreadable body becomes INTERNAL_ERROR, while a 418 stays UNKNOWN.
        if (code == AuthErrorCode.UNKNOWN) {
            code = switch (status) {
                case 401 -> AuthErrorCode.UNAUTHORIZED;
                case 403 -> AuthErrorCode.FORBIDDEN;
                case 404 -> AuthErrorCode.NOT_FOUND;
                case 429 -> AuthErrorCode.RATE_LIMIT_EXCEEDED;
                case 400, 422 -> AuthErrorCode.VALIDATION_ERROR;
                default -> status >= 500 ? AuthErrorCode.INTERNAL_ERROR : AuthErrorCode.UNKNOWN;
            };
        }
        LOG.warn("API CymeZa : %s a répondu %d (%s)", path, status, code);
        // Returned rather than thrown, so exchange can throw it; there is no cause because this is
        // a server answer, not a caught exception.
        return new AuthApiException(code, message, null);
    }
}
