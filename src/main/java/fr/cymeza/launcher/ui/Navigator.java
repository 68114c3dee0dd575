/*
 * Builds every launcher view from an FXML resource and places it either in the single primary
 * stage or in a blocking modal window. load finds the resource under VIEW_PATH, reads it as UTF-8
 * and sends controller creation through createController. That method gives the shared
 * LauncherContext and this Navigator to any controller exposing the matching constructor. show
 * swaps the primary stage's scene, sizes and centers the window, writes an error report on failure
 * and rethrows. The settings and skin windows instead log their failures and return. newScene
 * attaches the common stylesheet to every scene whenever it can be found.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.Throwables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Gère la navigation entre les vues du launcher.
 *
 * <p>Chaque vue est une paire {@code .fxml} + contrôleur. Les contrôleurs qui
 * le demandent reçoivent le {@link LauncherContext} et le {@code Navigator}
 * via leur constructeur.
 *
 * <p>La fenêtre principale existe en un seul exemplaire : passer d'une vue de
 * connexion, d'inscription ou du launcher à une autre remplace sa scène puis
 * recentre la fenêtre. Les paramètres et le changement de skin sont en
 * revanche des fenêtres secondaires modales.
 */
public final class Navigator {

    /** Feuille de style commune à toutes les scènes du launcher. */
    public static final String STYLESHEET = "/fr/cymeza/launcher/styles/cymeza.css";

    /** Racine des ressources FXML. */
    private static final String VIEW_PATH = "/fr/cymeza/launcher/fxml/";

    private static final Logger LOG = Logger.of(Navigator.class);

    /** Dimensions des vues. */
    private static final int LOGIN_WIDTH = 900;
    private static final int LOGIN_HEIGHT = 620;
    private static final int REGISTER_WIDTH = 900;
    private static final int REGISTER_HEIGHT = 680;
    private static final int SKIN_WIDTH = 920;
    private static final int SKIN_HEIGHT = 680;
    private static final int MAIN_WIDTH = 1180;
    private static final int MAIN_HEIGHT = 690;

    private final Stage primaryStage;
    private final LauncherContext context;

    public Navigator(Stage primaryStage, LauncherContext context) {
        this.primaryStage = primaryStage;
        this.context = context;
    }

    /** Vue de connexion. */
    public void showLogin() {
        // Login and register are fixed-size. Only the main view may be resized.
        show("login.fxml", LOGIN_WIDTH, LOGIN_HEIGHT, false);
    }

    /** Vue d'inscription. */
    public void showRegister() {
        show("register.fxml", REGISTER_WIDTH, REGISTER_HEIGHT, false);
    }

    /** Tableau de bord du launcher. */
    public void showMain() {
        // Resizable, but show also sets the minimum to 1180×690, so the window can only grow.
        show("main.fxml", MAIN_WIDTH, MAIN_HEIGHT, true);
    }

