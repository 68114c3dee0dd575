/*
 * Runs one update pass for a game directory. It fetches the manifest through a FileTransport, or
 * reuses the last valid cached copy if that fails. It then checks the disk against the manifest
 * with FileVerifier, deletes files that an earlier install tracked but the manifest no longer
 * lists, and downloads missing or corrupted entries. Finally it saves the list of managed files
 * with ManagedFilesStore. verifyOnly, update and repair all begin the same way: fetch the
 * manifest, create the directory, verify, save the hash cache. Every collaborator is built once
 * around the same absolute, normalized game directory, so all paths resolve against one root.
 */
package fr.cymeza.launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.config.LauncherConfig;
import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Façade orchestrant l'ensemble du processus de mise à jour :
 * récupération du manifest, vérification, suppression des fichiers obsolètes
 * et téléchargement.
 */
public final class UpdateService {

    /** Taille maximale acceptée pour le manifest (16 Mio). */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024 * 1024;
    private static final Logger LOG = Logger.of(UpdateService.class);
    /**
     * Shared by the static parse methods, so a manifest can be parsed without a service instance.
     */
    private static final Gson GSON = new Gson();

    /** Message générique affiché à l'utilisateur quand le manifest est indisponible. */
    public static final String UPDATE_SERVER_UNAVAILABLE = "Serveur de mise à jour actuellement indisponible.";

    private final LauncherConfig config;
    private final LauncherPaths paths;
    /**
     * Held in absolute, normalized form because the verifier, the cleaner and the saved
     * ManagedFiles record all use this exact value as their root.
     */
    private final Path gameDirectory;
    private final FileTransport transport;
    /**
     * Used to validate manifest URLs both for the remote body and for the cached copy.
     */
    private final UrlPolicy urlPolicy;
    private final DownloadManager downloadManager;
    private final FileVerifier fileVerifier;
    private final ManagedFilesStore managedFilesStore;
    private final ObsoleteFileCleaner cleaner;

    /** Construit un service avec la politique de sécurité déduite de l'environnement. */
    public UpdateService(LauncherConfig config, LauncherPaths paths, Path gameDirectory) {
        // Derives the URL policy from the environment reported by paths.
        this(config, paths, gameDirectory, UrlPolicy.forEnvironment(paths.environment()));
    }

    /** Construit un service avec une politique de sécurité explicite. */
    public UpdateService(LauncherConfig config, LauncherPaths paths, Path gameDirectory, UrlPolicy urlPolicy) {
        // The same policy both restricts the HTTP transport and validates manifest contents.
        this(config, paths, gameDirectory, new HttpFileTransport(urlPolicy), urlPolicy);
    }

    /** Construit un service avec un transport et une politique explicites. */
    public UpdateService(LauncherConfig config, LauncherPaths paths, Path gameDirectory,
                         FileTransport transport, UrlPolicy urlPolicy) {
        this.config = config;
        this.paths = paths;
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
        this.transport = transport;
        // A null policy falls back to HTTPS_ONLY for manifest validation.
        this.urlPolicy = urlPolicy == null ? UrlPolicy.HTTPS_ONLY : urlPolicy;
        this.downloadManager = new DownloadManager(paths.tempDirectory(), transport);
        // The hash cache is loaded once here and written back after each verification and after
        // downloads.
        this.fileVerifier = new FileVerifier(this.gameDirectory, FileHashCache.load(paths.fileHashCacheFile()));
        this.managedFilesStore = new ManagedFilesStore(paths.managedFilesFile());
        // The cleaner resolves deletions against the same normalized root as the verifier.
        this.cleaner = new ObsoleteFileCleaner(this.gameDirectory);
    }

    /**
     * Résultat d'une mise à jour.
     *
     * @param manifest      manifest utilisé
     * @param report        bilan de la vérification d'origine
     * @param downloadedFiles fichiers téléchargés/réparés
     * @param deletedFiles  fichiers obsolètes supprimés
     */
    public record UpdateOutcome(Manifest manifest, VerificationReport report, int downloadedFiles, int deletedFiles) {

        /** @return vrai si la mise à jour a modifié quelque chose */
        public boolean changedSomething() {
            // Counts only work actually done; verifyOnly and the early return in run always report
            // zero for both.
            return downloadedFiles > 0 || deletedFiles > 0;
        }

        /**
         * @return vrai si l'installation satisfait le manifest : soit aucun fichier n'était
         *         à corriger, soit tous les fichiers nécessaires ont été téléchargés.
         */
        public boolean isInstallationValid() {
            // Example: with 3 missing and 2 corrupted, 5 downloads count as valid, but 4 do not,
            // and summary then returns the report's text "5 fichiers à télécharger".
            return report.isUpToDate() || downloadedFiles == report.fileCountToDownload();
        }

