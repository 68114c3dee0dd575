/*
 * Runs the settings dialog. initialize loads the current LauncherSettings and RAM bounds from the
 * settings manager into the controls. The folder buttons let the user pick, reset or open
 * directories, and onSave writes a changed copy of the settings back before closing the window.
 * Nothing is stored until onSave, so cancelling or closing throws away the control values. The RAM
 * slider works in megabytes, and every size shown passes through formatGb, which gives
 * French-formatted gigabytes.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.settings.LauncherSettings;
import fr.cymeza.launcher.settings.RamBounds;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Contrôleur de la modale de paramètres. */
public final class SettingsController {

    private static final Logger LOG = Logger.of(SettingsController.class);

    /**
     * Divisor used to turn megabyte values into the gigabytes shown in labels.
     */
    private static final int MB_PER_GB = 1024;

    private final LauncherContext context;
    private final Navigator navigator;

    @FXML private Slider ramSlider;
    @FXML private Label ramValueLabel;
    @FXML private Label ramHintLabel;
    @FXML private TextField gameDirectoryField;
    @FXML private TextField jvmArgumentsField;
    @FXML private CheckBox keepLauncherOpenCheck;
    @FXML private CheckBox debugLoggingCheck;

    public SettingsController(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @FXML
    private void initialize() {
        RamBounds bounds = context.settingsManager().ramBounds();
        LauncherSettings settings = context.settingsManager().get();

        // The slider range is exactly the minimum and maximum from the settings manager's RAM
        // bounds.
        ramSlider.setMin(bounds.minimumMb());
        ramSlider.setMax(bounds.maximumMb());
        ramSlider.setBlockIncrement(RamBounds.STEP_MB);
        // A 1024 MB major unit with one minor tick gives ticks every 512 MB, and snapToTicks makes
        // the chosen value land on them.
        ramSlider.setMajorTickUnit(MB_PER_GB);
        ramSlider.setMinorTickCount(1);
        ramSlider.setSnapToTicks(true);
        // The stored RAM value goes through bounds.clamp before it is shown, so the slider starts
        // from that result and not from the raw setting.
        ramSlider.setValue(bounds.clamp(settings.getRamMb()));
        // When the bounds report isTight the slider is disabled, and its clamped value is kept on
        // save.
        ramSlider.setDisable(bounds.isTight());
        // intValue truncates any fractional slider value before it is formatted.
        ramSlider.valueProperty().addListener((obs, oldValue, newValue) -> updateRamLabel(newValue.intValue()));
        // Set by hand because the listener only fires on later changes, not for the initial value.
        updateRamLabel((int) ramSlider.getValue());

        // Locale.FRANCE gives a decimal comma, so 4096 MB is shown as "4,0 Go".
        ramHintLabel.setText(String.format(Locale.FRANCE,
                "Minimum %s · Recommandé %s · Maximum %s (RAM détectée : %s)",
                formatGb(bounds.minimumMb()), formatGb(bounds.recommendedMb()),
                formatGb(bounds.maximumMb()), formatGb(bounds.totalSystemMb())));

        // The field starts from context.gameDirectory(), while reset and the default check in
        // onSave use context.paths().gameDirectory().
        gameDirectoryField.setText(context.gameDirectory().toString());
        jvmArgumentsField.setText(settings.getExtraJvmArguments());
        keepLauncherOpenCheck.setSelected(settings.isKeepLauncherOpen());
        debugLoggingCheck.setSelected(settings.isDebugLogging());
    }

    @FXML
    private void onBrowseGameDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Dossier d'installation CymeZa");
        // The dialog opens in the typed folder only if it is a valid path to an existing
        // directory; otherwise the chooser uses its own default.
        try {
            Path current = Path.of(gameDirectoryField.getText());
            if (Files.isDirectory(current)) {
                chooser.setInitialDirectory(current.toFile());
            }
        } catch (InvalidPathException e) {
            // Chemin saisi invalide : le sélecteur s'ouvre sur son dossier par défaut.
        }
        File chosen = chooser.showDialog(window());
        // null means the user cancelled, and the field is left as it was; a chosen folder is
        // stored as an absolute, normalized path.
        if (chosen != null) {
            gameDirectoryField.setText(
                chosen.toPath().toAbsolutePath().normalize().toString());
        }
    }

    @FXML
    private void onResetGameDirectory() {
        // Resetting writes the default path text, which onSave then recognises and stores as an
        // empty string.
        gameDirectoryField.setText(context.paths().gameDirectory().toString());
    }

    @FXML
    private void onOpenLogs() {
        Path logs = context.paths().logsDirectory();
        // If the folder cannot be opened, the failure is only logged and the user gets no message.
        if (!FileUtils.openInSystemExplorer(logs)) {
            LOG.warn("Impossible d'ouvrir le dossier des logs : %s", logs);
        }
    }

    @FXML
    private void onOpenGameDirectory() {
        Path gameDirectory;
        try {
            gameDirectory = Path.of(gameDirectoryField.getText());
        } catch (InvalidPathException e) {
            LOG.warn("Impossible d'ouvrir le dossier du jeu : %s", gameDirectoryField.getText());
            return;
        }
        try {
            // The folder is created first so there is something to open; if creation fails it is
            // logged and opening is still tried.
            Files.createDirectories(gameDirectory);
        } catch (IOException e) {
            LOG.warn("Création du dossier de jeu impossible : %s", e.getMessage());
        }
        if (!FileUtils.openInSystemExplorer(gameDirectory)) {
            LOG.warn("Impossible d'ouvrir le dossier du jeu : %s", gameDirectory);
        }
    }

    @FXML
    private void onSave() {
        // Changes are made on the object returned by copy(), not the one from get(), and are
        // handed to save as a whole.
        LauncherSettings settings = context.settingsManager().get().copy();
        // The double slider value is truncated to whole megabytes.
        settings.setRamMb((int) ramSlider.getValue());
        settings.setExtraJvmArguments(jvmArgumentsField.getText());
        settings.setKeepLauncherOpen(keepLauncherOpenCheck.isSelected());
        settings.setDebugLogging(debugLoggingCheck.isSelected());

        String chosen = gameDirectoryField.getText();
        // The comparison is on exact strings, so the default path typed with a trailing separator
        // is saved as a custom directory.
        boolean isDefault = context.paths().gameDirectory().toString().equals(chosen);
        settings.setGameDirectory(isDefault ? "" : chosen);

        context.settingsManager().save(settings);
        close();
    }

    @FXML
    private void onCancel() {
        close();
    }

    private void updateRamLabel(int megabytes) {
        ramValueLabel.setText(formatGb(megabytes));
    }

    private static String formatGb(int megabytes) {
        double gigabytes = megabytes / (double) MB_PER_GB;
        return String.format(Locale.FRANCE, "%.1f Go", gigabytes);
    }

    private Window window() {
        // Falls back to the primary stage when the slider is not yet in a scene, so dialogs always
        // have an owner.
        return ramSlider.getScene() == null ? navigator.primaryStage() : ramSlider.getScene().getWindow();
    }

    private void close() {
        Window window = window();
        // Only a Stage can be closed here; any other window type is left open.
        if (window instanceof Stage stage) {
            stage.close();
        }
    }
}
