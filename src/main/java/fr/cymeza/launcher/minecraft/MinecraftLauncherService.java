/*
 * Prepares and starts the game client. prepare() checks the configured mod loader, picks a Java
 * runtime, downloads the vanilla profile and client, installs Forge, resolves the profile Forge
 * produced, fetches its jar, libraries, logging configuration, assets and natives, then builds the
 * JVM command. launch() runs prepare() between acquiring and releasing a single-instance guard,
 * starts the process with a time-stamped session log and an exit callback, and reports start and
 * stop to a GameStateListener that can be replaced. The same guard backs isGameRunning() and
 * currentProcess(). It is released either when launch() fails or when the game process exits.
 */
package fr.cymeza.launcher.minecraft;

import fr.cymeza.launcher.config.LauncherConfig;
import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.minecraft.install.ForgeInstallService;
import fr.cymeza.launcher.minecraft.install.MinecraftInstallService;
import fr.cymeza.launcher.minecraft.install.MojangMetadataService;
import fr.cymeza.launcher.minecraft.install.NativeManager;
import fr.cymeza.launcher.minecraft.version.ResolvedVersion;
import fr.cymeza.launcher.minecraft.version.RuleContext;
import fr.cymeza.launcher.minecraft.version.VersionJson;
import fr.cymeza.launcher.minecraft.version.VersionProfileResolver;
import fr.cymeza.launcher.update.FileTransport;
import fr.cymeza.launcher.update.HttpFileTransport;
import fr.cymeza.launcher.update.ParallelDownloader;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.util.Logger;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

/**
 * Façade d'orchestration du lancement de Minecraft.
 *
 * <p>Le travail se limite à la préparation technique : la résolution du
 * profil, le contrôle de Java, le téléchargement des fichiers, l'installation
 * de Forge et le démarrage du processus JVM.
 */
public final class MinecraftLauncherService {

    /** Étape de progression finale avant le démarrage du processus de jeu. */
    public static final String STAGE_LAUNCH = "Lancement d'CymeZa...";

    /**
     * Compared with the configured mod loader without regard to case, so "Forge" is also accepted.
     */
    private static final String SUPPORTED_MOD_LOADER = "forge";

    /** Horodatage des logs de session, par ailleurs triable lexicographiquement. */
    private static final DateTimeFormatter LOG_STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    private static final Logger LOG = Logger.of(MinecraftLauncherService.class);

    private final LauncherConfig config;
    private final JavaManager javaManager;
    private final LauncherPaths paths;
    private final FileTransport transport;
    private final VersionProfileResolver profileResolver = new VersionProfileResolver();
    /**
     * Each service owns its own guard, so only launches made through this instance exclude one
     * another.
     */
    private final GameInstanceGuard instanceGuard = new GameInstanceGuard();

    /** Notifie l'interface du démarrage et de l'arrêt du jeu. */
    private volatile GameStateListener gameStateListener = GameStateListener.NONE;

    public MinecraftLauncherService(LauncherConfig config, JavaManager javaManager, LauncherPaths paths) {
        // Uses HTTP transport by default; the four-argument constructor lets another FileTransport
        // be supplied.
        this(config, javaManager, paths, new HttpFileTransport());
    }

    public MinecraftLauncherService(LauncherConfig config, JavaManager javaManager, LauncherPaths paths,
                                    FileTransport transport) {
        this.config = config;
        this.javaManager = javaManager;
        this.paths = paths;
        this.transport = transport;
    }

    /**
     * Commande de lancement préparée, prête à être démarrée par
     * {@link #launch(GameSession, Path, int, String, LaunchAttachment, ProgressListener, IntConsumer)}.
     */
    public record PreparedLaunch(
            ResolvedVersion version,
            JavaInstallation java,
            List<String> command,
            Path gameDirectory
    ) {
        /** Classe principale de la version résolue (après héritage). */
        public String mainClass() {
            return version.mainClass();
        }
    }

    /** {@code null} rétablit l'écouteur neutre. */
    public void setGameStateListener(GameStateListener listener) {
        // The field is volatile, so a listener set on one thread is seen by the thread that later
        // sends the notifications.
        gameStateListener = listener == null ? GameStateListener.NONE : listener;
    }

    public boolean isGameRunning() {
        return instanceGuard.isRunning();
    }

    public Optional<GameProcess> currentProcess() {
        return instanceGuard.currentProcess();
    }

