/*
 * Names the two release environments and gives each its own data directory name. It resolves the
 * effective environment from a JVM property, then an environment variable, then a configured
 * value, with parse as the lenient reader behind each lookup.
 */
package fr.cymeza.launcher.config;

import java.util.Locale;

/**
 * Environnement d'exécution du launcher.
 *
 * <p>Le mode {@link #DEV} autorise explicitement une API locale en HTTP loopback, alors que
 * {@link #PRODUCTION} exige des endpoints HTTPS. Le choix est pilotable par propriété JVM ou
 * variable d'environnement de lancement.
 */
public enum LauncherEnvironment {

    /**
     * Développement et tests ; une API locale est accessible via HTTP loopback.
     */
    DEV(".cymeza-dev"),

    /** Version joueurs : HTTPS uniquement. */
    PRODUCTION(".cymeza");

    /** Propriété JVM qui peut figer l'environnement du lanceur. */
    public static final String SYSTEM_PROPERTY = "cymeza.env";

    /** Variable d'environnement équivalente à la propriété JVM. */
    public static final String ENVIRONMENT_VARIABLE = "CYMEZA_ENV";

    /**
     * Leaf folder name only; LauncherPaths.rootFor places it under the platform base directory.
     */
    private final String directoryName;

    LauncherEnvironment(String directoryName) {
        this.directoryName = directoryName;
    }

    /** Dossier propre à cet environnement sous user.home ou son équivalent plateforme. */
    public String directoryName() {
        return directoryName;
    }

    public boolean isDevelopment() {
        return this == DEV;
    }

    /**
     * Résout l'environnement effectif.
     *
     * <p>La propriété JVM passe avant la variable d'environnement, puis vient la valeur configurée
     * (DEV si absente) ; une valeur inconnue est ignorée.
     */
    public static LauncherEnvironment resolve(LauncherEnvironment configured) {
        // A property value that does not parse falls through to the variable instead of failing,
        // so a typo quietly yields the next source.
        LauncherEnvironment fromProperty = parse(System.getProperty(SYSTEM_PROPERTY));
        if (fromProperty != null) {
            return fromProperty;
        }
        LauncherEnvironment fromVariable = parse(System.getenv(ENVIRONMENT_VARIABLE));
        if (fromVariable != null) {
            return fromVariable;
        }
        // Reached when neither outside source names an environment; a null configured value gives
        // DEV.
        return configured == null ? DEV : configured;
    }

    /** Convertit un nom d'environnement, sans tenir compte de la casse, sans lever d'exception. */
    public static LauncherEnvironment parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Trimming and ROOT upper-casing make " dev " match DEV without locale-specific case
        // rules; only exact names match, so an abbreviation like prod returns null.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (LauncherEnvironment environment : values()) {
            if (environment.name().equals(normalized)) {
                return environment;
            }
        }
        return null;
    }
}
