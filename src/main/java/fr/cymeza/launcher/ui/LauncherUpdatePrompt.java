/*
 * Drives the launcher's own update from the JavaFX side. A background check decides the outcome,
 * and an alert then offers or requires the update. A modal progress window follows the download,
 * and finally the installer starts and Platform.exit is called. checkThen starts the chain, and
 * the Task callbacks run handle, proposeOptional and requireUpdate on the JavaFX thread.
 * downloadAndInstall passes the downloaded package to apply. Every path that lets the launcher
 * carry on ends by running onContinue, while the mandatory path passes Platform::exit in its place
 * so that any failure closes the application. Each background step builds its own
 * LauncherUpdateService from the context.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.selfupdate.LauncherUpdate;
import fr.cymeza.launcher.selfupdate.LauncherUpdateService;
import fr.cymeza.launcher.selfupdate.UpdateInstaller;
import fr.cymeza.launcher.update.ProgressSnapshot;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Orchestre la mise à jour du launcher depuis l'interface JavaFX :
 * vérification, proposition au joueur, téléchargement avec progression,
 * puis lancement de l'installateur.
 *
 * <p>La vérification n'a lieu que si
 * {@link fr.cymeza.launcher.app.LauncherContext#selfUpdateEnabled()} l'autorise,
 * et s'exécute <em>en arrière-plan</em>. Une mise à jour <strong>obligatoire</strong>
 * bloque le lancement ; une mise à jour <strong>optionnelle</strong> est
 * proposée et reportable ; un <strong>échec de vérification</strong> laisse
 * toujours démarrer le launcher.
 */
public final class LauncherUpdatePrompt {

    private static final Logger LOG = Logger.of(LauncherUpdatePrompt.class);

    /**
     * Provides the update service factory, the background executor and the installer directories.
     */
    private final LauncherContext context;
    /**
     * Supplies the primary stage that owns every alert and the progress window.
     */
    private final Navigator navigator;