        /** @return version du pack CymeZa installée */
        public String packVersion() {
            return manifest.packVersion();
        }

        /** @return résumé lisible de l'opération */
        public String summary() {
            // An incomplete install reports the verifier's outstanding count rather than what was
            // done.
            if (!isInstallationValid()) {
                return report.summary();
            }
            if (!changedSomething()) {
                return "Installation à jour (CymeZa " + manifest.packVersion() + ")";
            }
            StringBuilder sb = new StringBuilder();
            if (downloadedFiles > 0) {
                sb.append(downloadedFiles).append(" fichier(s) installé(s)");
            }
            if (deletedFiles > 0) {
                // The comma appears only when the download part comes first; 0 downloaded and 2
                // deleted gives "2 supprimé(s) — CymeZa x".
                sb.append(sb.length() == 0 ? "" : ", ").append(deletedFiles).append(" supprimé(s)");
            }
            return sb + " — CymeZa " + manifest.packVersion();
        }
    }

    /**
     * Vérifie l'installation sans rien modifier : pas de téléchargement
     * ni de suppression.
     *
     * @param listener notifié de la progression
     * @return bilan de la vérification rapide
     * @throws UpdateException en cas d'erreur de récupération du manifest
     */
    public UpdateOutcome verifyOnly(ProgressListener listener) throws UpdateException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        // May come from the cache when the server cannot be reached.
        Manifest manifest = fetchManifest(progress);

        prepareGameDirectory();
        VerificationReport report = fileVerifier.verifyQuick(manifest, progress);
        // Game files stay untouched, but the verifier's hash cache file is still written.
        fileVerifier.saveHashCache(manifest);
        logReport(report);

