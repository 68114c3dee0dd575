/*
 * Gives every secondary window the launcher's look: it attaches the window to the main stage when
 * that stage already has a scene, sets the launcher icon through AppIcons and adds cymeza.css to
 * the window's scene. Both prepare overloads rely on canOwnDialog to decide on the owner and on
 * applyStylesheet for the styling. The Dialog overload also re-applies the stylesheet whenever its
 * DialogPane moves to another scene. A window must be prepared before it is first shown, because
 * JavaFX rejects initOwner on a window that is already showing.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.util.Logger;

import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Uniformise l'apparence des fenêtres secondaires (dialogues, alertes, fenêtres
 * de progression) avec la fenêtre principale du launcher.
 *
 * <p>Toute fenêtre secondaire ouverte depuis le launcher passe par l'une des
 * méthodes {@code prepare} :
 * <ul>
 *   <li>elle hérite de la feuille de style {@code cymeza.css} ;</li>
 *   <li>elle porte l'icône du launcher ;</li>
 *   <li>si la fenêtre principale a déjà une scène, elle lui est rattachée.</li>
 * </ul>
 */
final class Dialogs {

    private static final Logger LOG = Logger.of(Dialogs.class);

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private Dialogs() {
    }

    /**
     * Indique si la fenêtre donnée peut servir de parent à un dialogue :
     * elle doit exister et posséder déjà une scène.
     */
    static boolean canOwnDialog(Window owner) {
        return owner != null && owner.getScene() != null;
    }

    /**
     * Prépare un nouveau dialogue : propriétaire (si disponible),
     * feuille de style et icône.
     *
     * @param dialog le dialogue juste créé, pas encore affiché
     * @param owner  fenêtre parente : le dialogue y est rattaché si elle a une
     *               scène, sinon il s'affiche sans parent
     */
    static void prepare(Dialog<?> dialog, Stage owner) {
        // A missing owner or an owner without a scene is not an error: the dialog is simply shown
        // without a parent window.
        if (canOwnDialog(owner)) {
            dialog.initOwner(owner);
        } else {
            LOG.debug("Dialogue affiché sans fenêtre parente : la scène principale n'existe pas encore");
        }
        // This call styles the current scene and the listener below styles later ones. Because
        // applyStylesheet ignores null and skips a sheet that is already present, both may safely
        // run on the same scene.
        applyStylesheet(dialog.getDialogPane().getScene());
        AppIcons.apply(dialog);
        // La scène du DialogPane peut changer après la préparation : la feuille
        // de style est alors appliquée à la nouvelle scène.
        dialog.getDialogPane().sceneProperty().addListener(
                (dialogPane, previousScene, newScene) -> applyStylesheet(newScene)
        );
    }

    /** Variante pour les fenêtres de progression basées sur un {@link Stage} nu. */
    static void prepare(Stage stage, Stage owner) {
        // Unlike the Dialog overload, this one logs nothing and adds no scene listener. The stage
        // therefore needs its scene before this call, or applyStylesheet receives null and the
        // stage stays unstyled.
        if (canOwnDialog(owner)) {
            stage.initOwner(owner);
        }
        AppIcons.apply(stage);
        applyStylesheet(stage.getScene());
    }

    /**
     * Applique la feuille de style du launcher à une scène.
     *
     * <p>Le contrôle est idempotent : la feuille n'est ajoutée qu'une seule fois
     * à une même scène.
     */
    static void applyStylesheet(Scene scene) {
        if (scene == null) {
            return;
        }
        // The absolute path is resolved through Navigator's class. A missing resource is logged as
        // a warning and leaves the scene unstyled rather than throwing.
        URL stylesheet = Navigator.class.getResource("/fr/cymeza/launcher/styles/cymeza.css");
        if (stylesheet == null) {
            LOG.warn("Feuille de style introuvable : %s", "/fr/cymeza/launcher/styles/cymeza.css");
            return;
        }
        // The external URL string is the value both compared and stored, so a second call on the
        // same scene adds nothing.
        String location = stylesheet.toExternalForm();
        if (!scene.getStylesheets().contains(location)) {
            scene.getStylesheets().add(location);
        }
    }
}
