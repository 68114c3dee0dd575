/*
 * Drives the launcher's main screen through its FXML-injected controls. At startup it fills the
 * profile and version labels, replays recent log entries, subscribes to live logging and starts an
 * integrity check unless the game is already running. Verification, update, repair and launch all
 * go through runBackground. It sets a busy playState, runs a Callable on the context's background
 * executor, and maps the returned Result or the thrown exception to a new state on the JavaFX
 * thread. Progress callbacks and log lines can arrive from any thread, so they are marshalled with
 * Platform.runLater. The playState field alone decides both play buttons' labels, which buttons
 * are enabled and the game status text.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.auth.AuthApiException;
import fr.cymeza.launcher.auth.AuthenticatedUser;
import fr.cymeza.launcher.launchproof.LaunchProofAttachment;
import fr.cymeza.launcher.minecraft.GameSession;
import fr.cymeza.launcher.minecraft.JavaInstallation;
import fr.cymeza.launcher.settings.LauncherSettings;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.update.ProgressSnapshot;
import fr.cymeza.launcher.update.UpdateService;
import fr.cymeza.launcher.util.LogEntry;
import fr.cymeza.launcher.util.Logger;

import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Écran principal du launcher : profil, intégrité, lancement du jeu et
 * journal en direct.
 *
 * <p>Le bouton principal n'est actionnable que dans les états
 * {@code READY} (lancer le jeu) et {@code UPDATE_REQUIRED} (mettre à jour).
 *
 * <p>Les rappels de progression venant des threads de travail passent par
 * {@link Platform#runLater} (voir {@link #uiProgress()}).
 */
public final class MainController {

    /** Nombre maximal de lignes conservées dans la console de journaux. */
    private static final int LOG_CONSOLE_LINES = 200;

    /** Classe CSS qui marque le bouton de navigation actif. */
    private static final String NAV_ACTIVE = "apo-nav-active";

    private static final Logger LOG = Logger.of(MainController.class);

    private final LauncherContext context;
    private final Navigator navigator;
    /**
     * Held in a field because onLogout, onSkin and the other ways back to the login view must
     * remove the same listener instance that initialize registered.
     */
    private final Logger.LogListener logListener = this::appendLog;

    /** État courant de « JOUER », qui pilote le libellé, l'activation et le statut du jeu. */
    private PlayState playState = PlayState.UNKNOWN;

    @FXML private Label usernameLabel;
    /** Version du launcher et version de Minecraft. */
    @FXML private Label launcherVersionLabel;
    @FXML private Label launcherStatusLabel;
    @FXML private Label gameStatusLabel;
    @FXML private Label serverLabel;
    @FXML private Label packVersionLabel;
    @FXML private Label environmentLabel;
    @FXML private Label progressLabel;
    /** Détail du transfert ou des fichiers vérifiés. */
    @FXML private Label transferLabel;
    @FXML private ProgressBar progressBar;
    @FXML private Button playButton;
    /** Second bouton « JOUER », toujours synchronisé avec le principal. */
    @FXML private Button navPlayButton;
    @FXML private Button newsNavButton;
    @FXML private Button logsNavButton;
    @FXML private VBox newsView;
    @FXML private VBox logView;
    @FXML private Button repairButton;
    @FXML private Button settingsButton;
    @FXML private Button logoutButton;
    @FXML private TextArea logConsole;