    /**
     * Ouvre la fenêtre des paramètres en modale sur la fenêtre principale et
     * attend sa fermeture.
     */
    public void showSettings() {
        // Only IOException is caught here, so a runtime exception raised while loading or running
        // the settings view reaches the caller.
        try {
            Parent root = load("settings.fxml");
            Stage stage = new Stage();
            // Owned by the primary stage and application-modal, so the main window gets no input
            // until this one closes.
            stage.initOwner(primaryStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("CymeZa — Paramètres");
            AppIcons.apply(stage);
            stage.setScene(newScene(root, 920, 680));
            stage.setResizable(false);
            // showAndWait returns only once the window closes. MainController.onSettings relies on
            // this to refresh its status afterwards.
            stage.showAndWait();
        } catch (IOException exception) {
            // The failure is written to an error report and logged, then the method returns
            // normally.
            Logger.writeErrorReport("Chargement de la vue settings.fxml impossible", exception);
            LOG.error("Ouverture des paramètres impossible : " + exception.getMessage(), exception);
        }
    }

    /** Ouvre la fenêtre « Mon skin » en modale sur la fenêtre principale et attend sa fermeture. */
    public void showSkin() {
        // Les erreurs d'exécution sont aussi interceptées : elles sont
        // signalées sans remonter jusqu'à l'appelant.
        try {
            Parent root = load("skin.fxml");
            Stage stage = new Stage();
            stage.initOwner(primaryStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("CymeZa — Mon skin");
            AppIcons.apply(stage);
            stage.setScene(newScene(root, SKIN_WIDTH, SKIN_HEIGHT));
            stage.setResizable(false);
            // Blocks like showSettings does. Any IOException or runtime exception is reported and
            // kept from reaching the caller.
            stage.showAndWait();
        } catch (IOException | RuntimeException exception) {
            Logger.writeErrorReport("Chargement de la vue skin.fxml impossible", exception);
            LOG.error("Ouverture de « Mon skin » impossible : " + exception.getMessage(), exception);
        }
    }

    // ---------------------------------------------------------------- interne

    private void show(String view, int width, int height, boolean resizable) {
        try {
            Parent root = load(view);
            Scene scene = newScene(root, width, height);

            // Replacing the scene keeps a single main window. Setting the minimum to the view size
            // stops a resizable view from shrinking below its layout.
            primaryStage.setScene(scene);
            primaryStage.setResizable(resizable);
            primaryStage.setMinWidth(width);
            primaryStage.setMinHeight(height);
            primaryStage.centerOnScreen();
            // show() is needed only for the first view. Later calls swap the scene on an already
            // visible stage.
            if (!primaryStage.isShowing()) {
                primaryStage.show();
            }

        } catch (IOException exception) {
            // Wrapped in an unchecked exception so the public show methods declare no throws
            // clause. The report is written before rethrowing.
            UncheckedIOException failure = new UncheckedIOException(
                    "Chargement de la vue " + view + " impossible", exception);
            reportViewFailure(view, failure);
            throw failure;

        } catch (RuntimeException | Error failure) {
            // Signalée puis relancée telle quelle.
            reportViewFailure(view, failure);
            throw failure;
        }
    }

    private static void reportViewFailure(String view, Throwable failure) {
        // writeErrorReport may return null, which is logged as "(non écrit)". The log line names
        // the root cause found by Throwables.describeRootCause.
        Path report = Logger.writeErrorReport("Chargement de la vue " + view + " impossible", failure);
        LOG.error("Chargement de la vue %s impossible, cause : %s — rapport : %s",
                view, Throwables.describeRootCause(failure), report == null ? "(non écrit)" : report);
    }

    private Scene newScene(Parent root, int width, int height) {
        Scene scene = new Scene(root, width, height);
        // getResource returns null when the stylesheet is absent, and that case only logs a
        // warning.
        URL stylesheet = Navigator.class.getResource(STYLESHEET);
        if (stylesheet != null) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        } else {
            // Sans feuille de style l'interface reste fonctionnelle ; on prévient
            // plutôt que d'échouer pour un fichier CSS absent.
            LOG.warn("Feuille de style introuvable : %s", STYLESHEET);
        }
        return scene;
    }

    private Parent load(String view) throws IOException {
        // A missing FXML resource is turned into an IOException, so it follows the same reporting
        // path as a load error.
        URL location = Navigator.class.getResource(VIEW_PATH + view);
        if (location == null) {
            throw new IOException("Vue introuvable : " + VIEW_PATH + view);
        }
        FXMLLoader loader = new FXMLLoader(location);
        // Force le fichier en UTF-8 quelle que soit la locale de la machine.
        loader.setCharset(StandardCharsets.UTF_8);
        // Controllers declared in the FXML are created through createController instead of
        // FXMLLoader's default no-argument instantiation.
        loader.setControllerFactory(this::createController);
        return loader.load();
    }

    /** Crée les contrôleurs applicatifs avec les dépendances de la couche présentation. */
    Object createController(Class<?> type) {
        try {
            // Only public constructors are checked. The parameters must be exactly LauncherContext
            // then Navigator, so a reversed order or a subtype does not match.
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 2
                        && parameters[0] == LauncherContext.class
                        && parameters[1] == Navigator.class) {
                    return constructor.newInstance(context, this);
                }
            }
            // Otherwise the controller needs a no-argument constructor. If it is missing,
            // inaccessible or throws, the failure becomes an IllegalStateException naming the
            // class.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Contrôleur non instanciable : " + type.getName(), exception);
        }
    }

    public Stage primaryStage() {
        return primaryStage;
    }

    public LauncherContext context() {
        return context;
    }
}
