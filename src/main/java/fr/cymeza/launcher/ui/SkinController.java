/*
 * Runs the "Mon skin" dialog. It fetches the signed-in user's current skin, lets the user pick a
 * local PNG, and previews both skins from the front for a model. It can then upload the skin,
 * change its model or delete it. Every remote call goes through run, which sets busy, runs a Task
 * on the skin service's executor and calls back on the JavaFX thread. updateControls builds every
 * control state from busy, sign-in, current and the selection. selectedPng and selectedPixels are
 * always set or cleared together, and refreshPreviews renders again from them and from current
 * whenever either or the model changes.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.skin.SkinApiException;
import fr.cymeza.launcher.skin.SkinError;
import fr.cymeza.launcher.skin.SkinModel;
import fr.cymeza.launcher.skin.SkinPngValidator;
import fr.cymeza.launcher.skin.SkinPreview;
import fr.cymeza.launcher.skin.SkinService;
import fr.cymeza.launcher.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Contrôleur de la modale « Mon skin ».
 *
 * <p>Le nouveau skin est prévisualisé avant envoi ; l'UI est gelée pendant les appels
 * en arrière-plan (source unique de l'état occupé : setBusy).</p>
 */
public final class SkinController {

    private static final Logger LOG = Logger.of(SkinController.class);

    /**
     * Each skin pixel becomes an 8×8 block, so the 16×32 front view gives a 128×256 preview.
     */
    private static final int PREVIEW_SCALE = 8;
    private static final String IN_GAME_NOTE =
        "Visible en jeu à votre prochaine connexion, ou sous 5 minutes pour les autres joueurs.";

    private final LauncherContext context;
    private final Navigator navigator;
    /**
     * Created in code rather than FXML; initialize attaches both radios and stores a SkinModel as
     * each one's userData, which selectedModel reads back.
     */
    private final ToggleGroup modelGroup = new ToggleGroup();

    @FXML private ImageView currentPreview;
    @FXML private ProgressIndicator currentLoading;
    @FXML private Label currentInfoLabel;
    @FXML private ImageView newPreview;
    @FXML private Node currentEmpty;
    @FXML private Node newEmpty;
    @FXML private Button chooseButton;
    @FXML private Label fileLabel;
    @FXML private RadioButton classicRadio;
    @FXML private RadioButton slimRadio;
    @FXML private Label statusLabel;
    @FXML private Button deleteButton;
    @FXML private ProgressIndicator busyIndicator;
    @FXML private Button uploadButton;

    /**
     * null means either no custom skin or a skin not yet loaded; currentKnown tells these apart
     * and becomes true only once a load or a later upload or delete succeeds.
     */
    private SkinService.CurrentSkin current;
    /**
     * The raw bytes are what gets uploaded; the decoded ARGB pixels are kept only for the new
     * preview.
     */
    private byte[] selectedPng;
    private int[] selectedPixels;
    private boolean busy;
    private boolean currentKnown;

