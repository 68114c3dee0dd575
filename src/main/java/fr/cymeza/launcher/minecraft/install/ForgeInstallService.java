/*
 * Installs a Forge client from its installer jar and returns the version id to launch. ensureForge
 * runs a fixed sequence over one open ZipFile. It reads install_profile.json, then reads and
 * writes the version profile it points to. It fetches or extracts every library and builds a token
 * table from the profile's data block plus built-in tokens. It then runs each client processor as
 * a separate Java process with those tokens substituted into its arguments. Output goes under
 * gameDirectory (libraries, version profile) and workDirectory (installer, extracted data files,
 * marker), and the marker lets later calls skip the whole install.
 */
package fr.cymeza.launcher.minecraft.install;

import com.google.gson.JsonParseException;

import fr.cymeza.launcher.minecraft.JavaInstallation;
import fr.cymeza.launcher.minecraft.LaunchException;
import fr.cymeza.launcher.minecraft.version.Library;
import fr.cymeza.launcher.minecraft.version.MavenCoordinate;
import fr.cymeza.launcher.minecraft.version.VersionJson;
import fr.cymeza.launcher.minecraft.version.VersionJsonCodec;
import fr.cymeza.launcher.minecraft.version.VersionProfileResolver;
import fr.cymeza.launcher.update.ParallelDownloader;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.update.ProgressSnapshot;
import fr.cymeza.launcher.update.UpdateException;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installe Forge côté client : téléchargement de l'installeur, récupération des
 * bibliothèques (téléchargées ou extraites de l'installeur), résolution des jetons,
 * puis exécution des {@code processors} avec la JVM d'installation.
 *
 * <p>Les fichiers de données de l'installeur sont extraits une fois, sous un nom
 * stable, par {@link #resolveDataValue}.
 *
 * <p>{@link #verifyProducedLibraries} s'assure ensuite que les bibliothèques du profil
 * de version existent.
 */
public final class ForgeInstallService {

    /**
     * Single stage label used for every listener and downloader call, so the whole install,
     * including the installer and library downloads, reports under one heading.
     */
    public static final String STAGE = "Installation de Forge...";
    public static final String FORGE_MAVEN = "https://maven.minecraftforge.net/";

    /**
     * Read at the installer's root; if it is absent, readEntry throws LaunchException and nothing
     * is written.
     */
    private static final String INSTALL_PROFILE_ENTRY = "install_profile.json";
    /**
     * Installer directory holding artifacts in Maven layout; extractEmbeddedQuietly prepends it to
     * the relative artifact path before the lookup.
     */
    private static final String EMBEDDED_MAVEN_PREFIX = "maven/";
    /**
     * Applied in execute only after the process output stream ends; on expiry the process is
     * killed and the step fails.
     */
    private static final long PROCESSOR_TIMEOUT_MINUTES = 15;
    private static final int PROCESSOR_LOG_TAIL = 15;

    private static final Logger LOG = Logger.of(ForgeInstallService.class);

    /**
     * Root of the game installation: holds libraries and versions and is the working directory of
     * every processor process.
     */
    private final Path gameDirectory;
    /**
     * Holds the downloaded installer, the install marker and the data files extracted under data/.
     */
    private final Path workDirectory;
    private final ParallelDownloader downloader;
    /**
     * Supplies the console executable that runs each processor.
     */
    private final JavaInstallation javaInstallation;

    public ForgeInstallService(Path gameDirectory, Path workDirectory,
                               ParallelDownloader downloader, JavaInstallation javaInstallation) {
        this.gameDirectory = gameDirectory;
        this.workDirectory = workDirectory;
        this.downloader = downloader;
        this.javaInstallation = javaInstallation;
    }

    /**
     * S'assure que Forge est installé et renvoie l'identifiant de version à lancer.
     */
    public String ensureForge(String minecraftVersion, String forgeVersion, ProgressListener listener)
            throws LaunchException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        // For example 1.20.1 and 47.2.0 give 1.20.1-47.2.0, which names the installer artifact,
        // its local file and the marker.
        String forgeFull = minecraftVersion + "-" + forgeVersion;

        // Returns early without downloading anything when the marker and the version profile it
        // names both exist.
        Optional<String> installed = alreadyInstalled(forgeFull);
        if (installed.isPresent()) {
            LOG.info("Forge %s déjà installé (%s)", forgeVersion, installed.get());
            return installed.get();
        }

        progress.onStage(STAGE);
        Path installer = downloadInstaller(forgeFull, progress);

        // The zip stays open for every step because the profile entries, libraries, processor jars
        // and data files are all read from it; an IOException from it becomes a LaunchException.
        try (ZipFile zip = new ZipFile(installer.toFile())) {
            InstallProfile profile = readInstallProfile(zip);
            VersionJson versionJson = readVersionJson(zip, profile);

            String versionId = versionJson.id();
            if (versionId == null || versionId.isBlank()) {
                throw new LaunchException("L'installeur Forge ne déclare aucun identifiant de version.");
            }
            LOG.info("Installation de Forge %s (identifiant de version : %s)", forgeVersion, versionId);

            // Order matters: libraries must be on disk before tokens and processors, which resolve
            // jars and coordinates in the libraries directory first. The marker is written only
            // after verification, so a failed run leaves no marker and the next call starts over.
            writeVersionProfile(zip, profile, versionId);
            downloadLibraries(zip, profile, versionJson, progress);

            Map<String, String> tokens = resolveTokens(profile, zip, installer, minecraftVersion);
            runProcessors(profile, zip, tokens, progress);

            verifyProducedLibraries(versionJson);
            markInstalled(forgeFull, versionId);
            LOG.info("Forge %s installé", forgeVersion);
            return versionId;
        } catch (IOException e) {
            throw new LaunchException("Installeur Forge illisible : " + e.getMessage(), e);
        }
    }

    /** Installation considérée comme acquise : marqueur présent et profil de version présent. */
    private Optional<String> alreadyInstalled(String forgeFull) {
        // An unreadable or empty marker, or one naming a missing profile, counts as not installed,
        // so the install reruns instead of failing.
        Path marker = markerFile(forgeFull);
        if (!Files.isRegularFile(marker)) {
            return Optional.empty();
        }
        try {
            String versionId = Files.readString(marker, StandardCharsets.UTF_8).trim();
            if (versionId.isEmpty()) {
                return Optional.empty();
            }
            Path profile = VersionProfileResolver.versionJsonPath(gameDirectory, versionId);
            return Files.isRegularFile(profile) ? Optional.of(versionId) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Fichier marqueur contenant l'identifiant de version installé. */
    private Path markerFile(String forgeFull) {
        // For example 1.20.1-47.2.0 gives forge-1.20.1-47.2.0.installed, holding the version id
        // read back by alreadyInstalled.
        return workDirectory.resolve("forge-" + forgeFull + ".installed");
    }

    private void markInstalled(String forgeFull, String versionId) {
        try {
            // A failed write only logs a warning: the install still returns its id, and the next
            // call runs the steps again, skipping processors whose outputs are already valid.
            FileUtils.writeAtomically(markerFile(forgeFull), versionId);
        } catch (IOException e) {
            LOG.warn("Marqueur d'installation Forge non écrit : %s", e.getMessage());
        }
    }

    private Path downloadInstaller(String forgeFull, ProgressListener progress) throws LaunchException {
        // For example 1.20.1-47.2.0 gives
        // net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar, appended to
        // FORGE_MAVEN; the same path plus .sha1 gives the checksum.
        String path = "net/minecraftforge/forge/" + forgeFull
                + "/forge-" + forgeFull + "-installer.jar";
        Path target = workDirectory.resolve("forge-" + forgeFull + "-installer.jar");
        // Avec empreinte lorsque le dépôt la publie.
        String sha1 = fetchSha1(FORGE_MAVEN + path + ".sha1");

        try {
            // The installer goes through the same downloader as the libraries, as a one-task
            // batch; sha1 may be null when fetchSha1 found none.
            downloader.downloadAll(
                    List.of(ParallelDownloader.Task.of(FORGE_MAVEN + path, target, sha1, 0L)),
                    STAGE, progress);
            return target;
        } catch (UpdateException e) {
            throw new LaunchException("Échec du téléchargement de l'installeur Forge : " + e.getMessage(), e);
        }
    }

    /** Empreinte SHA-1 du dépôt, ou {@code null} si elle n'est pas disponible ou invalide. */
    private String fetchSha1(String url) {
        try {
            // Any text that fails isValidSha1, such as an error page, yields null rather than an
            // unusable hash; a failed request is only logged at debug level and never stops the
            // install.
            String value = downloader.readString(URI.create(url), 4096).trim();
            return HashUtils.isValidSha1(value) ? value : null;
        } catch (UpdateException e) {
            LOG.debug("Empreinte SHA-1 indisponible (%s)", url);
            return null;
        }
    }

    private InstallProfile readInstallProfile(ZipFile zip) throws LaunchException, IOException {
        String json = readEntry(zip, INSTALL_PROFILE_ENTRY);
        try {
            InstallProfile profile = VersionJsonCodec.gson().fromJson(json, InstallProfile.class);
            // A null profile comes from empty JSON; jsonPath is required because both the version
            // profile read and the version profile write depend on it.
            if (profile == null || profile.jsonPath() == null) {
                throw new LaunchException("Profil d'installation Forge invalide.");
            }
            return profile;
        } catch (JsonParseException e) {
            throw new LaunchException("Profil d'installation Forge invalide : " + e.getMessage(), e);
        }
    }

    private VersionJson readVersionJson(ZipFile zip, InstallProfile profile)
            throws LaunchException, IOException {
        // Zip entry names have no leading slash, so "/version.json" becomes "version.json" before
        // the lookup.
        String entry = profile.jsonPath().startsWith("/")
                ? profile.jsonPath().substring(1) : profile.jsonPath();
        try {
            return VersionJsonCodec.parse(readEntry(zip, entry));
        } catch (JsonParseException e) {
            throw new LaunchException("Profil de version Forge invalide : " + e.getMessage(), e);
        }
    }

    private void writeVersionProfile(ZipFile zip, InstallProfile profile, String versionId)
            throws LaunchException, IOException {
        String entry = profile.jsonPath().startsWith("/")
                ? profile.jsonPath().substring(1) : profile.jsonPath();
        // The raw entry text is written rather than a re-serialized VersionJson, so the profile on
        // disk keeps the installer's JSON as is.
        Path target = VersionProfileResolver.versionJsonPath(gameDirectory, versionId);
        try {
            // An IOException from readEntry here is also wrapped, with a write-specific message.
            FileUtils.writeAtomically(target, readEntry(zip, entry));
        } catch (IOException e) {
            throw new LaunchException("Écriture du profil Forge impossible : " + e.getMessage(), e);
        }
    }

    private void downloadLibraries(ZipFile zip, InstallProfile profile, VersionJson versionJson,
                                   ProgressListener progress) throws LaunchException {
        Path librariesDirectory = gameDirectory.resolve("libraries");
        List<ParallelDownloader.Task> tasks = new ArrayList<>();

        // The install profile's libraries come first, then the version profile's; both land in the
        // same libraries directory where processors and the launch look for them.
        List<Library> all = new ArrayList<>(profile.libraries());
        all.addAll(versionJson.libraries());

        for (Library library : all) {
            // Libraries without a main artifact are left out of both download and extraction.
            Optional<Library.Artifact> artifact = library.mainArtifact();
            if (artifact.isEmpty()) {
                continue; // pas d'artefact principal : rien à faire ici
            }
            Library.Artifact value = artifact.get();
            // resolveLibrary throws if the artifact path would leave the libraries directory.
            Path target = resolveLibrary(librariesDirectory, value.path());
            // Artifacts with a URL are queued for the batch download. Those without one must be
            // embedded in the installer and are extracted right away when missing; extractEmbedded
            // throws if the installer lacks them.
            if (value.hasUrl()) {
                tasks.add(ParallelDownloader.Task.of(value.url(), target, value.sha1(), value.size()));
            } else if (!Files.isRegularFile(target)) {
                extractEmbedded(zip, value.path(), target);
            }
        }

        try {
            // Every queued download runs in one batch after the loop, so extraction always happens
            // before any download.
            downloader.downloadAll(tasks, STAGE, progress);
        } catch (UpdateException e) {
            throw new LaunchException("Échec du téléchargement des libraries Forge : " + e.getMessage(), e);
        }
    }

    /** Construit la table de jetons du profil (bloc {@code data} côté client). */
    private Map<String, String> resolveTokens(InstallProfile profile, ZipFile zip,
                                              Path installer, String minecraftVersion)
            throws LaunchException {
        Path librariesDirectory = gameDirectory.resolve("libraries");
        Map<String, String> tokens = new LinkedHashMap<>();

        for (Map.Entry<String, InstallProfile.DataEntry> entry : profile.data().entrySet()) {
            // Entries with a null, missing or blank client value are skipped, so their {KEY}
            // placeholders stay literal in processor arguments.
            String value = entry.getValue() == null ? null : entry.getValue().client();
            if (value == null || value.isBlank()) {
                continue;
            }
            tokens.put(entry.getKey(), resolveDataValue(entry.getKey(), value, zip, librariesDirectory));
        }

        // Jetons built-in.
        tokens.put("SIDE", "client");
        // Built-ins are put after the data entries, so a data key with the same name is
        // overwritten by the built-in value.
        tokens.put("ROOT", gameDirectory.toString());
        tokens.put("INSTALLER", installer.toString());
        tokens.put("LIBRARY_DIR", librariesDirectory.toString());
        // For Minecraft 1.20.1 this gives versions/1.20.1/1.20.1.jar under gameDirectory; its
        // presence is not checked here.
        tokens.put("MINECRAFT_JAR", gameDirectory.resolve("versions")
                .resolve(minecraftVersion).resolve(minecraftVersion + ".jar").toString());
        return tokens;
    }

    /**
     * Résout une valeur de {@code data} : coordonnée Maven entre crochets → libraries ;
     * chaîne entre apostrophes → valeur littérale ; sinon chemin dans l'installeur →
     * fichier extrait.
     */
    private String resolveDataValue(String key, String value, ZipFile zip, Path librariesDirectory)
            throws LaunchException {
        // The brackets are stripped before parsing; the returned path is where the artifact should
        // be in libraries, and it may still be missing afterwards when the installer does not
        // embed it.
        if (value.startsWith("[") && value.endsWith("]")) {
            MavenCoordinate coordinate = MavenCoordinate.parse(value.substring(1, value.length() - 1));
            Path target = coordinate.resolveIn(librariesDirectory);
            reuseFromInstallerIfPresent(zip, coordinate, target);
            return target.toString();
        }
        // The length check keeps a lone apostrophe from being treated as quoted; for example 'abc'
        // returns abc.
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }

        // Chemin dans l'installeur, extrait sous un nom stable dérivé de la clé.
        String entry = value.startsWith("/") ? value.substring(1) : value;
        // For example key BINPATCH with entry data/client.lzma gives
        // workDirectory/data/binpatch-client.lzma; the name is shared by every Forge version, so
        // the file is always extracted again from this installer.
        Path target = workDirectory.resolve("data").resolve(key.toLowerCase(Locale.ROOT)
                + "-" + Path.of(entry).getFileName());
        extractEmbeddedEntry(zip, entry, target);
        return target.toString();
    }

    /** Extrait l'artefact de l'installeur s'il y figure et qu'il est absent du disque. */
    private void reuseFromInstallerIfPresent(ZipFile zip, MavenCoordinate coordinate, Path target)
            throws LaunchException {
        // The quiet variant is used because a missing embedded artifact is not an error here,
        // unlike the processor jar and classpath lookups.
        if (Files.isRegularFile(target)) {
            return;
        }
        extractEmbeddedQuietly(zip, coordinate.toPath(), target);
    }

    private void runProcessors(InstallProfile profile, ZipFile zip, Map<String, String> tokens,
                               ProgressListener progress) throws LaunchException {
        Path librariesDirectory = gameDirectory.resolve("libraries");
        // Only steps with no sides, or with client among them, are kept; server-only steps are
        // never run.
        List<InstallProfile.Processor> processors = profile.processors().stream()
                .filter(InstallProfile.Processor::appliesToClient)
                .toList();

        LOG.info("Exécution de %d étape(s) d'installation Forge", processors.size());
        int index = 0;
        for (InstallProfile.Processor processor : processors) {
            index++;
            // Reported before each step as completed count index - 1: the third of five steps
            // reports 2 of 5.
            progress.onProgress(ProgressSnapshot.files(
                    STAGE, processor.jar(), index - 1, processors.size()));

            // Outputs use the same tokens as the arguments, so their paths match what the
            // processor writes.
            Map<String, String> outputs = substituteOutputs(processor, tokens, librariesDirectory);
            // Sans sorties déclarées, le processeur est toujours exécuté.
            boolean verifiable = !outputs.isEmpty();
            // A step whose declared outputs all exist with matching hashes is skipped, which lets
            // a rerun after a partial install resume where it stopped.
            if (verifiable && outputsAreValid(outputs)) {
                LOG.debug("Étape %d/%d déjà effectuée", index, processors.size());
                continue;
            }

            runProcessor(processor, zip, tokens, librariesDirectory, index, processors.size());

            // Checked again after the run: a step that exits with code 0 but leaves missing or
            // mismatched outputs still fails the install.
            if (verifiable && !outputsAreValid(outputs)) {
                throw new LaunchException("L'étape d'installation Forge " + index + "/" + processors.size()
                        + " n'a pas produit les fichiers attendus.");
            }
        }
        // A final snapshot reports every step as done, with an empty file name.
        progress.onProgress(ProgressSnapshot.files(STAGE, "", processors.size(), processors.size()));
    }

    private void runProcessor(InstallProfile.Processor processor, ZipFile zip,
                              Map<String, String> tokens, Path librariesDirectory,
                              int index, int total) throws LaunchException {
        // The processor jar is taken from libraries and extracted from the installer when missing;
        // if the installer lacks it as well, the step fails before any process starts.
        MavenCoordinate jarCoordinate = MavenCoordinate.parse(processor.jar());
        Path jar = jarCoordinate.resolveIn(librariesDirectory);
        if (!Files.isRegularFile(jar)) {
            extractEmbedded(zip, jarCoordinate.toPath(), jar);
        }

        // Classpath résolu par coordonnée Maven, extrait de l'installeur si absent.
        List<String> classpath = new ArrayList<>();
        classpath.add(jar.toString());
        // Every classpath coordinate follows the same rule as the jar: on disk first, else the
        // installer's maven/ tree, else a LaunchException.
        for (String entry : processor.classpath()) {
            Path path = MavenCoordinate.parse(entry).resolveIn(librariesDirectory);
            if (!Files.isRegularFile(path)) {
                extractEmbedded(zip, MavenCoordinate.parse(entry).toPath(), path);
            }
            classpath.add(path.toString());
        }

        List<String> command = new ArrayList<>();
        // Exécutable console : la sortie du processeur est lue et journalisée.
        command.add(javaInstallation.consoleExecutable().toString());
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classpath));
        // The main class is read from the jar's manifest, so -cp with an explicit class is used
        // instead of -jar, which would ignore the added classpath.
        command.add(mainClassOf(jar));
        // Each argument goes through substituteArgument, so bracketed coordinates become library
        // paths and {KEY} tokens take their values.
        for (String argument : processor.args()) {
            command.add(substituteArgument(argument, tokens, librariesDirectory));
        }
        LOG.info("Étape Forge %d/%d : %s", index, total, jarCoordinate);

        execute(command, index, total);
    }

    /**
     * Lance le processeur et relaie sa sortie dans les logs du launcher. Seules les
     * dernières lignes sont conservées pour le message d'erreur.
     */
    private void execute(List<String> command, int index, int total) throws LaunchException {
        // Merging stderr into stdout lets one reader drain all output; an unread second stream
        // could fill its buffer and stall the process.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(gameDirectory.toFile())
                .redirectErrorStream(true);
        Deque<String> tail = new ArrayDeque<>();

        try {
            Process process = builder.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The output is read to end of stream before waitFor, so the timeout only starts
                // once the process closes its output.
                while ((line = reader.readLine()) != null) {
                    LOG.debug("[forge] %s", line);
                    tail.addLast(line);
                    // Keeps at most PROCESSOR_LOG_TAIL lines by dropping the oldest as each new
                    // one arrives.
                    if (tail.size() > PROCESSOR_LOG_TAIL) {
                        tail.removeFirst();
                    }
                }
            }
            if (!process.waitFor(PROCESSOR_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new LaunchException("L'étape d'installation Forge " + index + "/" + total
                        + " n'a pas répondu.");
            }
            // A nonzero exit logs the kept tail joined with " | "; the exception message points to
            // the logs instead of carrying the output.
            if (process.exitValue() != 0) {
                LOG.error("Étape Forge %d/%d échouée (code %d) : %s",
                        index, total, process.exitValue(), String.join(" | ", tail));
                throw new LaunchException("L'installation de Forge a échoué à l'étape " + index
                        + "/" + total + " (code " + process.exitValue() + "). Détails dans les logs du launcher.");
            }
        } catch (IOException e) {
            throw new LaunchException("Impossible d'exécuter une étape d'installation Forge : "
                    + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a
            // LaunchException.
            Thread.currentThread().interrupt();
            throw new LaunchException("Installation de Forge interrompue.");
        }
    }

    /**
     * Un argument entièrement entre crochets est une coordonnée Maven résolue vers le
     * répertoire {@code libraries} ; sinon tous les jetons {@code {CLE}} sont substitués.
     */
    /* package */ String substituteArgument(String argument, Map<String, String> tokens,
                                            Path librariesDirectory) {
        // Only a whole argument in brackets is treated as a coordinate: "[a:b:1]" becomes a
        // libraries path, but a bracket inside a longer argument is left as is.
        if (argument.startsWith("[") && argument.endsWith("]")) {
            return MavenCoordinate.parse(argument.substring(1, argument.length() - 1))
                    .resolveIn(librariesDirectory).toString();
        }
        String result = argument;
        // Plain text replacement in token insertion order: "{ROOT}/x" with ROOT set to /g gives
        // /g/x. Placeholders with no token stay unchanged.
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            result = result.replace("{" + token.getKey() + "}", token.getValue());
        }
        return result;
    }

    /**
     * Sorties d'un processeur avec leur empreinte SHA-1 attendue (éventuellement nulle),
     * jetons substitués.
     */
    private Map<String, String> substituteOutputs(InstallProfile.Processor processor,
                                                  Map<String, String> tokens, Path librariesDirectory) {
        Map<String, String> outputs = new HashMap<>();
        for (Map.Entry<String, String> output : processor.outputs().entrySet()) {
            // Keys are output file paths after substitution; the map's iteration order is not the
            // profile's.
            String file = substituteArgument(output.getKey(), tokens, librariesDirectory);
            // Hash values also go through substitution because they can be tokens, and they may
            // keep apostrophes that outputsAreValid removes.
            String sha1 = output.getValue() == null ? null
                    : substituteArgument(output.getValue(), tokens, librariesDirectory);
            outputs.put(file, sha1);
        }
        return outputs;
    }

    /**
     * Vrai si toutes les sorties existent et correspondent à leur SHA-1 attendu, lorsqu'il
     * est renseigné.
     */
    private boolean outputsAreValid(Map<String, String> outputs) {
        for (Map.Entry<String, String> output : outputs.entrySet()) {
            Path file = Path.of(output.getKey());
            // Any missing file makes the whole set invalid, so the step runs again.
            if (!Files.isRegularFile(file)) {
                return false;
            }
            String expected = output.getValue();
            // Without an expected hash, the file's existence alone counts as valid.
            if (expected == null || expected.isBlank()) {
                continue;
            }
            try {
                // Les empreintes peuvent être entourées d'apostrophes.
                if (!HashUtils.matches(expected.replace("'", ""), HashUtils.sha1(file))) {
                    return false;
                }
            } catch (IOException e) {
                // A file that cannot be read counts as invalid, so the step reruns instead of the
                // install aborting.
                return false;
            }
        }
        // An empty map also returns true, which is why runProcessors only checks steps with
        // declared outputs.
        return true;
    }

    /**
     * Vérifie que chaque bibliothèque du profil de version existe après l'installation.
     */
    private void verifyProducedLibraries(VersionJson versionJson) throws LaunchException {
        // Only the version profile's libraries are checked, through the same resolveLibrary paths
        // used for downloads; install profile libraries are not required at this point.
        Path librariesDirectory = gameDirectory.resolve("libraries");
        for (Library library : versionJson.libraries()) {
            Optional<Library.Artifact> artifact = library.mainArtifact();
            if (artifact.isEmpty()) {
                continue;
            }
            Path target = resolveLibrary(librariesDirectory, artifact.get().path());
            if (!Files.isRegularFile(target)) {
                throw new LaunchException("Library Forge manquante après installation : " + library.name());
            }
        }
    }

    private String mainClassOf(Path jar) throws LaunchException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // The manifest must exist and declare Main-Class; otherwise the processor cannot be
            // started and the install stops.
            ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
            if (entry == null) {
                throw new LaunchException("Manifeste absent de " + jar.getFileName());
            }
            try (InputStream in = zip.getInputStream(entry)) {
                String mainClass = new Manifest(in).getMainAttributes().getValue("Main-Class");
                if (mainClass == null || mainClass.isBlank()) {
                    throw new LaunchException("Classe principale absente de " + jar.getFileName());
                }
                return mainClass;
            }
        } catch (IOException e) {
            throw new LaunchException("Outil d'installation Forge illisible ("
                    + jar.getFileName() + ")", e);
        }
    }

    /**
     * Entries are decoded as UTF-8; a missing entry becomes a LaunchException naming it, while a
     * read error stays an IOException for the caller to wrap.
     */
    private String readEntry(ZipFile zip, String name) throws LaunchException, IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new LaunchException("Entrée absente de l'installeur Forge : " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Strict variant for artifacts the install cannot do without: absence from the installer is an
     * error here.
     */
    private void extractEmbedded(ZipFile zip, String mavenPath, Path target) throws LaunchException {
        if (!extractEmbeddedQuietly(zip, mavenPath, target)) {
            throw new LaunchException("Fichier absent de l'installeur Forge : " + mavenPath);
        }
    }

    private boolean extractEmbeddedQuietly(ZipFile zip, String mavenPath, Path target)
            throws LaunchException {
        // For example a/b/1/b-1.jar is looked up as maven/a/b/1/b-1.jar.
        ZipEntry entry = zip.getEntry(EMBEDDED_MAVEN_PREFIX + mavenPath);
        if (entry == null) {
            return false;
        }
        extractEntry(zip, entry, target);
        return true;
    }

    private void extractEmbeddedEntry(ZipFile zip, String entryName, Path target)
            throws LaunchException {
        // Data entries are looked up under their own name, without the maven/ prefix.
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new LaunchException("Entrée absente de l'installeur Forge : " + entryName);
        }
        extractEntry(zip, entry, target);
    }

    private void extractEntry(ZipFile zip, ZipEntry entry, Path target) throws LaunchException {
        try {
            // Parent directories are created first because library targets are often nested
            // several levels deep.
            Files.createDirectories(target.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
                // Writes to a .part file and then moves it, so an interrupted copy leaves only the
                // .part file and the isRegularFile checks never see a partial target.
                Path temporary = target.resolveSibling(target.getFileName() + ".part");
                Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new LaunchException("Extraction impossible depuis l'installeur Forge : " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unused")
    private static void copy(Path source, Path target) throws LaunchException {
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new LaunchException("Copie impossible vers " + target.getFileName() + " : " + e.getMessage(), e);
        }
    }

    private static Path resolveLibrary(Path root, String relativePath) throws LaunchException {
        Path resolved = resolve(root, relativePath);
        // Both sides are normalized, so for example ../x.jar resolves outside root and is
        // rejected.
        if (!resolved.normalize().startsWith(root.normalize())) {
            throw new LaunchException("Chemin de library invalide : " + relativePath);
        }
        return resolved;
    }

    private static Path resolve(Path root, String relativePath) {
        Path resolved = root;
        // The path is split on "/" and each segment resolved separately, so Maven paths work
        // whatever the platform separator is.
        for (String segment : relativePath.split("/")) {
            resolved = resolved.resolve(segment);
        }
        return resolved;
    }
}
