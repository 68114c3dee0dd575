/*
 * Holds the launcher settings as a Gson-readable object whose field initializers act as defaults.
 * Its getters turn missing values into usable ones. mergedWith builds a new instance from an
 * Overrides record, taking each usable override value but keeping environment and proofAudiences
 * from the base. validate then checks required text, URL rules chosen from the environment through
 * UrlPolicy, the port range and the RAM floor. ConfigManager calls mergedWith before validate, so
 * a candidate is checked as a whole before it is adopted.
 */
package fr.cymeza.launcher.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Configuration du launcher.
 *
 * <p>La configuration est <b>portable</b> : elle est intégrée au jar du launcher dans la ressource
 * {@link ConfigManager#EMBEDDED_CONFIG_RESOURCE} et constitue la source normale du déploiement client.
 * Les préférences personnelles (dossier, RAM, options) sont stockées à part, dans {@code config/settings.json}.
 *
 * <p>Une configuration externe ne peut servir que de surcharge (versions, serveur, API, manifest, feed de
 * mise à jour, loader, RAM) et doit respecter la même politique d'URL. L'environnement et les audiences
 * de preuve restent ceux de la configuration embarquée.
 */
public final class LauncherConfig {

    /** Version du launcher. */
    private String launcherVersion = "0.1.0";

    /**
     * Environnement sélectionné pour la release ; une surcharge externe ne peut pas le modifier.
     */
    private LauncherEnvironment environment = LauncherEnvironment.DEV;

    /** Version de Minecraft gérée par le launcher. */
    private String minecraftVersion = "1.20.1";

    /** API principale du launcher (HTTPS obligatoire). */
    private String apiUrl = "https://api.blockgame.example";

    /**
     * API de développement, utilisée uniquement en DEV.
     */
    private String devApiUrl = "http://127.0.0.1:8081";

    /** Manifest racine des fichiers serveur. */
    private String manifestUrl = "https://cdn.blockgame.example/manifest.json";

    /** Feed des builds launcher. */
    private String launcherUpdateUrl = "https://cdn.blockgame.example/launcher/update.json";

    /** Base CDN qui contient les entrées relatives du manifest racine. */
    private String packBaseUrl = "https://cdn.blockgame.example/pack/";

    /** Adresse du serveur (sans le port). */
    private String serverAddress = "play.blockgame.example";

    /**
     * Identités publiées par la configuration embarquée et auxquelles la preuve signée doit se lier.
     * L'environnement DEV y ajoute les hôtes locaux.
     */
    private List<String> proofAudiences = List.of("play.blockgame.example");

    /** Port du serveur. */
    private int serverPort = 25565;

    /** Loader déclaré par le pack serveur. Vide = vanilla. */
    private String modLoader = "";

    /** Version exacte du loader si le pack fige une build précise (vide = résolution dynamique). */
    private String modLoaderVersion = "";

    /** RAM minimale (Mo). */
    private int minimumRamMb = 4096;

    /** RAM recommandée (Mo). */
    private int recommendedRamMb = 6144;

    public String getLauncherVersion() {
        return launcherVersion;
    }

    /** Environnement de la release, DEV si absent. */
    public LauncherEnvironment getEnvironment() {
        // A null environment, for example from an explicit JSON null, reads as DEV, so validation
        // and the API choice fall back to the loopback-tolerant policy.
        return environment == null ? LauncherEnvironment.DEV : environment;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /** API de développement, sans effet dans un build PROD. */
    public String getDevApiUrl() {
        return devApiUrl;
    }

    /** API réellement utilisable pour l'environnement donné. */
    public String apiBaseUrl(LauncherEnvironment environment) {
        // Picks devApiUrl only for DEV; a null argument selects apiUrl, unlike getEnvironment,
        // which maps null to DEV.
        return environment != null && environment.isDevelopment() ? getDevApiUrl() : getApiUrl();
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public String getLauncherUpdateUrl() {
        return launcherUpdateUrl;
    }

    public String getPackBaseUrl() {
        // A blank or null value falls back to the built-in base, and a trailing slash is added so
        // relative manifest entries resolve under it; a base ending in /pack comes back ending in
        // /pack/.
        String value = packBaseUrl != null && !packBaseUrl.isBlank()
                ? packBaseUrl
                : "https://cdn.blockgame.example/pack/";
        return value.endsWith("/") ? value : value + "/";
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Identités serveur possibles pour cet environnement ; en DEV, les hôtes locaux sont ajoutés.
     */
    public List<String> proofAudiences(LauncherEnvironment environment) {
        List<String> audiences = new ArrayList<>(proofAudiences == null ? List.of() : proofAudiences);
        if (environment != null && environment.isDevelopment()) {
            audiences.add("localhost");
            audiences.add("127.0.0.1");
        }
        // The returned list is unmodifiable, and List.copyOf throws NullPointerException if any
        // stored audience is null.
        return List.copyOf(audiences);
    }

    public int getServerPort() {
        return serverPort;
    }

    /** Loader déclaré, vide pour vanilla. */
    public String getModLoader() {
        // Null becomes empty, so hasModLoader and getVersionId can call string methods without
        // null checks.
        return modLoader == null ? "" : modLoader;
    }

    /** Version exacte du loader, vide si résolution dynamique. */
    public String getModLoaderVersion() {
        return modLoaderVersion == null ? "" : modLoaderVersion;
    }

    /** Vrai si le pack déclare un loader (vanilla sinon). */
    public boolean hasModLoader() {
        return !getModLoader().isBlank();
    }

    /** Identifiant du profil attendu (version Minecraft seule s'il n'y a pas de loader). */
    public String getVersionId() {
        if (!hasModLoader()) {
            return minecraftVersion;
        }
        String loaderVersion = getModLoaderVersion();
        // Joins the parts with hyphens: Minecraft 1.20.1 with loader x gives 1.20.1-x, and adding
        // loader version 1.0 gives 1.20.1-x-1.0.
        return loaderVersion.isBlank()
                ? minecraftVersion + "-" + getModLoader()
                : minecraftVersion + "-" + getModLoader() + "-" + loaderVersion;
    }

    public int getMinimumRamMb() {
        return minimumRamMb;
    }

    public int getRecommendedRamMb() {
        return recommendedRamMb;
    }

    /**
     * Surcharge externe. Tous les champs restent optionnels : un champ absent ou vide conserve la valeur
     * embarquée.
     */
    static final class Overrides {
        /**
         * There is no environment or proofAudiences field here, so keys with those names in the
         * override file are skipped when Gson reads it.
         */
        String launcherVersion;
        String minecraftVersion;
        String apiUrl;
        String devApiUrl;
        String manifestUrl;
        String launcherUpdateUrl;
        String packBaseUrl;
        String serverAddress;
        /**
         * Integer rather than int, so a missing key stays null and positiveOr can fall back to the
         * base value.
         */
        Integer serverPort;
        String modLoader;
        String modLoaderVersion;
        Integer minimumRamMb;
        Integer recommendedRamMb;
    }

    LauncherConfig mergedWith(Overrides override) {
        // Gson yields null for an empty override file; returning this lets the caller validate and
        // keep the base unchanged.
        if (override == null) {
            return this;
        }
        // A fresh instance leaves the base untouched, so a candidate that later fails validation
        // leaves nothing behind.
        LauncherConfig result = new LauncherConfig();
        result.launcherVersion = firstNonBlank(override.launcherVersion, launcherVersion);
        // La release déjà sélectionnée fait autorité. Une surcharge ne peut ni la promouvoir en PROD
        // ni la repasser en DEV après coup.
        result.environment = environment;
        result.minecraftVersion = firstNonBlank(override.minecraftVersion, minecraftVersion);
        result.apiUrl = firstNonBlank(override.apiUrl, apiUrl);
        result.devApiUrl = firstNonBlank(override.devApiUrl, devApiUrl);
        result.manifestUrl = firstNonBlank(override.manifestUrl, manifestUrl);
        result.launcherUpdateUrl = firstNonBlank(override.launcherUpdateUrl, launcherUpdateUrl);
        result.packBaseUrl = firstNonBlank(override.packBaseUrl, packBaseUrl);
        result.serverAddress = firstNonBlank(override.serverAddress, serverAddress);
        // Absent de Overrides : une surcharge externe ne peut pas modifier les audiences de preuve.
        result.proofAudiences = proofAudiences;
        // Zero or negative override values are ignored, but an out-of-range positive port such as
        // 70000 is still copied and makes validate reject the whole override.
        result.serverPort = positiveOr(override.serverPort, serverPort);
        result.modLoader = firstNonBlank(override.modLoader, modLoader);
        result.modLoaderVersion = firstNonBlank(override.modLoaderVersion, modLoaderVersion);
        result.minimumRamMb = positiveOr(override.minimumRamMb, minimumRamMb);
        result.recommendedRamMb = positiveOr(override.recommendedRamMb, recommendedRamMb);
        return result;
    }

    private static int positiveOr(Integer candidate, int fallback) {
        // Unboxing happens only after the null check, so a missing key never throws.
        return candidate != null && candidate > 0 ? candidate : fallback;
    }

    /**
     * Vérifie que la configuration est exploitable.
     *
     * @throws IllegalArgumentException si un champ obligatoire manque ou si une URL est incohérente
     */
    void validate() {
        // The policy follows the configured environment from getEnvironment, not
        // LauncherEnvironment.resolve, so JVM properties and environment variables play no part
        // here.
        validate(UrlPolicy.forEnvironment(getEnvironment()));
    }

    /** Valide une configuration sous la politique d'environnement demandée. */
    void validate(UrlPolicy policy) {
        requireText(launcherVersion, "launcherVersion");
        requireText(minecraftVersion, "minecraftVersion");
        requireText(serverAddress, "serverAddress");
        if (proofAudiences == null || proofAudiences.isEmpty()) {
            throw new IllegalArgumentException("Champ de configuration manquant : proofAudiences");
        }

        // apiUrl must be HTTPS under every policy, even DEV, while devApiUrl is always checked
        // against the loopback policy, so a non-loopback HTTP dev URL fails even in production.
        requireHttps(apiUrl, "apiUrl");
        UrlPolicy.DEV_LOOPBACK.require(devApiUrl, "devApiUrl");
        policy.require(manifestUrl, "manifestUrl");
        policy.require(launcherUpdateUrl, "launcherUpdateUrl");
        // Goes through the getter, so a blank value is checked as the built-in default with its
        // trailing slash.
        policy.require(getPackBaseUrl(), "packBaseUrl");

        // The upper bound is the largest TCP port number; merging already drops non-positive
        // overrides, so this mainly catches larger values or a bad embedded port.
        if (serverPort <= 0 || serverPort > 65535) {
            throw new IllegalArgumentException("serverPort invalide : " + serverPort);
        }
        if (minimumRamMb < 1024) {
            throw new IllegalArgumentException("minimumRamMb doit valoir au moins 1024");
        }
        // Raised rather than rejected, which means validate also mutates this instance: a minimum
        // of 4096 with a recommended 2048 leaves the recommended value at 4096.
        if (recommendedRamMb < minimumRamMb) {
            recommendedRamMb = minimumRamMb;
        }
    }

    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Champ de configuration manquant : " + field);
        }
    }

    private static void requireHttps(String value, String field) {
        requireText(value, field);
        if (!value.startsWith("https://")) {
            throw new IllegalArgumentException("Le champ " + field + " doit utiliser HTTPS : " + value);
        }
    }

    private static String firstNonBlank(String candidate, String fallback) {
        // Whitespace-only strings count as absent, so an override made of spaces keeps the base
        // value.
        return candidate == null || candidate.isBlank() ? fallback : candidate;
    }

    @Override
    public String toString() {
        // Prints getVersionId rather than the raw Minecraft version, so the loader shows up in the
        // logged configuration.
        return "LauncherConfig{version=" + launcherVersion
                + ", environnement=" + getEnvironment()
                + ", minecraft=" + getVersionId()
                + ", api=" + apiUrl
                + ", manifest=" + manifestUrl
                + ", server=" + serverAddress + ":" + serverPort + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LauncherConfig other)) {
            return false;
        }
        // Compares only launcher version, Minecraft version, API URL, manifest URL, server address
        // and port; hashCode uses the same fields, so the two stay consistent.
        return serverPort == other.serverPort
                && Objects.equals(launcherVersion, other.launcherVersion)
                && Objects.equals(minecraftVersion, other.minecraftVersion)
                && Objects.equals(apiUrl, other.apiUrl)
                && Objects.equals(manifestUrl, other.manifestUrl)
                && Objects.equals(serverAddress, other.serverAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(launcherVersion, minecraftVersion, apiUrl, manifestUrl, serverAddress, serverPort);
    }
}
