/*
 * Stand-in for the CymeZa servers, for local runs and tests: the account service (accounts,
 * tokens, game sessions, skins), the file server of the pack's game files and the feed of
 * launcher builds. Everything lives in memory; it listens on 127.0.0.1 over HTTP and, when asked,
 * over HTTPS with a self-signed certificate made by keytool. It is not the real service.
 */
package fr.cymeza.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import fr.cymeza.launcher.config.ConfigManager;
import fr.cymeza.launcher.config.LauncherEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serveur de remplacement des services CymeZa (API de comptes, fichiers du pack, mises à jour). */
public final class CymezaStubServer implements AutoCloseable {

    /** Durée de vie d'un jeton d'accès, en secondes. */
    static final long ACCESS_TOKEN_SECONDS = 900;
    static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;
    static final int MAX_SKIN_BYTES = 24 * 1024;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Comptes au plus par installation. */
    static final int MAX_ACCOUNTS_PER_INSTALLATION = 2;
    /** Audiences des billets : celles de la configuration embarquée, comme le launcher en DEV. */
    private static final List<String> AUDIENCES =
            ConfigManager.loadEmbeddedConfig().proofAudiences(LauncherEnvironment.DEV);

    private record Account(UUID uuid, String username, String email, String installationId, byte[] salt,
            byte[] passwordHash) {
    }

    private record Token(UUID owner, Instant expiresAt) {
    }

    private record Skin(String model, String hash, byte[] png) {
    }

    /** Options de démarrage. */
    public static final class Options {
        int port = 8081;
        int httpsPort = -1;
        Path dataDirectory = Path.of("target", "stub-data");
        Path packDirectory;
        String packVersion = "1.0.0";
        String minecraftVersion = "1.20.1";
        String modLoader = "forge";
        String modLoaderVersion = "47.2.0";
        Path installer;
        String installerVersion;
        boolean mandatory;

        public Options port(int value) {
            port = value;
            return this;
        }

        public Options pack(Path directory, String version) {
            packDirectory = directory;
            packVersion = version;
            return this;
        }

        public Options launcherBuild(Path file, String version, boolean isMandatory) {
            installer = file;
            installerVersion = version;
            mandatory = isMandatory;
            return this;
        }
    }

    private final Options options;
    private final Map<String, Account> accountsByName = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<UUID, Skin> skins = new ConcurrentHashMap<>();
    private final Map<UUID, String> statuses = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> packFiles = new ArrayList<>();
    private final Map<String, Object> launcherBuild = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    private CymezaStubServer(Options options) {
        this.options = options;
    }

    /** Démarre le serveur selon les options. */
    public static CymezaStubServer start(Options options) throws Exception {
        CymezaStubServer stub = new CymezaStubServer(options);
        stub.indexFiles();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", options.port), 0);
        stub.serve(http);
        if (options.httpsPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", options.httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(stub.sslContext()));
            stub.serve(https);
        }
        return stub;
    }

    /** Adresse HTTP de base, par exemple {@code http://127.0.0.1:8081}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + servers.get(0).getAddress().getPort();
    }

    /** Change le statut d'un compte (ACTIVE, BANNED, DISABLED…), tel que {@code /auth/me} le donne. */
    public void setStatus(String username, String status) {
        statuses.put(accountsByName.get(key(username)).uuid(), status);
    }

    @Override
    public void close() {
        servers.forEach(server -> server.stop(0));
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        servers.add(server);
    }

    // ------------------------------------------------------------------ fichiers servis