    /**
     * Navigator.createController selects this constructor by its exact parameter types
     * (LauncherContext, then Navigator). If the signature changes, creation falls back to a
     * no-argument constructor, which this class does not have.
     */
    public MainController(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @FXML
    private void initialize() {
        AuthenticatedUser user = context.currentUser().orElse(null);
        usernameLabel.setText(user == null ? "—" : user.username());
        launcherVersionLabel.setText("Launcher v" + context.config().getLauncherVersion()
                + " · Minecraft " + context.config().getVersionId());
        serverLabel.setText(context.config().getServerAddress());
        showEnvironmentBadge();
        // A fresh UpdateService reports the installed pack version. showPackVersion turns a null
        // or blank value into a dash.
        showPackVersion(context.newUpdateService().installedPackVersion());
        resetProgress();

        // History is replayed first and the listener added second, so the console starts filled
        // before live entries arrive through appendLog.
        Logger.recentEntries().forEach(this::appendLog);
        Logger.addListener(logListener);

        refreshLauncherStatus();
        // A running game puts the screen straight into IN_GAME, which counts as busy, and the
        // verification is skipped.
        if (context.minecraftLauncherService().isGameRunning()) {
            setPlayState(PlayState.IN_GAME, "Minecraft est en cours d'exécution");
        } else {
            setPlayState(PlayState.UNKNOWN, "Vérification à venir");
            startVerification();
        }
    }

    // ---------------------------------------------------------------- état

    /** Détecte Java et met à jour le statut du launcher. */
    private void refreshLauncherStatus() {
        JavaInstallation java;
        try {
            // A runtime failure during detection is handled like "no Java found", so the screen
            // still opens, with a warning status.
            java = context.javaManager().detect().orElse(null);
        } catch (RuntimeException exception) {
            LOG.warn("Détection Java en échec : %s", exception.getClass().getSimpleName());
            java = null;
        }
        if (java != null) {
            // For example, a bundled installation with major version 17 shows "Java 17 embarqué"
            // in the ok style.
            setStatus(launcherStatusLabel,
                    "Java " + java.majorVersion()
                            + (java.bundled() ? " embarqué" : " disponible"), true);
        } else {
            setStatus(launcherStatusLabel, "Java 17 introuvable", false);
        }
    }

    /** Vérifie l'intégrité de l'installation sans rien télécharger. */
    private void startVerification() {
        // PREPARING is applied synchronously before the task is queued, so the buttons stay
        // disabled until the Result comes back.
        runBackground("Vérification", PlayState.PREPARING, () -> {
            UpdateService.UpdateOutcome outcome = context.newUpdateService().verifyOnly(uiProgress());
            publishPackVersion(outcome);
            // An up-to-date report gives READY. Anything else gives UPDATE_REQUIRED with the
            // report summary, which turns the play button into the update action.
            return outcome.report().isUpToDate()
                    ? new Result(PlayState.READY, "Installation à jour")
                    : new Result(PlayState.UPDATE_REQUIRED, outcome.report().summary());
        });
    }

    /** Amène sur l'interface la version déclarée par une opération de mise à jour. */
    private void publishPackVersion(UpdateService.UpdateOutcome outcome) {
        // This runs on the worker thread, so the label change is posted to the JavaFX thread.
        Platform.runLater(() -> showPackVersion(outcome.packVersion()));
    }

    /** N'affiche l'environnement que dans un lancement de développement. */
    private void showEnvironmentBadge() {
        boolean development = context.environment().isDevelopment();
        // Hiding the badge also clears setManaged, so it takes no layout space outside
        // development.
        environmentLabel.setText(development ? context.environment().name() : "");
        environmentLabel.setVisible(development);
        environmentLabel.setManaged(development);
    }

    private void showPackVersion(String version) {
        packVersionLabel.setText(version == null || version.isBlank() ? "—" : version);
    }

    // ---------------------------------------------------------------- jeu

    /** Action du bouton « JOUER », dont le rôle dépend de l'état courant. */
    @FXML
    private void onPlay() {
        // Only READY and UPDATE_REQUIRED trigger work. Every other state only logs at debug level.
        switch (playState) {
            case UPDATE_REQUIRED -> startUpdate();
            case READY -> startGame();
            default -> LOG.debug("Clic sur JOUER ignoré dans l'état %s", playState);
        }
    }

    private void startUpdate() {
        // A valid installation leads to READY. Otherwise the state stays UPDATE_REQUIRED, so the
        // user can click again to retry.
        runBackground("Mise à jour", PlayState.PREPARING, () -> {
            UpdateService.UpdateOutcome outcome = context.newUpdateService().update(uiProgress());
            publishPackVersion(outcome);
            return outcome.isInstallationValid()
                    ? new Result(PlayState.READY, outcome.summary())
                    : new Result(PlayState.UPDATE_REQUIRED, outcome.summary());
        });
    }

    private void startGame() {
        // Checked on the JavaFX thread before any work is queued, so an expired session goes to
        // the login view without touching the installation.
        if (!context.authService().isAuthenticated()) {
            showProgressMessage("Session expirée, reconnectez-vous.");
            Logger.removeListener(logListener);
            navigator.showLogin();
            return;
        }
        // This check stops a second game instance from being launched while one is already
        // running.
        if (context.minecraftLauncherService().isGameRunning()) {
            LOG.warn("Lancement ignoré : Minecraft tourne déjà");
            setPlayState(PlayState.IN_GAME, "Minecraft est déjà lancé");
            return;
        }

        runBackground("Lancement", PlayState.PREPARING, () -> {
            // A launch always runs a full update first. An invalid installation ends the task in
            // UPDATE_REQUIRED and nothing is launched.
            UpdateService.UpdateOutcome outcome = context.newUpdateService().update(uiProgress());
            publishPackVersion(outcome);
            if (!outcome.isInstallationValid()) {
                return new Result(PlayState.UPDATE_REQUIRED, outcome.summary());
            }

            LauncherSettings settings = context.settingsManager().get();
            // Posted from the worker thread, so the button shows LAUNCHING while the account is
            // confirmed. The success handler later replaces it with IN_GAME.
            Platform.runLater(() -> setPlayState(PlayState.LAUNCHING, "Lancement d'CymeZa..."));

            // Runs on the worker thread. Any exception from here, or from launch, reaches the
            // onFailed handler in runBackground, including an AuthApiException that forces a new
            // login.
            var profile = context.gameSessionService().confirmPlayableAccount();
            LaunchProofAttachment proof = context.launchProofService().open();
            // onGameExit is passed as the exit callback. It returns the screen to READY after
            // IN_GAME kept every action disabled.
            context.minecraftLauncherService().launch(
                    GameSession.forPlayer(profile.username(), profile.uuid()),
                    context.gameDirectory(),
                    settings.getRamMb(),
                    settings.getExtraJvmArguments(),
                    proof,
                    uiProgress(),
                    this::onGameExit);
            // The progress bar is reset to zero for this state by the success handler.
            return new Result(PlayState.IN_GAME, "Minecraft est lancé");
        });
    }

    /** Peut être rappelé hors du thread JavaFX : ne touche l'interface que via Platform. */
    private void onGameExit(int exitCode) {
        // Both branches reset progress and return to READY. They differ only in the message, which
        // includes the exit code when it is nonzero.
        Platform.runLater(() -> {
            resetProgress();
            if (exitCode == 0) {
                setPlayState(PlayState.READY, "Installation à jour");
                showProgressMessage("Minecraft s'est fermé.");
            } else {
                setPlayState(PlayState.READY, "Installation à jour");
                showProgressMessage("Minecraft s'est fermé avec le code " + exitCode
                        + ". Détails dans les logs du jeu.");
            }
        });
    }

    // ----------------------------------------------------------- actions

    @FXML
    private void onRepair() {
        runBackground("Réparation", PlayState.PREPARING, () -> {
            // Same mapping as startUpdate. On success, the message is prefixed to say that the
            // repair finished.
            UpdateService.UpdateOutcome outcome = context.newUpdateService().repair(uiProgress());
            publishPackVersion(outcome);
            return outcome.isInstallationValid()
                    ? new Result(PlayState.READY, "Réparation terminée — " + outcome.summary())
                    : new Result(PlayState.UPDATE_REQUIRED, outcome.summary());
        });
    }

    @FXML
    private void onSettings() {
        // Les paramètres ont pu changer : on rafraîchit le statut et on
        // relance la vérification si rien n'est en cours.
        navigator.showSettings();
        // showSettings blocks in showAndWait until the modal window closes, so this detection
        // already sees the settings that were just saved.
        refreshLauncherStatus();
        // The isBusy guard prevents a second background operation from starting on top of one
        // still running.
        if (!isBusy()) {
            startVerification();
        }
    }

    /** Ouvre la fenêtre « Mon skin ». */
    @FXML
    private void onSkin() {
        // Blocks until the modal skin window closes.
        navigator.showSkin();
        // Si la session a pris fin entre-temps, le journal n'est plus suivi.
        if (!context.authService().isAuthenticated()) {
            Logger.removeListener(logListener);
        }
    }

    /** Bascule le panneau central sur les actualités. */
    @FXML
    private void onShowNews() {
        showCenterView(false);
    }

    /** Bascule le panneau central sur la console de journaux. */
    @FXML
    private void onShowLogs() {
        showCenterView(true);
    }

    /** Affiche soit les actualités, soit les journaux. */
    private void showCenterView(boolean logs) {
        // The visible and managed flags change together, so the hidden panel also gives up its
        // layout space.
        newsView.setVisible(!logs);
        newsView.setManaged(!logs);
        logView.setVisible(logs);
        logView.setManaged(logs);
        // Both buttons lose the class before one regains it, so exactly one navigation button is
        // ever marked active.
        newsNavButton.getStyleClass().remove(NAV_ACTIVE);
        logsNavButton.getStyleClass().remove(NAV_ACTIVE);
        (logs ? logsNavButton : newsNavButton).getStyleClass().add(NAV_ACTIVE);
    }

    @FXML
    private void onLogout() {
        // Unsubscribes before showLogin replaces this screen, so log lines stop being appended to
        // a console that is no longer displayed.
        Logger.removeListener(logListener);

        context.signOut();
        // Une déconnexion volontaire ne doit pas être restaurée au prochain lancement.
        LauncherSettings settings = context.settingsManager().get();
        settings.setKeepSignedIn(false);
        context.settingsManager().save(settings);

        navigator.showLogin();
    }

    // ------------------------------------------------------- tâches de fond

    /**
     * Exécute une opération sur l'{@link LauncherContext#backgroundExecutor()}
     * partagé et met à jour l'interface à sa fin, en succès comme en échec.
     */
    private void runBackground(String title, PlayState busyState, Callable<Result> action) {
        // These changes run on the calling JavaFX thread before queuing, so the busy state and the
        // indeterminate bar appear immediately.
        setPlayState(busyState, title + " en cours...");
        showProgressMessage(title + " en cours...");
        transferLabel.setText("");
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        // Wrapping the Callable in a JavaFX Task makes the success and failure handlers below run
        // on the JavaFX thread.
        Task<Result> task = new Task<>() {
            @Override
            protected Result call() throws Exception {
                return action.call();
            }
        };

        // getValue is the Result that the action returned.
        task.setOnSucceeded(event -> {
            Result result = task.getValue();
            // A game that has already exited has put the screen back to READY through onGameExit.
            if (result.state() == PlayState.IN_GAME && !context.minecraftLauncherService().isGameRunning()) {
                return;
            }
            // En jeu, la barre revient à zéro ; sinon elle reste pleine.
            progressBar.setProgress(result.state() == PlayState.IN_GAME ? 0 : 1);
            transferLabel.setText("");
            setPlayState(result.state(), result.message());
            showProgressMessage(result.message());
        });

        task.setOnFailed(event -> {
            resetProgress();
            Throwable error = task.getException();
            // Falls back to "Erreur inattendue" when there is no exception, or when its message is
            // null or blank.
            String message = error == null || error.getMessage() == null || error.getMessage().isBlank()
                    ? "Erreur inattendue"
                    : error.getMessage();
            LOG.error(title + " : " + message, error);
            // UNAVAILABLE is neither busy nor actionable. After a failure, only repair, settings
            // and logout remain enabled.
            setPlayState(PlayState.UNAVAILABLE, message);
            showProgressMessage("Échec — " + message);
            // Only API errors whose code requires re-authentication drop the local session and
            // show the login view. Other failures keep the user on this screen.
            if (error instanceof AuthApiException api && api.code().requiresReauthentication()) {
                context.authService().forgetLocally();
                Logger.removeListener(logListener);
                navigator.showLogin();
            }
        });

        // Returns immediately. The rest of the flow happens in the handlers above.
        context.backgroundExecutor().execute(task);
    }

    /**
     * Câble le passage des rappels de progression (thread de travail) vers le
     * thread JavaFX.
     */
    private ProgressListener uiProgress() {
        // Each snapshot posts its own runLater. Platform.runLater keeps submission order, so the
        // bar never goes back to an older snapshot.
        return snapshot -> Platform.runLater(() -> applyProgress(snapshot));
    }

    /** Applique un instantané de progression sur la barre et ses libellés. */
    private void applyProgress(ProgressSnapshot snapshot) {
        double fraction = snapshot.fraction();
        // A negative fraction means the total is unknown, and the bar switches to its
        // indeterminate animation.
        progressBar.setProgress(fraction < 0 ? ProgressBar.INDETERMINATE_PROGRESS : fraction);

        String header = snapshot.stage();
        int percent = snapshot.percent();
        // The percent is appended only for byte transfers. For example, stage S at 42 percent with
        // a positive byte total is shown as "S 42 %".
        if (percent >= 0 && snapshot.totalBytes() > 0) {
            header = header + " " + percent + " %";
        }
        showProgressMessage(header);

        // With a byte total the detail is the transfer text. Otherwise it is a file count labelled
        // "vérifiés".
        String detail = snapshot.totalBytes() > 0
                ? snapshot.transferText()
                : snapshot.filesText("vérifiés");
        transferLabel.setText(detail);
    }

    // --------------------------------------------------------------- état

    /** Modèle de présentation propre au contrôleur, distinct du domaine. */
    private enum PlayState {
        UNKNOWN("JOUER"),
        UNAVAILABLE("INDISPONIBLE"),
        UPDATE_REQUIRED("METTRE À JOUR"),
        READY("JOUER"),
        PREPARING("PRÉPARATION..."),
        LAUNCHING("LANCEMENT..."),
        IN_GAME("EN JEU");

        private final String label;

        PlayState(String label) {
            this.label = label;
        }

        /**
         * updateButtons uses this to disable both play buttons in every other state.
         */
        boolean isActionable() {
            return this == READY || this == UPDATE_REQUIRED;
        }
    }

    /** Résultat d'une opération de fond : l'état de « JOUER » qui en découle. */
    private record Result(PlayState state, String message) {
    }

    private void setPlayState(PlayState state, String message) {
        playState = state;
        playButton.setText(state.label);
        navPlayButton.setText(state.label);
        // READY and IN_GAME show fixed texts in the ok style and ignore message. Every other state
        // shows message in the warning style, or a dash when it is null.
        switch (state) {
            case READY -> setStatus(gameStatusLabel, "Installation à jour", true);
            case IN_GAME -> setStatus(gameStatusLabel, "Minecraft en cours d'exécution", true);
            default -> setStatus(gameStatusLabel, message == null ? "—" : message, false);
        }
        // Every state change recomputes which buttons are enabled, so callers never toggle buttons
        // themselves.
        updateButtons();
    }

    /** Synchronise l'activation des boutons sur l'état courant. */
    private void updateButtons() {
        boolean busy = isBusy();
        // navPlayButton copies playButton's disabled flag, so the two play buttons always agree.
        playButton.setDisable(busy || !playState.isActionable());
        navPlayButton.setDisable(playButton.isDisable());
        repairButton.setDisable(busy);
        settingsButton.setDisable(busy);
        logoutButton.setDisable(busy);
    }

    private boolean isBusy() {
        // IN_GAME counts as busy, so repair, settings and logout stay disabled while the game
        // runs.
        return playState == PlayState.PREPARING
                || playState == PlayState.LAUNCHING
                || playState == PlayState.IN_GAME;
    }

    // ------------------------------------------------------------ logs

    /** Le journal arrive depuis n'importe quel thread : rediriger vers JavaFX et borner sa taille. */
    private void appendLog(LogEntry entry) {
        Platform.runLater(() -> {
            // Appending and trimming both run on the JavaFX thread, whichever thread logged the
            // entry.
            logConsole.appendText(entry.toDisplayLine() + System.lineSeparator());
            trimConsole();
        });
    }

    /** Supprime les lignes les plus anciennes pour conserver une empreinte mémoire stable. */
    private void trimConsole() {
        String text = logConsole.getText();
        int lines = 0;
        // Scans backwards counting newlines. When the count passes LOG_CONSOLE_LINES, everything
        // up to and including that newline is deleted. Example: with 201 lines each ending in a
        // newline, the 201st newline from the end closes line one, so deleteText(0, i + 1) removes
        // exactly that line and 200 remain. With 200 lines or fewer, nothing is deleted.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\n' && ++lines > LOG_CONSOLE_LINES) {
                logConsole.deleteText(0, i + 1);
                return;
            }
        }
    }

    // --------------------------------------------------- progression / CSS

    /** Remet la barre et les libellés de progression dans leur état neutre. */
    private void resetProgress() {
        // Used after a failure and at game exit, leaving an empty bar and blank labels.
        progressBar.setProgress(0);
        progressLabel.setText("");
        transferLabel.setText("");
    }

    private void showProgressMessage(String message) {
        progressLabel.setText(message == null ? "" : message);
    }

    private void setStatus(Label label, String text, boolean ok) {
        label.setText(text);
        // Both status classes are removed before one is added, so the label never carries both
        // styles at once.
        label.getStyleClass().removeAll("status-ok", "status-warn");
        label.getStyleClass().add(ok ? "status-ok" : "status-warn");
    }
}
