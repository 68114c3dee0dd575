/*
 * Builds, owns and closes every shared service of the launcher. bootstrap resolves the environment
 * from the embedded configuration, creates the working directories and starts file logging before
 * the constructor runs. The constructor then wires configuration, settings, authentication, game
 * sessions, Java and Minecraft launching, LaunchProof, skins, Discord presence and one background
 * thread. Most services are single instances returned by accessors. Game and launcher update
 * services are built fresh on each request so they see the current settings. shutdown closes the
 * services first and logging last.
 */
package fr.cymeza.launcher.app;

import fr.cymeza.launcher.auth.AuthenticatedUser;
import fr.cymeza.launcher.auth.CymezaAuthClient;
import fr.cymeza.launcher.auth.CymezaAuthService;
import fr.cymeza.launcher.auth.GameSessionService;
import fr.cymeza.launcher.auth.InstallationIdStore;
import fr.cymeza.launcher.auth.SecureTokenStore;
import fr.cymeza.launcher.auth.SecureTokenStores;
import fr.cymeza.launcher.config.ConfigManager;
import fr.cymeza.launcher.config.LauncherConfig;
import fr.cymeza.launcher.config.LauncherEnvironment;
import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.discord.DiscordRichPresence;
import fr.cymeza.launcher.launchproof.Audiences;
import fr.cymeza.launcher.launchproof.LaunchProofService;
import fr.cymeza.launcher.minecraft.JavaManager;
import fr.cymeza.launcher.minecraft.MinecraftLauncherService;
import fr.cymeza.launcher.selfupdate.LauncherUpdateService;
import fr.cymeza.launcher.settings.SettingsManager;
import fr.cymeza.launcher.skin.SkinApiClient;
import fr.cymeza.launcher.skin.SkinService;
import fr.cymeza.launcher.update.HttpFileTransport;
import fr.cymeza.launcher.update.UpdateService;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wiring manuel des dépendances. Les services sont instanciés une fois au démarrage et partagés.
 *
 * <p>Le dossier de travail est résolu depuis l'environnement ; en développement, l'installation de
 * production reste intacte.</p>
 */
public final class LauncherContext {

    private static final Logger LOG = Logger.of(LauncherContext.class);

    private final LauncherPaths paths;
    private final ConfigManager configManager;
    private final LauncherConfig config;
    private final SettingsManager settingsManager;
    private final CymezaAuthService authService;
    private final GameSessionService gameSessionService;
    private final SecureTokenStore tokenStore;
    private final JavaManager javaManager;
    private final MinecraftLauncherService minecraftLauncherService;
    private final LaunchProofService launchProofService;
    private final SkinService skinService;
    private final DiscordRichPresence discordPresence;

    /** Exécuteur de fond à fil unique (fil démon). */
    private final ExecutorService backgroundExecutor;

