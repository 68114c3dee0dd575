/*
 * Runs the JavaFX lifecycle of the launcher, with the shared context field linking the three
 * callbacks. JavaFX calls init on the launcher thread before start: it builds the context and logs
 * the version, machine and process diagnostics. start then installs a process-wide error handler,
 * sets up the window and runs the launcher update check. Only after that check does it show the
 * login screen through the Navigator. stop releases the context's services and logging when the
 * application exits.
 */
package fr.cymeza.launcher.app;

import fr.cymeza.launcher.ui.AppIcons;
import fr.cymeza.launcher.ui.LauncherUpdatePrompt;
import fr.cymeza.launcher.ui.Navigator;
import fr.cymeza.launcher.updater.UpdateProcessDiagnostics;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;
import fr.cymeza.launcher.util.Throwables;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * Point d'entrée JavaFX du launcher CymeZa.
 *
 * <p>{@link #init()} prépare le contexte (chemins, configuration, logging), et {@link #start(Stage)}
 * déclenche la vérification de mise à jour du launcher puis présente l'écran de connexion.</p>
 */
public final class CymeZaLauncher extends Application {

    private static final Logger LOG = Logger.of(CymeZaLauncher.class);
    private static final String WINDOW_TITLE = "CymeZa";

    private LauncherContext context;

    @Override
    public void init() throws IOException {
        // If bootstrap throws, the field stays null; stop checks for null before using it.
        context = LauncherContext.bootstrap();
        LOG.info("Launcher CymeZa %s démarré", context.config().getLauncherVersion());
        LOG.info("Machine : %s", SystemInfo.describe());
        // Diagnostic du processus du launcher journalisé dès le démarrage.
        LOG.info("[auto-update] processus du launcher : %s",
                UpdateProcessDiagnostics.describeProcess(
                        ProcessHandle.current().pid()));
    }

    @Override
    public void start(Stage primaryStage) {
        // Toute exception non rattrapée sur un fil de l'application est journalisée et signalée.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaught);

        primaryStage.setTitle(WINDOW_TITLE);
        AppIcons.apply(primaryStage);
        primaryStage.setOnCloseRequest(event -> LOG.info("Fermeture du launcher demandée"));
        // The navigator gets the shared context so every screen it opens uses the same services.
        Navigator navigator = new Navigator(primaryStage, context);
        // Vérification des mises à jour du launcher avant l'écran de connexion.
        new LauncherUpdatePrompt(context, navigator).checkThen(navigator::showLogin);
    }

    @Override
    public void stop() {
        if (context != null) {
            context.shutdown();
        }
    }

    /**
     * This handler can run on any thread, and an Alert can only be built and shown on the JavaFX
     * thread, so the dialog is posted there; a RuntimeException while showing it is absorbed by
     * the catch below.
     */
    private void handleUncaught(Thread thread, Throwable throwable) {
        // Journalise toujours la stack trace complète.
        LOG.error("Erreur non gérée sur le fil " + thread.getName() + " : " + throwable.getMessage(), throwable);
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("CymeZa — Erreur");
                alert.setHeaderText("Une erreur inattendue est survenue.");
                AppIcons.apply(alert);
                alert.setContentText(describeForUser(throwable));
                // show, not showAndWait, so the handler returns without waiting for the user to
                // close the dialog.
                alert.show();
            } catch (RuntimeException displayFailure) {
                // L'affichage ne doit jamais faire sauter le filet de sécurité lui-même.
            }
        });
    }

    // Corps de l'erreur présenté dans la fenêtre : message assaini, cause racine quand elle diffère,
    // puis chemin du dossier de logs.
    static String describeForUser(Throwable throwable) {
        // The code relies on sanitize returning a non-null string, since isEmpty is called on the
        // result directly.
        String headline = Throwables.sanitize(throwable.getMessage());
        if (headline.isEmpty()) {
            // Throwable sans message : le nom de classe désigne au moins le type.
            headline = throwable.getClass().getName();
        }
        StringBuilder text = new StringBuilder(headline);
        Throwable root = Throwables.rootCause(throwable);
        // This compares references; a throwable with no cause is its own root, so the Cause
        // section is left out. For example, a RuntimeException wrapping an IOException gets its
        // own headline followed by a Cause line for the IOException.
        if (root != throwable) {
            text.append("\n\nCause : ").append(Throwables.describeRootCause(throwable));
        }
        Path logs = Logger.logDirectory();
        // A null log directory leaves out the line pointing to the logs.
        if (logs != null) {
            text.append("\n\nDétails dans les logs : ").append(Throwables.sanitize(logs.toString()));
        }
        return text.toString();
    }

    public static void main(String[] args) {
        // launch creates an instance of this class and drives init, start and later stop.
        launch(args);
    }
}
