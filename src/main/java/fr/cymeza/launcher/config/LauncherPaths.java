/*
 * Resolves every file and folder the launcher uses from one absolute root, either given directly
 * or derived from the platform and environment. The accessors only build paths and touch nothing
 * on disk; createAll is the one method that creates folders. Files are resolved from their parent
 * directory accessors, so changing a directory name moves every file under it.
 */
package fr.cymeza.launcher.config;

import fr.cymeza.launcher.util.SystemInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Arborescence de fichiers du launcher.
 *
 * <p>Convention par défaut :
 * <ul>
 *   <li>Windows : {@code %APPDATA%\.cymeza}</li>
 *   <li>macOS   : {@code ~/Library/Application Support/.cymeza}</li>
 *   <li>Linux   : {@code ~/.cymeza}</li>
 * </ul>
 *
 * <p>Le dossier peut être redéfini pour les tests ou le portable. Cette classe est volontairement
 * sans dépendance à {@code ConfigManager} : elle ne fait que résoudre des chemins.
 */
public final class LauncherPaths {

    private final Path root;
    private final LauncherEnvironment environment;

    private LauncherPaths(Path root, LauncherEnvironment environment) {
        // Made absolute and normalized once, so every derived path and toString stay stable
        // whatever the working directory or any .. segments in the argument.
        this.root = root.toAbsolutePath().normalize();
        this.environment = environment;
    }

    /** Crée l'arborescence sous {@code root} (tests, portable, surcharge explicite). */
    public static LauncherPaths of(Path root) {
        // Without an explicit environment the tree is tagged DEV, wherever the root is.
        return new LauncherPaths(root, LauncherEnvironment.DEV);
    }

    /** Variante explicite, recommandée lorsque {@code root} a été sélectionné pour {@code environment}. */
    public static LauncherPaths of(Path root, LauncherEnvironment environment) {
        return new LauncherPaths(root, environment);
    }

    /** Crée l'arborescence de l'environnement demandé dans la convention normale du système. */
    public static LauncherPaths forEnvironment(LauncherEnvironment environment) {
        // For example, DEV on Linux gives the home folder joined with .cymeza-dev.
        return new LauncherPaths(rootFor(environment), environment);
    }

    /** Dossier natif du launcher pour un environnement donné. */
    public static Path rootFor(LauncherEnvironment environment) {
        String directoryName = environment.directoryName();
        if (SystemInfo.isWindows()) {
            String appData = System.getenv("APPDATA");
            // On Windows, a missing or blank APPDATA falls past the macOS check to the home-folder
            // fallback.
            if (appData != null && !appData.isBlank()) {
                return Paths.get(appData, directoryName);
            }
        }
        if (SystemInfo.isMac()) {
            // Builds home/Library/Application Support/<directoryName>; the space belongs to a
            // single path segment.
            return Paths.get(System.getProperty("user.home"),
                    "Library", "Application Support", directoryName);
        }
        // Linux et défaut sûr : dossier caché dans le home.
        return Paths.get(System.getProperty("user.home"), directoryName);
    }

    /** Environnement choisi pour cette arborescence. */
    public LauncherEnvironment environment() {
        return environment;
    }

    /** Racine du launcher (contient game/, cache/, config/…). */
    public Path root() {
        return root;
    }

    /** Répertoire du jeu {@code game/}. */
    public Path gameDirectory() {
        return root.resolve("game");
    }

    /** Données internes stables du launcher ({@code launcher/}). */
    public Path launcherDirectory() {
        return root.resolve("launcher");
    }

    /** Cache jetable du launcher ({@code cache/}). */
    public Path cacheDirectory() {
        return root.resolve("cache");
    }

    /** Journaux du launcher et des opérations ({@code logs/}). */
    public Path logsDirectory() {
        return root.resolve("logs");
    }

    /** Configuration modifiable du launcher ({@code config/}). */
    public Path configDirectory() {
        return root.resolve("config");
    }

    /** Runtimes Java externes ({@code runtime/}). */
    public Path runtimeDirectory() {
        return root.resolve("runtime");
    }

    /** Emplacement d'un runtime Java embarqué. */
    public Path javaRuntimeDirectory() {
        // Same folder as runtimeDirectory, so the embedded runtime and external runtimes can be
        // reached through either name.
        return runtimeDirectory();
    }

    /** Fichier de préférences utilisateur ({@code config/settings.json}). */
    public Path settingsFile() {
        return configDirectory().resolve("settings.json");
    }

    /** Surcharge externe de la configuration portable ({@code config/launcher.json}). */
    public Path externalConfigFile() {
        // Read by ConfigManager on each load, not at construction.
        return configDirectory().resolve("launcher.json");
    }

    /** Identifiant stable de cette installation ({@code launcher/installation-id}). */
    public Path installationIdFile() {
        return launcherDirectory().resolve("installation-id");
    }

    /** Session launcher persistée ({@code launcher/session.json}). */
    public Path sessionFile() {
        return launcherDirectory().resolve("session.json");
    }

    /** Ledger des fichiers réellement gérés par le launcher. */
    public Path managedFilesFile() {
        // Kept under launcher/ with the session and installation id, apart from the cache/ tree.
        return launcherDirectory().resolve("managed-files.json");
    }

    /** Manifest en cache ({@code cache/manifest.json}). */
    public Path cachedManifestFile() {
        return cacheDirectory().resolve("manifest.json");
    }

    /** Cache jetable des empreintes vérifiées ({@code cache/file-hashes.json}). */
    public Path fileHashCacheFile() {
        return cacheDirectory().resolve("file-hashes.json");
    }

    /** Espace temporaire des téléchargements ({@code cache/temp}). */
    public Path tempDirectory() {
        // Nested under cache/, which createAll creates, but this folder itself is not created
        // there.
        return cacheDirectory().resolve("temp");
    }

    /** Journaux de mise à jour ({@code logs/updater}). */
    public Path updaterLogDirectory() {
        return logsDirectory().resolve("updater");
    }

    /** Archives et rapports temporaires des mises à jour launcher. */
    public Path launcherUpdateDirectory() {
        return cacheDirectory().resolve("updates");
    }

    /**
     * Crée les arborescences jeu, launcher, cache, logs, configuration et runtimes.
     */
    public void createAll() throws IOException {
        // Files.createDirectories creates missing parents and succeeds when a folder already
        // exists, so repeated calls are harmless; the temp, updates and updater log folders are
        // not created here.
        Files.createDirectories(root);
        Files.createDirectories(gameDirectory());
        Files.createDirectories(launcherDirectory());
        Files.createDirectories(cacheDirectory());
        Files.createDirectories(logsDirectory());
        Files.createDirectories(configDirectory());
        Files.createDirectories(runtimeDirectory());
    }

    @Override
    public String toString() {
        // Prints only the absolute normalized root, without the environment.
        return root.toString();
    }
}