    private LauncherContext(LauncherPaths paths, LauncherConfig embeddedConfig) {
        this.paths = paths;
        // The config must be read from configManager before SettingsManager and every later
        // service use it.
        this.configManager = new ConfigManager(paths, embeddedConfig);
        this.config = configManager.get();
        this.settingsManager = new SettingsManager(paths, config);

        LauncherEnvironment environment = paths.environment();
        // URI.create throws an unchecked IllegalArgumentException on a malformed base URL, and
        // that exception escapes bootstrap.
        CymezaAuthClient authClient = new CymezaAuthClient(
                URI.create(config.apiBaseUrl(environment)), UrlPolicy.forEnvironment(environment));
        this.tokenStore = SecureTokenStores.forPaths(paths);
        InstallationIdStore installationId = InstallationIdStore.forFile(paths.installationIdFile());
        // Initialise l'identifiant d'installation dès le démarrage.
        installationId.current();
        // The same tokenStore instance is shared by authService and the tokenStore() accessor.
        this.authService = new CymezaAuthService(authClient, tokenStore, installationId);
        // It needs authService already built, which fixes the order of these lines.
        this.gameSessionService = new GameSessionService(authClient, authService);

        this.javaManager = new JavaManager(paths);
        this.minecraftLauncherService = new MinecraftLauncherService(config, javaManager, paths);

        // Rich Presence Discord : abonnée à l'état du jeu.
        this.discordPresence = new DiscordRichPresence();
        // The listener is attached here, before any game can be launched, so Discord sees every
        // state change.
        this.minecraftLauncherService.setGameStateListener(discordPresence);

        // LaunchProof : les tickets sont demandés via le service de session de jeu.
        this.launchProofService = new LaunchProofService(new Audiences(config.proofAudiences(environment)),
                gameSessionService::requestLaunchProofTicket, Clock.systemUTC());

        // A second client on the same base URL and URL policy as the auth client, kept as a
        // separate instance for skins.
        SkinApiClient skinClient = new SkinApiClient(
                URI.create(config.apiBaseUrl(environment)), UrlPolicy.forEnvironment(environment));
        this.skinService = new SkinService(skinClient, authService);

        this.backgroundExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cymeza-worker");
            // As a daemon, this thread does not keep the JVM alive after the JavaFX application
            // has exited.
            thread.setDaemon(true);
            return thread;
        });
    }

    // @Throws IOException si les dossiers du launcher ne peuvent pas être créés
    public static LauncherContext bootstrap() throws IOException {
        // The steps must run in this order: embedded config, then environment, then paths.
        // createAll may throw IOException, and logging is only pointed at a directory that already
        // exists.
        LauncherConfig embedded = ConfigManager.loadEmbeddedConfig();
        LauncherEnvironment environment = LauncherEnvironment.resolve(embedded.getEnvironment());
        LauncherPaths paths = LauncherPaths.forEnvironment(environment);
        paths.createAll();
        Logger.initFileOutput(paths.logsDirectory());
        // Logged after initFileOutput so this line already reaches the log file.
        LOG.info("Environnement %s — dossier de travail : %s", environment, paths.root());
        if (environment.isDevelopment()) {
            // Only the production root path is computed and logged; nothing there is read or
            // written.
            LOG.info("Installation de production laissée intacte : %s",
                    LauncherPaths.rootFor(LauncherEnvironment.PRODUCTION));
        }
        return new LauncherContext(paths, embedded);
    }

    public LauncherPaths paths() {
        return paths;
    }

    public LauncherEnvironment environment() {
        return paths.environment();
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public LauncherConfig config() {
        return config;
    }

    public SettingsManager settingsManager() {
        return settingsManager;
    }

    public CymezaAuthService authService() {
        return authService;
    }

    public GameSessionService gameSessionService() {
        return gameSessionService;
    }

    public SecureTokenStore tokenStore() {
        return tokenStore;
    }

    public JavaManager javaManager() {
        return javaManager;
    }

    public MinecraftLauncherService minecraftLauncherService() {
        return minecraftLauncherService;
    }

    /** Service LaunchProof. */
    public LaunchProofService launchProofService() {
        return launchProofService;
    }

    /** Service des skins joueurs. */
    public SkinService skinService() {
        return skinService;
    }

    /** Exécuteur de fond partagé. */
    public ExecutorService backgroundExecutor() {
        return backgroundExecutor;
    }

    /** Dossier du jeu, issu des paramètres. */
    public Path gameDirectory() {
        // Read from settings on every call, so a changed game directory is picked up by the next
        // newUpdateService.
        return settingsManager.gameDirectory();
    }

    /** Nouveau service de mise à jour du jeu, configuré sur le dossier du jeu courant. */
    public UpdateService newUpdateService() {
        return new UpdateService(config, paths, gameDirectory());
    }

    /**
     * Nouveau service d'auto-update du launcher, utilisant la politique URL de l'environnement pour le
     * transport et la validation. À n'utiliser que si {@link #selfUpdateEnabled()}.
     */
    public LauncherUpdateService newLauncherUpdateService() {
        // One policy instance serves both the HTTP transport and the service's own validation.
        UrlPolicy policy = UrlPolicy.forEnvironment(environment());
        return new LauncherUpdateService(config.getLauncherUpdateUrl(), config.getLauncherVersion(),
                new HttpFileTransport(policy), policy, paths.launcherUpdateDirectory());
    }

    /**
     * L'auto-update du launcher est actif hors développement.
     */
    public boolean selfUpdateEnabled() {
        // For example, a development environment returns false, and production returns true.
        return !environment().isDevelopment();
    }

    public Optional<AuthenticatedUser> currentUser() {
        return authService.currentUser();
    }

    public void signOut() {
        authService.logout();
    }

    /**
     * Arrête les services, l'exécuteur de fond puis la journalisation.
     */
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones. Logger.shutdown comes last
        // so the stop message above is still written.
        launchProofService.closeAll();
        discordPresence.close();
        skinService.shutdown();
        backgroundExecutor.shutdownNow();
        LOG.info("Launcher CymeZa arrêté");
        Logger.shutdown();
    }
}