    /**
     * Chaîne complète de lancement de Minecraft.
     *
     * <ol>
     *   <li>réserve l'instance unique ;</li>
     *   <li>prépare la commande JVM avec les arguments de l'attachment ;</li>
     *   <li>démarre le processus de jeu et appelle {@code onStarted} ;</li>
     *   <li>rattache le processus au garde puis notifie l'UI.</li>
     * </ol>
     *
     * <p>En cas d'échec, l'attachment est fermé et l'instance est libérée ;
     * un processus déjà démarré est arrêté, et ce nettoyage se fait alors à
     * sa sortie. Sinon, le nettoyage se fait à la sortie du processus, avant
     * l'appel de {@code onExit}.
     */
    public GameProcess launch(GameSession session, Path gameDirectory, int ramMb, String extraJvmArgs,
                              LaunchAttachment attachment, ProgressListener listener,
                              IntConsumer onExit) throws LaunchException {
        try {
            // The instance is reserved before any download or probe, so a second launch fails at
            // once.
            instanceGuard.acquire();
        } catch (LaunchException e) {
            // Instance déjà réservée : l'attachment est libéré avant de
            // propager l'échec.
            attachment.close();
            throw e;
        }
        // Holds the process once it has started, so the catch block can stop it. It stays null
        // when the failure happens before the start.
        final GameProcess[] startedProcessHolder = new GameProcess[1];
        try {
            // The attachment's JVM arguments are built into the command here; they cannot be added
            // later.
            PreparedLaunch prepared = prepare(session, gameDirectory, ramMb, extraJvmArgs,
                    attachment.jvmArguments(), listener);
            ProgressListener.orNoop(listener).onStage(STAGE_LAUNCH);
            LOG.info("Commande de lancement : %s",
                    String.join(" ", GameArgumentsBuilder.redact(prepared.command())));
            // Journal de session horodaté.
            Path logFile = paths.logsDirectory().resolve("game")
                    .resolve("minecraft-" + LOG_STAMP.format(LocalDateTime.now()) + ".log");
            // Le pid n'est connu qu'après le démarrage ; le rappel de sortie
            // le lit ici.
            AtomicLong startedPid = new AtomicLong(-1L);
            // The exit callback closes the attachment and releases the guard before notifying
            // anyone, so listeners and onExit already see the instance as free. If the process
            // exits before its pid is stored below, the callback reports -1.
            GameProcess process = GameProcess.start(prepared.command(), gameDirectory, logFile,
                    finishedExitCode -> {
                        attachment.close();
                        instanceGuard.release();
                        // Pid de l'instance qui se termine.
                        notifyStopped(startedPid.get(), finishedExitCode);
                        onExit.accept(finishedExitCode);
                    });
            startedPid.set(process.pid());
            startedProcessHolder[0] = process;
            // A LaunchException from onStarted reaches the catch block, which stops the process
            // that has already started.
            attachment.onStarted(process.pid());
            // The process is attached to the guard only after onStarted has succeeded.
            instanceGuard.attach(process);
            notifyStarted(process.pid());
            return process;
        } catch (LaunchException | RuntimeException e) {
            if (startedProcessHolder[0] != null) {
                // The exit callback closes the attachment and frees the guard once the stopped
                // process has exited, so a newer launch's reservation is never freed here.
                startedProcessHolder[0].stop();
            } else {
                attachment.close();
                instanceGuard.release();
            }
            throw e;
        }
    }

    /** Un écouteur en échec n'interrompt pas le lancement. */
    private void notifyStarted(long pid) {
        // A failing listener is only logged with its message; the process keeps running.
        try {
            gameStateListener.onGameStarted(pid);
        } catch (RuntimeException e) {
            LOG.warn("Écouteur de démarrage du jeu en échec : %s", e.getMessage());
        }
    }

    private void notifyStopped(long pid, int exitCode) {
        try {
            gameStateListener.onGameStopped(pid, exitCode);
        } catch (RuntimeException e) {
            LOG.warn("Écouteur de fermeture du jeu en échec : %s", e.getMessage());
        }
    }

    /**
     * Prépare tout ce qui est nécessaire pour lancer Minecraft.
     *
     * <p>Exécution sur un thread de travail recommandée : elle effectue
     * des téléchargements et, si nécessaire, lance l'installeur Forge.
     */
    public PreparedLaunch prepare(GameSession session, Path gameDirectory, int ramMb,
                                  String extraJvmArgs, ProgressListener listener) throws LaunchException {
        // Passes no launcher JVM arguments.
        return prepare(session, gameDirectory, ramMb, extraJvmArgs, List.of(), listener);
    }