    public SkinController(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @FXML
    private void initialize() {
        classicRadio.setText(SkinModel.CLASSIC.label());
        classicRadio.setUserData(SkinModel.CLASSIC);
        classicRadio.setToggleGroup(modelGroup);
        slimRadio.setText(SkinModel.SLIM.label());
        slimRadio.setUserData(SkinModel.SLIM);
        slimRadio.setToggleGroup(modelGroup);
        classicRadio.setSelected(true);
        // A model change redraws the previews and may switch the upload button between sending and
        // model-change mode.
        modelGroup.selectedToggleProperty().addListener((obs, old, selected) -> {
            refreshPreviews(); // re-projection sur le modèle choisi
            updateControls();
        });

        currentPreview.setSmooth(false); // pixel art net : nearest-neighbour
        newPreview.setSmooth(false);
        // The empty placeholder shows only when there is no image and no load in progress, so it
        // does not flash during the first fetch.
        currentEmpty.visibleProperty().bind(currentPreview.imageProperty().isNull()
            .and(currentLoading.visibleProperty().not()));
        newEmpty.visibleProperty().bind(newPreview.imageProperty().isNull());

        // When signed out nothing is fetched, and updateControls disables every action because
        // signedIn is false.
        if (context.currentUser().isEmpty()) {
            currentInfoLabel.setText("Connectez-vous pour gérer votre skin.");
            updateControls();
        } else {
            loadCurrent();
        }
    }

    private void loadCurrent() {
        currentLoading.setVisible(true);
        currentInfoLabel.setText("Chargement...");
        // An empty Optional becomes null, which showCurrent treats as the default skin; a failed
        // fetch leaves current null and currentKnown false.
        run(() -> context.skinService().current(), skin -> {
            currentLoading.setVisible(false);
            showCurrent(skin.orElse(null));
        }, () -> {
            currentLoading.setVisible(false);
            currentInfoLabel.setText("Skin actuel indisponible.");
        });
    }

    private void showCurrent(SkinService.CurrentSkin skin) {
        current = skin;
        currentKnown = true;
        if (skin == null) {
            currentInfoLabel.setText("Aucun skin personnalisé : skin Minecraft par défaut.");
        } else {
            currentInfoLabel.setText("Modèle : " + skin.metadata().model().label());
            // The radio follows the saved model only when no file is picked, so it never overrides
            // the model chosen for a pending upload.
            if (selectedPng == null) {
                select(skin.metadata().model());
            }
        }
        refreshPreviews();
        updateControls();
    }

    @FXML
    private void onChooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choisir un skin PNG 64×64");
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Image PNG", "*.png", "*.PNG"));
        // Starts in the user's Downloads folder when it exists; otherwise the chooser uses its own
        // default.
        Path downloads = Path.of(System.getProperty("user.home"), "Downloads");
        if (Files.isDirectory(downloads)) {
            chooser.setInitialDirectory(downloads.toFile());
        }
        File chosen = chooser.showOpenDialog(window());
        if (chosen == null) {
            return; // annulation : aucun changement d'état
        }
        // Cleared before validation, so a rejected file also drops the earlier selection instead
        // of leaving it ready to upload.
        clearSelection(); // un nouveau fichier remplace entièrement le précédent
        try {
            byte[] png = SkinPngValidator.readAndValidate(chosen.toPath());
            // decode also requires a 64×64 image, and its failure is turned into the validator's
            // exception so both errors take the same catch path.
            int[] pixels = decode(png).orElseThrow(() ->
                new SkinPngValidator.InvalidSkinFileException("Image PNG illisible."));
            selectedPng = png;
            selectedPixels = pixels;
            // The size is shown in kilobytes with a decimal comma, so a 12800-byte file reads
            // "12,5 Ko".
            fileLabel.setText(chosen.getName() + " · "
                + String.format(Locale.FRANCE, "%.1f Ko", png.length / 1024.0));
            showStatus("Fichier valide. Choisissez le modèle puis cliquez sur ENVOYER.",
                StatusKind.INFO);
        } catch (SkinPngValidator.InvalidSkinFileException e) {
            fileLabel.setText(chosen.getName());
            showStatus(e.getMessage(), StatusKind.ERROR);
        }
        refreshPreviews();
        updateControls();
    }

    @FXML
    private void onUpload() {
        final SkinModel model = selectedModel();
        // With no new file, the current PNG is sent again with the chosen model, which is the
        // model-change case; with neither, nothing is sent.
        final byte[] png = selectedPng != null ? selectedPng
                         : (current != null ? current.png() : null);
        if (png == null) {
            return;
        }
        showStatus("Envoi en cours...", StatusKind.INFO);
        run(() -> context.skinService().upload(png, model),
            metadata -> {
                clearSelection();
                // The uploaded bytes and the returned metadata become the new current without
                // fetching again.
                showCurrent(new SkinService.CurrentSkin(metadata, png));
                showStatus("Skin enregistré. " + IN_GAME_NOTE, StatusKind.SUCCESS);
            }, null);
    }

    @FXML
    private void onDelete() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Supprimer votre skin ? Vous retrouverez le skin Minecraft par défaut.",
            ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("CymeZa — Mon skin");
        confirm.setHeaderText(null);
        Dialogs.prepare(confirm, window() instanceof Stage s ? s : null);
        // Any answer but OK, including closing the dialog, cancels the deletion.
        if (confirm.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        showStatus("Suppression en cours...", StatusKind.INFO);
        // delete returns nothing, so Boolean.TRUE stands in as the result so it fits Callable.
        run(() -> {
            context.skinService().delete();
            return Boolean.TRUE;
        }, done -> {
            showCurrent(null);
            showStatus("Skin supprimé. " + IN_GAME_NOTE, StatusKind.SUCCESS);
        }, null);
    }

    @FXML
    private void onClose() {
        if (window() instanceof Stage stage) {
            stage.close();
        }
    }

