/*
 * Sets the launcher's window icon on stages and dialogs. The image is read once from the
 * resources; a missing or unreadable image only logs a warning, as Dialogs does for the
 * stylesheet, and the window keeps the system's default icon.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.util.Logger;

import java.io.InputStream;

import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Icône des fenêtres du launcher. */
public final class AppIcons {

    private static final Logger LOG = Logger.of(AppIcons.class);
    private static final String ICON_RESOURCE = "/fr/cymeza/launcher/images/icon.png";

    private static Image icon;
    private static boolean loaded;

    private AppIcons() {
    }

    /** Applique l'icône du launcher à une fenêtre. */
    public static void apply(Stage stage) {
        Image image = icon();
        if (stage != null && image != null && !stage.getIcons().contains(image)) {
            stage.getIcons().add(image);
        }
    }

    /** Applique l'icône du launcher à la fenêtre d'une boîte de dialogue. */
    public static void apply(Dialog<?> dialog) {
        Window window = dialog.getDialogPane().getScene().getWindow();
        if (window instanceof Stage stage) {
            apply(stage);
        }
    }

    private static synchronized Image icon() {
        if (!loaded) {
            loaded = true;
            try (InputStream in = AppIcons.class.getResourceAsStream(ICON_RESOURCE)) {
                icon = in == null ? null : new Image(in);
            } catch (Exception e) {
                icon = null;
            }
            if (icon == null || icon.isError()) {
                LOG.warn("Icône introuvable : %s", ICON_RESOURCE);
                icon = null;
            }
        }
        return icon;
    }
}