        // signalement informatif : les obsolètes ne sont supprimés qu'à la mise à jour
        ManagedFiles previous = managedFilesStore.load(gameDirectory);
        // Only counted for the log; obsolete files are deleted in run alone.
        int obsolete = previous.obsoleteAgainst(manifest).size();
        if (obsolete > 0) {
            LOG.info("%d fichier(s) obsolète(s) seront supprimés à la prochaine mise à jour", obsolete);
        }
        return new UpdateOutcome(manifest, report, 0, 0);
    }

    /**
     * Exécute une mise à jour : vérification rapide des fichiers,
     * nettoyage des fichiers obsolètes, téléchargement.
     *
     * @param listener notifié de la progression
     * @return résultat de la mise à jour
     * @throws UpdateException en cas d'échec non récupérable
     */
    public UpdateOutcome update(ProgressListener listener) throws UpdateException {
        return run(listener, false);
    }

    /**
     * Répare l'installation : identique à {@link #update} mais avec une
     * vérification complète des fichiers.
     *
     * @param listener notifié de la progression
     * @return résultat de la réparation
     * @throws UpdateException en cas d'échec non récupérable
     */
    public UpdateOutcome repair(ProgressListener listener) throws UpdateException {
        return run(listener, true);
    }

    /**
     * full selects verifyFull (repair) over verifyQuick (update); the rest of the flow is the
     * same.
     */
    private UpdateOutcome run(ProgressListener listener, boolean full) throws UpdateException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        Manifest manifest = fetchManifest(progress);

        prepareGameDirectory();
        // Clears leftover temporary files before any new download starts.
        downloadManager.cleanTemporaryFiles();

        // Loaded before any deletion or recording, so the obsolete list reflects the last saved
        // install.
        ManagedFiles previous = managedFilesStore.load(gameDirectory);

        VerificationReport report = full
                ? fileVerifier.verifyFull(manifest, progress)
                : fileVerifier.verifyQuick(manifest, progress);
        fileVerifier.saveHashCache(manifest);
        logReport(report);

        List<String> obsolete = previous.obsoleteAgainst(manifest);

        // Nothing to delete or download; the record is still rewritten with complete=true, so its
        // version moves to the manifest's even when only the version changed.
        if (report.isUpToDate() && obsolete.isEmpty()) {
            // This check only adds a log line; it does not affect the return.
            if (previous.hasSameVersionAs(manifest)) {
                LOG.info("CymeZa %s déjà installé : rien à faire", manifest.packVersion());
            }
            progress.onStage("Installation à jour");
            recordManagedFiles(manifest, previous, true);
            return new UpdateOutcome(manifest, report, 0, 0);
        }

        // Stays empty when nothing is obsolete, so deletedCount is 0.
        ObsoleteFileCleaner.Result cleaned = ObsoleteFileCleaner.Result.empty();
        if (!obsolete.isEmpty()) {
            progress.onStage("Suppression des fichiers obsolètes...");
            cleaned = cleaner.clean(previous, manifest);
        }

        int downloaded = 0;
        try {
            // A report that is up to date here means only obsolete files needed work.
            if (!report.isUpToDate()) {
                LOG.info("%d fichier(s) à installer — %s", report.fileCountToDownload(),
                        FileUtils.humanReadableSize(report.bytesToDownload()));
                downloaded = downloadManager.downloadAll(report.toDownload(), gameDirectory, progress);
                // mémorise les fichiers nouvellement validés pour les prochaines vérifications
                report.toDownload().forEach(fileVerifier::rememberInstalled);
                fileVerifier.saveHashCache(manifest);
            }
        } finally {
            // entretien du suivi même en cas d'échec partiel
            recordManagedFiles(manifest, previous, downloaded == report.fileCountToDownload());
        }

        progress.onStage("Installation terminée");
        LOG.info("CymeZa %s installé (%d téléchargé(s), %d supprimé(s))",
                manifest.packVersion(), downloaded, cleaned.deletedCount());
        return new UpdateOutcome(manifest, report, downloaded, cleaned.deletedCount());
    }

    /**
     * Met à jour le suivi des fichiers gérés : conserve les anciens encore
     * présents et n'ajoute que ceux effectivement présents, avec la version
     * du nouveau manifest si l'installation est complète.
     */
    private void recordManagedFiles(Manifest manifest, ManagedFiles previous, boolean complete) {
        // Insertion order keeps manifest entries first, then surviving earlier entries.
        Set<String> managed = new LinkedHashSet<>();
        // Lower-case keys deduplicate without regard to case: "Mods/A.jar" from the manifest hides
        // "mods/a.jar" from the previous record, and only the manifest spelling is kept.
        Set<String> seen = new HashSet<>();
        // fichiers du manifest présents sur le disque
        for (ManifestEntry entry : manifest.files()) {
            // Only files present on disk are recorded, so entries left missing by a failed
            // download are not tracked.
            if (Files.isRegularFile(entry.resolveAgainst(gameDirectory))) {
                managed.add(entry.path());
                seen.add(entry.path().toLowerCase(Locale.ROOT));
            }
        }
        // anciens fichiers gérés encore présents sur le disque
        for (String path : previous.files()) {
            // seen.add runs first and returns false for duplicates, which skips the disk check for
            // paths already recorded.
            if (seen.add(path.toLowerCase(Locale.ROOT)) && Files.isRegularFile(gameDirectory.resolve(path))) {
                managed.add(path);
            }
        }
        // A partial install keeps the previous version, so the record never claims a pack that was
        // not fully installed.
        String version = complete ? manifest.packVersion() : previous.packVersion();
        managedFilesStore.save(new ManagedFiles(version, gameDirectory.toString(), managed, Instant.now()));
    }

    /** @return version du pack CymeZa réellement installée */
    public String installedPackVersion() {
        // Reads the store on every call; there is no in-memory copy.
        return managedFilesStore.load(gameDirectory).packVersion();
    }

    /** @return le suivi des fichiers gérés persisté */
    public ManagedFiles managedFiles() {
        return managedFilesStore.load(gameDirectory);
    }

    private void logReport(VerificationReport report) {
        if (report.isUpToDate()) {
            LOG.info("Installation à jour (%s)", report.details());
        } else {
            LOG.info("%s (%s)", report.summary(), report.details());
        }
    }

    /** Crée le dossier de jeu s'il n'existe pas. */
    private void prepareGameDirectory() throws UpdateException {
        try {
            // Does nothing if the directory already exists and creates missing parents.
            Files.createDirectories(gameDirectory);
        } catch (IOException e) {
            throw new UpdateException("Dossier de jeu inaccessible : " + gameDirectory, e);
        }
    }

    /**
     * Récupère et valide le manifest.
     *
     * <p>En cas d'échec, le dernier manifest valide mis en cache est réutilisé
     * s'il existe.
     *
     * @param listener notifié de la progression
     * @return manifest valide
     * @throws UpdateException si impossible à récupérer ou invalide
     */
    public Manifest fetchManifest(ProgressListener listener) throws UpdateException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        progress.onStage("Récupération du manifest...");
        try {
            // Parsing and the compatibility check run before caching, so only JSON that passed
            // validation is written to the cache.
            String json = downloadManifestBody();
            Manifest manifest = parse(json, urlPolicy);
            checkCompatibility(manifest);
            cache(json);
            LOG.info("Manifest chargé : %s", manifest);
            return manifest;
        } catch (UpdateException e) {
            Optional<Manifest> cached = cachedManifest();
            if (cached.isPresent()) {
                LOG.warn("Manifest distant indisponible (%s), utilisation du cache", e.getMessage());
                // The cached manifest is not passed to checkCompatibility.
                return cached.get();
            }
            // With no usable cache, the original error is rethrown unchanged.
            throw e;
        }
    }

    /** @return le dernier manifest valide téléchargé, s'il existe */
    public Optional<Manifest> cachedManifest() {
        Path file = paths.cachedManifestFile();
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(parse(FileUtils.readString(file), urlPolicy));
        } catch (IOException | UpdateException e) {
            LOG.warn("Manifest en cache illisible : %s", e.getMessage());
            return Optional.empty();
        }
    }

    private void checkCompatibility(Manifest manifest) {
        // simple avertissement : on tente quand même la mise à jour
        String mismatch = manifest.describeMismatch(config.getMinecraftVersion(),
                config.getModLoader(), config.getModLoaderVersion());
        // describeMismatch returns null when the manifest matches the configured Minecraft version
        // and mod loader.
        if (mismatch != null) {
            LOG.warn("Manifest et configuration divergent — %s", mismatch);
        }
    }

    /** Télécharge le corps du manifest, limité à {@link #MAX_MANIFEST_BYTES} octets. */
    private String downloadManifestBody() throws UpdateException {
        URI uri = URI.create(config.getManifestUrl());
        try (FileTransport.RemoteFile remote = transport.open(uri);
             InputStream in = remote.stream()) {
            // Reads one byte past the limit, so an oversized body is detected without reading the
            // whole stream: 16,777,217 bytes read means more than 16 MiB.
            byte[] bytes = in.readNBytes(MAX_MANIFEST_BYTES + 1);
            if (bytes.length == 0) {
                throw new UpdateException("Manifest vide");
            }
            if (bytes.length > MAX_MANIFEST_BYTES) {
                throw new UpdateException("Manifest trop volumineux");
            }
            // The body is always decoded as UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The log keeps the URI and the cause, while the caller only gets the generic
            // unavailability message.
            LOG.error("Manifest inaccessible (" + uri + ") — " + UpdateException.describe(e), e);
            throw new UpdateException(UPDATE_SERVER_UNAVAILABLE, e);
        }
    }

    /**
     * Parse un manifest JSON avec la politique {@link UrlPolicy#HTTPS_ONLY}.
     *
     * @param json contenu JSON
     * @return manifest valide
     * @throws UpdateException si le JSON est invalide ou la structure incohérente
     */
    public static Manifest parse(String json) throws UpdateException {
        return parse(json, UrlPolicy.HTTPS_ONLY);
    }

    /**
     * Parse un manifest JSON et le valide selon la politique donnée.
     *
     * @param json   contenu JSON
     * @param policy politique de sécurité des URL
     * @return manifest valide
     * @throws UpdateException si le JSON est invalide ou la structure incohérente
     */
    public static Manifest parse(String json, UrlPolicy policy) throws UpdateException {
        try {
            // Gson returns null for empty or blank input, which is reported here as an empty
            // manifest.
            Manifest manifest = GSON.fromJson(json, Manifest.class);
            if (manifest == null) {
                throw new UpdateException("Manifest vide");
            }
            // A null policy means HTTPS_ONLY, the same default the constructor uses.
            manifest.validate(policy == null ? UrlPolicy.HTTPS_ONLY : policy);
            return manifest;
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            throw new UpdateException("Manifest invalide : " + e.getMessage(), e);
        }
    }

    private void cache(String json) {
        try {
            // A failed write only logs a warning; the freshly fetched manifest is still returned.
            FileUtils.writeAtomically(paths.cachedManifestFile(), json);
        } catch (IOException e) {
            LOG.warn("Mise en cache du manifest impossible : %s", e.getMessage());
        }
    }

    /** @return le dossier cible des fichiers de jeu */
    public Path gameDirectory() {
        return gameDirectory;
    }

    /** @return le vérificateur de fichiers */
    public FileVerifier fileVerifier() {
        // Returns the same instance used internally, so its hash cache is shared with update runs.
        return fileVerifier;
    }

    /** @return le gestionnaire de téléchargements */
    public DownloadManager downloadManager() {
        return downloadManager;
    }
}