    /** Prépare la commande en y intégrant les arguments JVM fournis par les attachments. */
    public PreparedLaunch prepare(GameSession session, Path gameDirectory, int ramMb,
                                  String extraJvmArgs, List<String> launcherJvmArgs,
                                  ProgressListener listener) throws LaunchException {
        ProgressListener progress = ProgressListener.orNoop(listener);

        // The configuration is checked first, before any Java probe or download.
        requireSupportedModLoader();

        // Captured once and shared by the install, natives and classpath steps, so all of them
        // apply the same rules.
        RuleContext rules = RuleContext.current();

        // Java is required before Forge because the Forge install service receives this
        // installation.
        JavaInstallation java = javaManager.require();

        ParallelDownloader downloader = new ParallelDownloader(paths.tempDirectory(), transport);
        MojangMetadataService metadata = new MojangMetadataService(downloader);
        MinecraftInstallService minecraft = new MinecraftInstallService(
                gameDirectory, downloader, metadata, rules);
        minecraft.createGameLayout();

        // Socle vanilla : requis par Forge comme par le client.
        String minecraftVersion = config.getMinecraftVersion();
        // The vanilla profile and client are fetched before Forge, which depends on them.
        VersionJson vanilla = minecraft.ensureVersionProfile(minecraftVersion, progress);
        minecraft.ensureClient(vanilla, progress);

        // Forge : installer, puis résoudre la version qu'il a produite.
        ForgeInstallService forge = new ForgeInstallService(
                gameDirectory, paths.cacheDirectory().resolve("forge"), downloader, java);
        // Returns the identifier of the version that Forge installed, which is then resolved from
        // gameDirectory.
        String versionId = forge.ensureForge(minecraftVersion, config.getModLoaderVersion(), progress);

        ResolvedVersion version = profileResolver.resolve(gameDirectory, versionId);
        // Checked again after resolving, because the profile may ask for more than 17. For
        // example, a profile requiring 21 while Java 17 was found fails here, after the Forge
        // install but before the remaining downloads.
        requireCompatibleJava(java, version);

        minecraft.ensureVersionJar(version, progress);
        minecraft.ensureLibraries(version, progress);
        minecraft.ensureLoggingConfig(version, progress);
        minecraft.ensureAssets(version, progress);

        NativeManager natives = new NativeManager(paths.cacheDirectory().resolve("natives"));
        // The returned folder becomes the natives directory of the LaunchContext.
        Path nativesDirectory = natives.prepare(version, gameDirectory, rules, progress);

        // The launcher name is fixed and withConsole is always false here.
        LaunchContext context = new LaunchContext(session, gameDirectory, nativesDirectory, ramMb,
                extraJvmArgs, launcherJvmArgs, "CymeZa", config.getLauncherVersion(), false);
        List<Path> classpath = version.classpath(gameDirectory, rules);
        // The same classpath list is passed to the builder and counted in the log.
        List<String> command = new GameArgumentsBuilder(version, context, rules, classpath).buildCommand(java);
        LOG.info("Prêt à lancer %s (mainClass %s, %d entrées de classpath)",
                version.id(), version.mainClass(), classpath.size());
        return new PreparedLaunch(version, java, command, gameDirectory);
    }

    private void requireSupportedModLoader() throws LaunchException {
        if (!config.hasModLoader()) {
            throw new LaunchException("Aucun modloader n'est configuré pour CymeZa.");
        }
        if (!SUPPORTED_MOD_LOADER.equalsIgnoreCase(config.getModLoader())) {
            throw new LaunchException(
                    "Modloader non pris en charge : " + config.getModLoader() + ".");
        }
        if (config.getModLoaderVersion().isBlank()) {
            throw new LaunchException("La version du modloader n'est pas configurée.");
        }
    }

    /** Vérifie que le Java retenu satisfait le profil résolu. */
    static void requireCompatibleJava(JavaInstallation java, ResolvedVersion version) throws LaunchException {
        // Takes the larger value, so a profile declaring 8, or no requirement at all (0), still
        // needs 17.
        int required = Math.max(version.requiredJavaMajor(), JavaManager.REQUIRED_MAJOR_VERSION);
        if (!java.isCompatible(required)) {
            throw new LaunchException(
                    "Java " + required + " est requis pour " + version.id()
                            + ", mais Java " + java.majorVersion() + " a été détecté.");
        }
        LOG.info("Java %d retenu (%s)", java.majorVersion(), java.source());
    }

    /** Identifiant de version configuré, en minuscules. */
    public String configuredVersionId() {
        // Locale.ROOT keeps the lowercase result the same whatever the default locale of the
        // machine.
        return config.getVersionId().toLowerCase(Locale.ROOT);
    }

    public JavaManager javaManager() {
        return javaManager;
    }
}