    public LauncherUpdatePrompt(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    /**
     * Lance la vérification au démarrage.
     *
     * @param onContinue action rejouée lorsque le launcher peut reprendre son
     *                   cours normal (à jour, reportée, ou en échec de
     *                   vérification) ; elle n'est jamais appelée quand une
     *                   mise à jour obligatoire est acceptée ou refusée
     */
    public void checkThen(Runnable onContinue) {
        // When self-update is disabled, onContinue runs synchronously before checkThen returns; on
        // every other path it runs later, from a Task callback on the JavaFX thread.
        if (!context.selfUpdateEnabled()) {
            LOG.debug("Mise à jour du launcher ignorée hors production");
            onContinue.run();
            return;
        }
        // Vérification hors du thread JavaFX.
        Task<LauncherUpdateService.Check> task =
                new Task<LauncherUpdateService.Check>() {
                    @Override
                    protected LauncherUpdateService.Check call() {
                        // Stale downloads are cleaned inside the same background task, just before
                        // the check, so the file work never blocks the UI.
                        LauncherUpdateService service = context.newLauncherUpdateService();
                        service.cleanStaleDownloads();
                        return service.check();
                    }
                };
        // JavaFX runs Task success and failure handlers on the application thread, so handle can
        // create and show alerts directly.
        task.setOnSucceeded(event -> handle(task.getValue(), onContinue));
        // An exception thrown by the check is logged and then treated like an unavailable check:
        // startup continues.
        task.setOnFailed(event -> {
            LOG.error("Vérification de mise à jour du launcher interrompue", task.getException());
            onContinue.run();
        });
        context.backgroundExecutor().execute(task);
    }

    // -- proposition au joueur ---------------------------------------------

    private void handle(LauncherUpdateService.Check check, Runnable onContinue) {
        // UPDATE_AVAILABLE and UPDATE_REQUIRED expect the check to carry an update; an empty
        // Optional makes orElseThrow throw before any alert appears.
        switch (check.outcome()) {
            case UP_TO_DATE -> onContinue.run();
            case UNAVAILABLE -> {
                // Vérification impossible : n'empêche jamais le joueur de jouer.
                LOG.info("Mise à jour du launcher non vérifiée (%s) : démarrage normal",
                        check.reason());
                onContinue.run();
            }
            // Only the optional branch passes onContinue along; the required branch never resumes
            // normal startup.
            case UPDATE_AVAILABLE -> proposeOptional(check.update().orElseThrow(), onContinue);
            case UPDATE_REQUIRED -> requireUpdate(check.update().orElseThrow());
        }
    }

    private void proposeOptional(LauncherUpdate update, Runnable onContinue) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.prepare(alert, navigator.primaryStage());
        alert.setTitle("CymeZa — Mise à jour");
        alert.setHeaderText("Le launcher CymeZa " + update.version() + " est disponible.");
        alert.setContentText(describe(update) + "\n\nInstaller maintenant ?");
        ButtonType install = new ButtonType("Installer", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("Plus tard", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(install, later);
        // showAndWait blocks until the alert closes. An empty result, such as closing the window,
        // falls back to later, so dismissing the alert counts as postponing.
        if (alert.showAndWait().orElse(later) == install) {
            downloadAndInstall(update, onContinue);
        } else {
            LOG.info("Mise à jour %s reportée par le joueur", update.version());
            onContinue.run();
        }
    }

    private void requireUpdate(LauncherUpdate update) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        Dialogs.prepare(alert, navigator.primaryStage());
        alert.setTitle("CymeZa — Mise à jour requise");
        alert.setHeaderText("La version " + update.version() + " est nécessaire pour jouer.");
        alert.setContentText(describe(update)
                + "\n\nCette mise à jour est obligatoire : le launcher ne peut pas continuer sans elle.");
        ButtonType install = new ButtonType("Installer", ButtonBar.ButtonData.OK_DONE);
        ButtonType quit = new ButtonType("Quitter", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(install, quit);
        // Closing the warning without a choice counts as quitting. Refusing and failing both end
        // in Platform.exit.
        if (alert.showAndWait().orElse(quit) == install) {
            // En cas d'échec de la mise à jour obligatoire, le launcher s'arrête.
            downloadAndInstall(update, Platform::exit);
        } else {
            LOG.info("Mise à jour obligatoire %s refusée : arrêt du launcher", update.version());
            Platform.exit();
        }
    }

    // -- téléchargement et lancement de l'installateur ----------------------

    private void downloadAndInstall(LauncherUpdate update, Runnable onFailure) {
        // The progress window is built in code and starts indeterminate until the first progress
        // snapshot arrives.
        Stage progressStage = new Stage();
        ProgressBar bar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        Label detail = new Label("Téléchargement de la mise à jour...");
        bar.setPrefWidth(360);
        VBox box = new VBox(12, new Label("CymeZa " + update.version()),
                bar, detail);
        box.setStyle("-fx-padding: 20;");
        // APPLICATION_MODAL blocks input to the launcher's other windows while the download runs.
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.setTitle("CymeZa — Mise à jour");
        progressStage.setScene(new Scene(box));
        progressStage.setResizable(false);
        // The scene is already set at this point, so the stylesheet reaches it.
        Dialogs.prepare(progressStage, navigator.primaryStage());
        // Fenêtre non fermable tant que le téléchargement n'est pas terminé.
        progressStage.setOnCloseRequest(event -> event.consume());

        Task<Path> task = new Task<Path>() {
            @Override
            protected Path call() throws Exception {
                LauncherUpdateService service = context.newLauncherUpdateService();
                // The download reports progress from inside the background task. Platform.runLater
                // moves each snapshot to the JavaFX thread before the bar and label are touched.
                return service.download(update, snapshot ->
                        Platform.runLater(() -> show(bar, detail, snapshot)));
            }
        };
        task.setOnSucceeded(event -> {
            // The progress window closes first, so any alert raised by apply is not stacked under
            // a modal window that is still open.
            progressStage.close();
            apply(task.getValue(), onFailure);
        });
        task.setOnFailed(event -> {
            progressStage.close();
            Throwable error = task.getException();
            // If the exception is null or has no message, the generic download text is shown in
            // its place.
            String message = error != null && error.getMessage() != null
                    ? error.getMessage() : "Téléchargement impossible.";
            LOG.error("Mise à jour du launcher impossible", error);
            Alert failure = new Alert(Alert.AlertType.ERROR);
            Dialogs.prepare(failure, navigator.primaryStage());
            failure.setTitle("CymeZa — Mise à jour");
            failure.setHeaderText("La mise à jour n'a pas pu être installée.");
            failure.setContentText(message + "\n\nVous pouvez réessayer plus tard.");
            failure.showAndWait();
            // onFailure runs only after the player closes the error alert. For an optional update
            // it is onContinue and startup resumes; for a required update it is Platform::exit.
            onFailure.run();
        });
        // The task is submitted before show, and show does not block, so this method returns at
        // once. The result arrives only through the two handlers above.
        context.backgroundExecutor().execute(task);
        progressStage.show();
    }

    /**
     * Démarre l'installateur avec le paquet vérifié, puis ferme le launcher
     * pour appliquer la mise à jour.
     */
    private void apply(Path verifiedPackage, Runnable onFailure) {
        try {
            // The installer works in the launcher-update and updater-log directories taken from
            // the context paths.
            UpdateInstaller installer = new UpdateInstaller(
                    context.paths().launcherUpdateDirectory(),
                    context.paths().updaterLogDirectory());
            // An empty result is logged as running outside an installed copy and is still passed
            // to start.
            Optional<Path> installedExecutable = UpdateInstaller.detectInstalledExecutable();
            LOG.info("[auto-update] paquet vérifié : %s ; exécutable installé : %s",
                    verifiedPackage,
                    installedExecutable.map(Path::toString).orElse("(aucun : hors installation)"));
            installer.start(verifiedPackage, installedExecutable);
        } catch (UpdateInstaller.InstallationInUseException e) {
            LOG.warn("Mise à jour reportée : installation en cours d'utilisation %s", e.processes());
            Alert blocked = new Alert(Alert.AlertType.WARNING);
            Dialogs.prepare(blocked, navigator.primaryStage());
            blocked.setTitle("CymeZa — Mise à jour");
            blocked.setHeaderText("Fermez Minecraft pour installer la mise à jour.");
            blocked.setContentText(e.getMessage());
            blocked.showAndWait();
            onFailure.run();
            // Returning skips the Platform.exit below, so the launcher closes only through
            // onFailure when that callback is Platform::exit.
            return;
        } catch (Exception e) {
            LOG.error("Démarrage de l'installateur impossible", e);
            Alert failure = new Alert(Alert.AlertType.ERROR);
            Dialogs.prepare(failure, navigator.primaryStage());
            failure.setTitle("CymeZa — Mise à jour");
            failure.setHeaderText("L'installateur n'a pas pu être démarré.");
            // The package path is shown because the package stays where it was.
            failure.setContentText("Le paquet vérifié est conservé dans :\n" + verifiedPackage);
            failure.showAndWait();
            onFailure.run();
            return;
        }
        // Reached only when installer.start returned without throwing.
        LOG.info("Fermeture du launcher pour appliquer la mise à jour");
        Platform.exit();
    }

    /** Affiche la progression du téléchargement. */
    private static void show(ProgressBar bar, Label detail, ProgressSnapshot snapshot) {
        double fraction = snapshot.fraction();
        // Fraction négative : taille inconnue, la barre reste indéterminée.
        bar.setProgress(fraction < 0 ? ProgressBar.INDETERMINATE_PROGRESS : fraction);
        String transferred = FileUtils.humanReadableSize(snapshot.transferredBytes());
        // With a known total the label reads "transferred / total". A total of 0 or less, for
        // example, gives only the transferred size followed by "téléchargés".
        detail.setText(snapshot.totalBytes() > 0
                ? transferred + " / " + FileUtils.humanReadableSize(snapshot.totalBytes())
                : transferred + " téléchargés");
    }

    /** Texte descriptif commun aux deux modes de proposition. */
    private static String describe(LauncherUpdate update) {
        // Release notes come first, then the download size on a new line. The newline is added
        // only when notes precede it. With empty notes and a size of 0 the fallback sentence is
        // returned, so the alert text is never empty.
        StringBuilder text = new StringBuilder();
        if (!update.notes().isEmpty()) {
            text.append(update.notes());
        }
        if (update.size() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append("Téléchargement : ").append(FileUtils.humanReadableSize(update.size()));
        }
        return text.length() == 0 ? "Une nouvelle version du launcher est disponible." : text.toString();
    }
}