    /** Exécute un appel en arrière-plan, gel de l'UI géré automatiquement. */
    private <T> void run(Callable<T> action, Consumer<T> onSuccess, Runnable onFailure) {
        // Busy is set before submitting, and both handlers clear it before their callbacks, so
        // those callbacks' updateControls see the dialog as idle.
        setBusy(true);
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return action.call();
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            onSuccess.accept(task.getValue());
        });
        task.setOnFailed(event -> {
            setBusy(false);
            if (onFailure != null) {
                // The caller's own failure step runs first, then handleFailure writes the status
                // message.
                onFailure.run();
            }
            handleFailure(task.getException());
        });
        context.skinService().executor().execute(task);
    }

    private void handleFailure(Throwable failure) {
        if (failure instanceof SkinApiException skinError) {
            showStatus(skinError.getMessage(), StatusKind.ERROR);
            // An expired session clears the local session, closes this dialog and returns to the
            // login screen.
            if (skinError.error() == SkinError.SESSION_EXPIRED) {
                context.authService().forgetLocally();
                onClose();
                navigator.showLogin();
            }
        } else {
            // Errors other than SkinApiException are logged with their stack trace, and the user
            // is pointed to the logs.
            LOG.error("Mon skin : erreur inattendue", failure);
            showStatus("Erreur inattendue, consultez les logs du launcher.", StatusKind.ERROR);
        }
    }

    /** Re-rend les deux prévisualisations selon le modèle choisi. */
    private void refreshPreviews() {
        SkinModel model = selectedModel();
        // The new preview follows the selected radio, while the current preview always uses the
        // model saved in its metadata; the current PNG is decoded again on every call.
        newPreview.setImage(selectedPixels == null ? null : render(selectedPixels, model));
        if (current == null) {
            currentPreview.setImage(null);
            return;
        }
        decode(current.png()).ifPresentOrElse(
            pixels -> currentPreview.setImage(render(pixels, current.metadata().model())),
            () -> currentPreview.setImage(null));
    }

    private void updateControls() {
        boolean signedIn = context.currentUser().isPresent();
        // For example, with current SLIM, no file picked and CLASSIC selected, the button reads
        // "CHANGER LE MODÈLE" and is enabled; with the same model and no file it reads "ENVOYER"
        // and is disabled.
        boolean modelChangeOnly = selectedPng == null && current != null
            && current.metadata().model() != selectedModel();
        uploadButton.setText(modelChangeOnly ? "CHANGER LE MODÈLE" : "ENVOYER");
        uploadButton.setDisable(busy || !signedIn
            || (selectedPng == null && !modelChangeOnly));
        // Delete is only possible when a custom skin is known to exist.
        deleteButton.setDisable(busy || !signedIn || current == null);
        chooseButton.setDisable(busy || !signedIn);
        classicRadio.setDisable(busy || !signedIn);
        slimRadio.setDisable(busy || !signedIn);
        // Until the first load succeeds, currentLoading already shows progress, so the shared
        // indicator stays hidden.
        busyIndicator.setVisible(busy && currentKnown); // le chargement initial a son propre indicateur
    }

    private void setBusy(boolean value) {
        // Every busy change goes through here so the controls are always rebuilt from the new
        // value.
        busy = value;
        updateControls();
    }

    private void clearSelection() {
        selectedPng = null;
        selectedPixels = null;
        // The placeholder label text is restored whenever the selection is dropped.
        fileLabel.setText("PNG 64×64, 24 Ko maximum");
    }

    private SkinModel selectedModel() {
        // Falls back to CLASSIC when no toggle is selected or its userData is not a SkinModel.
        return modelGroup.getSelectedToggle() != null
            && modelGroup.getSelectedToggle().getUserData() instanceof SkinModel model
            ? model : SkinModel.CLASSIC;
    }

    private void select(SkinModel model) {
        (model == SkinModel.SLIM ? slimRadio : classicRadio).setSelected(true);
    }

    private void showStatus(String message, StatusKind kind) {
        statusLabel.setText(message);
        // All three style classes are removed before one is added, so the label never carries two
        // status styles.
        statusLabel.getStyleClass().removeAll("muted-label", "status-ok", "error-label");
        statusLabel.getStyleClass().add(switch (kind) {
            case INFO -> "muted-label";
            case SUCCESS -> "status-ok";
            case ERROR -> "error-label";
        });
    }

    /** Décode un PNG 64×64 en pixels ARGB ; Optional vide si illisible. */
    private static Optional<int[]> decode(byte[] png) {
        // An Image built from a stream loads synchronously, so isError and the size can be checked
        // right away.
        Image image = new Image(new ByteArrayInputStream(png));
        if (image.isError() || image.getWidth() != SkinPngValidator.SIZE || image.getHeight() != SkinPngValidator.SIZE
                || image.getPixelReader() == null) {
            return Optional.empty();
        }
        int[] pixels = new int[SkinPngValidator.SIZE * SkinPngValidator.SIZE];
        // Reads all 64×64 pixels as ARGB ints in row order, with 64 ints per row.
        image.getPixelReader().getPixels(0, 0, SkinPngValidator.SIZE, SkinPngValidator.SIZE,
            PixelFormat.getIntArgbInstance(), pixels, 0, SkinPngValidator.SIZE);
        return Optional.of(pixels);
    }

    private static Image render(int[] skin, SkinModel model) {
        // The buffer from SkinPreview.renderFront must hold width × height ints laid out in rows
        // of width, since setPixels reads it that way.
        int width = SkinPreview.WIDTH * PREVIEW_SCALE;
        int height = SkinPreview.HEIGHT * PREVIEW_SCALE;
        WritableImage image = new WritableImage(width, height);
        image.getPixelWriter().setPixels(0, 0, width, height,
            PixelFormat.getIntArgbInstance(),
            SkinPreview.renderFront(skin, model, PREVIEW_SCALE), 0, width);
        return image;
    }

    private Window window() {
        // Falls back to the primary stage when the label is not yet in a scene, so dialogs always
        // have an owner.
        return statusLabel.getScene() == null
            ? navigator.primaryStage() : statusLabel.getScene().getWindow();
    }

    /**
     * Each kind maps to one style class in showStatus.
     */
    private enum StatusKind { INFO, SUCCESS, ERROR }
}