    private void indexFiles() throws Exception {
        if (options.packDirectory != null) {
            Path root = options.packDirectory;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("path", root.relativize(file).toString().replace('\\', '/'));
                    entry.put("sha256", sha256(Files.readAllBytes(file)));
                    entry.put("size", Files.size(file));
                    entry.put("required", true);
                    packFiles.add(entry);
                }
            }
        }
        if (options.installer != null) {
            launcherBuild.put("version", options.installerVersion);
            launcherBuild.put("sha256", sha256(Files.readAllBytes(options.installer)));
            launcherBuild.put("size", Files.size(options.installer));
            launcherBuild.put("mandatory", options.mandatory);
            launcherBuild.put("notes", "Build " + options.installerVersion);
        }
    }

    private Map<String, Object> manifest(String base) {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("packVersion", options.packVersion);
        manifest.put("minecraftVersion", options.minecraftVersion);
        manifest.put("modLoader", options.modLoader);
        manifest.put("modLoaderVersion", options.modLoaderVersion);
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map<String, Object> entry : packFiles) {
            Map<String, Object> copy = new LinkedHashMap<>(entry);
            copy.put("url", base + "/pack/files/" + encodePath((String) entry.get("path")));
            files.add(copy);
        }
        manifest.put("files", files);
        return manifest;
    }

    private static String encodePath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            parts.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return String.join("/", parts);
    }

    // ------------------------------------------------------------------ routage

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String base = (exchange instanceof HttpsExchange ? "https" : "http") + "://127.0.0.1:"
                    + exchange.getLocalAddress().getPort();
            if (method.equals("GET") && path.equals("/pack/manifest.json") && options.packDirectory != null) {
                json(exchange, 200, manifest(base));
            } else if (method.equals("GET") && path.startsWith("/pack/files/") && options.packDirectory != null) {
                serveFile(exchange, options.packDirectory, URLDecoder.decode(
                        path.substring("/pack/files/".length()), StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/launcher/update.json") && options.installer != null) {
                Map<String, Object> feed = new LinkedHashMap<>(launcherBuild);
                feed.put("url", base + "/launcher/" + options.installer.getFileName());
                json(exchange, 200, feed);
            } else if (method.equals("GET") && options.installer != null
                    && path.equals("/launcher/" + options.installer.getFileName())) {
                bytes(exchange, 200, "application/octet-stream", Files.readAllBytes(options.installer));
            } else if (path.startsWith("/api/v1/")) {
                api(exchange, method, path.substring("/api/v1".length()));
            } else {
                error(exchange, 404, "NOT_FOUND", "Ressource inconnue");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "INTERNAL_ERROR", "Erreur interne");
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "POST /auth/register" -> register(exchange);
            case "POST /auth/login" -> login(exchange);
            case "POST /auth/refresh" -> refresh(exchange);
            case "POST /auth/logout" -> logout(exchange);
            case "GET /auth/me" -> me(exchange);
            case "POST /game/session" -> gameSession(exchange);
            case "PUT /account/skin" -> uploadSkin(exchange);
            case "DELETE /account/skin" -> deleteSkin(exchange);
            default -> {
                if (method.equals("GET") && path.startsWith("/skins/")) {
                    publicSkin(exchange, path.substring("/skins/".length()));
                } else {
                    error(exchange, 404, "NOT_FOUND", "Route inconnue");
                }
            }
        }
    }

    // ------------------------------------------------------------------ comptes

    private void register(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String username = text(body, "username");
        String email = text(body, "email");
        String password = text(body, "password");
        String installationId = text(body, "installationId");
        if (installationId == null || installationId.isBlank()) {
            error(exchange, 400, "INSTALLATION_ID_REQUIRED", "installationId: requis");
        } else if (username == null || !username.matches("[A-Za-z0-9_]{3,16}")) {
            error(exchange, 400, "VALIDATION_ERROR", "username: 3 à 16 lettres, chiffres ou _");
        } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(exchange, 400, "VALIDATION_ERROR", "email: adresse invalide");
        } else if (password == null || password.length() < 8) {
            error(exchange, 400, "VALIDATION_ERROR", "password: 8 caractères au moins");
        } else if (accountsByName.containsKey(key(username))) {
            error(exchange, 409, "USERNAME_ALREADY_USED", "Pseudo déjà utilisé");
        } else if (accountsByName.values().stream().anyMatch(a -> a.email().equalsIgnoreCase(email))) {
            error(exchange, 409, "EMAIL_ALREADY_USED", "Adresse déjà utilisée");
        } else if (accountsByName.values().stream().filter(a -> a.installationId().equals(installationId)).count()
                >= MAX_ACCOUNTS_PER_INSTALLATION) {
            error(exchange, 403, "ACCOUNT_LIMIT_REACHED", "Vous avez atteint la limite de "
                    + MAX_ACCOUNTS_PER_INSTALLATION + " comptes CymeZa.");
        } else {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            Account account = new Account(UUID.randomUUID(), username, email, installationId, salt,
                    hashPassword(password, salt));
            if (accountsByName.putIfAbsent(key(username), account) != null) {
                error(exchange, 409, "USERNAME_ALREADY_USED", "Pseudo déjà utilisé");
                return;
            }
            json(exchange, 201, Map.of("uuid", account.uuid().toString(), "username", username));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String identifier = text(body, "identifier");
        String password = text(body, "password");
        Account account = identifier == null ? null : accountsByName.values().stream()
                .filter(a -> a.username().equalsIgnoreCase(identifier) || a.email().equalsIgnoreCase(identifier))
                .findFirst().orElse(null);
        if (account == null || password == null
                || !MessageDigest.isEqual(account.passwordHash(), hashPassword(password, account.salt()))) {
            error(exchange, 401, "INVALID_CREDENTIALS", "Identifiant ou mot de passe incorrect");
            return;
        }
        json(exchange, 200, openSession(account));
    }

    private void refresh(HttpExchange exchange) throws IOException {
        String refreshToken = text(readJson(exchange), "refreshToken");
        Token token = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (token == null || token.expiresAt().isBefore(Instant.now())) {
            error(exchange, 401, "TOKEN_INVALID", "Jeton de renouvellement invalide");
            return;
        }
        json(exchange, 200, openSession(accountOf(token.owner())));
    }

    private void logout(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account == null) {
            return;
        }
        String refreshToken = text(readJson(exchange), "refreshToken");
        if (refreshToken != null) {
            refreshTokens.computeIfPresent(refreshToken, (k, t) -> t.owner().equals(account.uuid()) ? null : t);
        }
        accessTokens.remove(bearer(exchange));
        exchange.sendResponseHeaders(204, -1);
    }

    private void me(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account != null) {
            json(exchange, 200, Map.of("uuid", account.uuid().toString(), "username", account.username(),
                    "email", account.email(), "status", statuses.getOrDefault(account.uuid(), "ACTIVE")));
        }
    }

    private void gameSession(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account == null) {
            return;
        }
        JsonObject body = readJson(exchange);
        JsonObject launchKey = body.has("launchKey") && body.get("launchKey").isJsonObject()
                ? body.getAsJsonObject("launchKey") : new JsonObject();
        if (!"Ed25519".equals(text(launchKey, "alg")) || !isEd25519Key(text(launchKey, "publicKey"))) {
            error(exchange, 400, "GAME_SESSION_LAUNCH_KEY_REQUIRED", "Clé de lancement Ed25519 requise");
        } else if (!AUDIENCES.contains(text(body, "audience"))) {
            error(exchange, 403, "GAME_SESSION_AUDIENCE_MISMATCH", "Audience inconnue");
        } else {
            json(exchange, 200, Map.of("ticket", randomToken(), "expiresIn", 120,
                    "uuid", account.uuid().toString(), "username", account.username()));
        }
    }

    /** Clé publique Ed25519 en Base64 de sa forme X.509. */
    private static boolean isEd25519Key(String publicKey) {
        try {
            KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, Object> openSession(Account account) {
        String accessToken = randomToken();
        String refreshToken = randomToken();
        Instant now = Instant.now();
        accessTokens.put(accessToken, new Token(account.uuid(), now.plusSeconds(ACCESS_TOKEN_SECONDS)));
        refreshTokens.put(refreshToken, new Token(account.uuid(), now.plusSeconds(REFRESH_TOKEN_SECONDS)));
        return Map.of("accessToken", accessToken, "refreshToken", refreshToken, "expiresIn", ACCESS_TOKEN_SECONDS,
                "user", Map.of("uuid", account.uuid().toString(), "username", account.username()));
    }

    /** Compte du jeton Bearer, ou {@code null} après avoir répondu 401. */
    private Account authenticate(HttpExchange exchange) throws IOException {
        String value = bearer(exchange);
        Token token = value == null ? null : accessTokens.get(value);
        if (token == null || token.expiresAt().isBefore(Instant.now())) {
            error(exchange, 401, "TOKEN_INVALID", "Jeton d'accès invalide");
            return null;
        }
        return accountOf(token.owner());
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private Account accountOf(UUID uuid) {
        return accountsByName.values().stream().filter(a -> a.uuid().equals(uuid)).findFirst().orElseThrow();
    }

    // ------------------------------------------------------------------ skins

    private void uploadSkin(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account == null) {
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String model = query == null ? "" : query.replaceFirst("^model=", "");
        byte[] png;
        try (InputStream in = exchange.getRequestBody()) {
            png = in.readNBytes(MAX_SKIN_BYTES + 1);
        }
        if (!model.equals("CLASSIC") && !model.equals("SLIM")) {
            error(exchange, 400, "VALIDATION_ERROR", "model: CLASSIC ou SLIM");
        } else if (png.length > MAX_SKIN_BYTES) {
            error(exchange, 413, "SKIN_TOO_LARGE", "Skin trop lourd");
        } else if (!isSkinPng(png)) {
            error(exchange, 400, "SKIN_INVALID", "PNG 64×64 attendu");
        } else {
            Skin skin = new Skin(model, sha256(png), png);
            skins.put(account.uuid(), skin);
            json(exchange, 200, skinBody(account.uuid(), skin));
        }
    }

    private void deleteSkin(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account != null) {
            skins.remove(account.uuid());
            exchange.sendResponseHeaders(204, -1);
        }
    }

    private void publicSkin(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        UUID uuid;
        try {
            uuid = UUID.fromString(parts[0]);
        } catch (IllegalArgumentException e) {
            error(exchange, 404, "NOT_FOUND", "Joueur inconnu");
            return;
        }
        Skin skin = skins.get(uuid);
        if (skin == null || parts.length > 2 || (parts.length == 2 && !parts[1].equals(skin.hash() + ".png"))) {
            error(exchange, 404, "NOT_FOUND", "Aucun skin");
        } else if (parts.length == 2) {
            bytes(exchange, 200, "image/png", skin.png());
        } else {
            json(exchange, 200, skinBody(uuid, skin));
        }
    }

    private static Map<String, Object> skinBody(UUID uuid, Skin skin) {
        return Map.of("uuid", uuid.toString(), "model", skin.model(), "hash", skin.hash());
    }

    /** PNG dont le premier chunk est un IHDR annonçant 64×64. */
    private static boolean isSkinPng(byte[] png) {
        if (png.length < 24) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (png[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        if (!new String(png, 12, 4, StandardCharsets.ISO_8859_1).equals("IHDR")) {
            return false;
        }
        int width = ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff);
        int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
        return width == 64 && height == 64;
    }

    // ------------------------------------------------------------------ HTTP

    private static void serveFile(HttpExchange exchange, Path root, String relative) throws IOException {
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root.normalize()) || !Files.isRegularFile(file)) {
            error(exchange, 404, "NOT_FOUND", "Fichier inconnu");
            return;
        }
        bytes(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject body = GSON.fromJson(new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8),
                    JsonObject.class);
            return body == null ? new JsonObject() : body;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject body, String field) {
        return body.has(field) && body.get(field).isJsonPrimitive() ? body.get(field).getAsString() : null;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        bytes(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        json(exchange, status, Map.of("code", code, "message", message));
    }

    private static void bytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    // ------------------------------------------------------------------ outils

    private static String key(String username) {
        return username.toLowerCase(java.util.Locale.ROOT);
    }

    private static String randomToken() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] hashPassword(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Certificat auto-signé pour localhost et 127.0.0.1, créé par keytool au premier démarrage, avec
     * le magasin de confiance {@code truststore.p12} à donner au launcher.
     */
    private SSLContext sslContext() throws Exception {
        Path directory = options.dataDirectory.toAbsolutePath();
        Files.createDirectories(directory);
        Path keystore = directory.resolve("keystore.p12");
        Path certificate = directory.resolve("stub.cer");
        Path truststore = directory.resolve("truststore.p12");
        String password = "changeit";
        if (!Files.exists(keystore)) {
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", password);
            Files.deleteIfExists(truststore);
            keytool("-exportcert", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", password,
                    "-file", certificate.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.toString(),
                    "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", password);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        System.out.println("Magasin de confiance du launcher : " + truststore + " (mot de passe " + password + ")");
        return context;
    }

    private static void keytool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool a échoué : " + String.join(" ", arguments));
        }
    }

    /**
     * {@code --port N} (8081), {@code --https-port N} (désactivé), {@code --data DIR}, {@code --pack DIR},
     * {@code --pack-version V}, {@code --installer FILE}, {@code --version V}, {@code --mandatory}.
     */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> options.port = Integer.parseInt(args[++i]);
                case "--https-port" -> options.httpsPort = Integer.parseInt(args[++i]);
                case "--data" -> options.dataDirectory = Path.of(args[++i]);
                case "--pack" -> options.packDirectory = Path.of(args[++i]);
                case "--pack-version" -> options.packVersion = args[++i];
                case "--installer" -> options.installer = Path.of(args[++i]);
                case "--version" -> options.installerVersion = args[++i];
                case "--mandatory" -> options.mandatory = true;
                default -> throw new IllegalArgumentException("Option inconnue : " + args[i]);
            }
        }
        CymezaStubServer server = start(options);
        System.out.println("Services CymeZa de remplacement sur " + server.baseUrl()
                + (options.httpsPort >= 0 ? " et https://127.0.0.1:" + options.httpsPort : ""));
    }
}
