/*
 * Runs the FXML login screen. It checks the identifier and password, runs authentication on the
 * background executor and, on success, saves the keep-signed-in choice and opens the main screen
 * through the Navigator. initialize resets the labels and locks the keep-signed-in option when the
 * auth service cannot keep a session between launches. It may also schedule an automatic session
 * restore. Login and restore both run as Tasks whose JavaFX-thread handlers clear the busy state
 * and send errors to either the error label or the notice label.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.auth.AuthApiException;
import fr.cymeza.launcher.auth.AuthErrorCode;
import fr.cymeza.launcher.auth.AuthSession;
import fr.cymeza.launcher.settings.LauncherSettings;
import fr.cymeza.launcher.util.Logger;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

/**
 * Écran de connexion : identifiant + mot de passe.
 * La création de compte est sur un écran séparé.
 */
public final class LoginController {

    private static final Logger LOG = Logger.of(LoginController.class);

    private final LauncherContext context;
    private final Navigator navigator;

    /**
     * Injected by FXMLLoader from the matching fx:id; these fields are null until initialize runs.
     */
    @FXML private TextField identifierField;
    @FXML private PasswordField passwordField;
    @FXML private CheckBox keepSignedInCheck;
    @FXML private Button loginButton;
    @FXML private Hyperlink registerLink;
    @FXML private Label errorLabel;
    @FXML private Label noticeLabel;
    @FXML private Label versionLabel;
    @FXML private ProgressIndicator busyIndicator;

    public LoginController(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @FXML
    private void initialize() {
        versionLabel.setText("v" + context.config().getLauncherVersion());
        // Labels and the busy state are reset so the screen always starts empty and usable,
        // whatever the FXML sets.
        showError("");
        showNotice("");
        setBusy(false);

        LauncherSettings settings = context.settingsManager().get();
        keepSignedInCheck.setSelected(settings.isKeepSignedIn());

        // Si la session ne peut pas être conservée entre deux lancements,
        // l'option "rester connecté" est décochée et verrouillée.
        if (!context.authService().keepsSessionBetweenLaunches()) {
            keepSignedInCheck.setSelected(false);
            keepSignedInCheck.setDisable(true);
            showNotice("La connexion ne pourra pas être conservée sur cet ordinateur.");
        }

        // Effacer les erreurs dès que l'utilisateur retape quelque chose.
        identifierField.textProperty().addListener((obs, old, cur) -> showError(""));
        passwordField.textProperty().addListener((obs, old, cur) -> showError(""));

        // Both conditions must hold. runLater defers the restore until after initialize returns,
        // so the controls are fully set up when setBusy runs.
        if (settings.isKeepSignedIn() && context.authService().keepsSessionBetweenLaunches()) {
            // Connexion automatique : tenter de réutiliser la session sauvegardée.
            Platform.runLater(this::tryRestoreSession);
        }
    }

    // -- Actions -------------------------------------------------------------

    @FXML
    private void onLogin() {
        String identifier = identifierField.getText();
        // The field is cleared as soon as its text is copied, before validation, so even a
        // rejected attempt leaves the password field empty.
        char[] password = passwordField.getText().toCharArray();
        passwordField.clear();
        // An identifier of only spaces is rejected here. Any other identifier is trimmed before it
        // reaches the auth service.
        if (identifier == null || identifier.isBlank() || password.length == 0) {
            showError("Merci de renseigner votre identifiant et votre mot de passe.");
            return;
        }
        showError("");
        showNotice("Connexion en cours...");
        setBusy(true);
        run(() -> context.authService().login(identifier.trim(), password),
                session -> openMain(session, keepSignedInCheck.isSelected()));
    }

    @FXML
    private void onShowRegister() {
        navigator.showRegister();
    }

    @FXML
    private void onQuit() {
        navigator.primaryStage().close();
    }

    // -- Logique -------------------------------------------------------------

    /** Tente de rouvrir la session sauvegardée. */
    private void tryRestoreSession() {
        // An empty Optional means there is no usable saved session: the busy state and notice are
        // cleared and the login form stays in place.
        setBusy(true);
        showNotice("Reconnexion...");
        Task<Optional<AuthSession>> task = new Task<>() {
            @Override
            protected Optional<AuthSession> call() throws Exception {
                return context.authService().restoreSession();
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            showNotice("");
            task.getValue().ifPresent(session -> openMain(session, true));
        });
        task.setOnFailed(event -> {
            setBusy(false);
            showNotice("");
            Throwable error = task.getException();
            if (error instanceof AuthApiException api) {
                // Transient API errors show as a notice only; other API errors go to the error
                // label. A failure that is not an AuthApiException is logged and shown as the
                // UNKNOWN code's message.
                if (api.code().isTransient()) {
                    // Erreur passagère : simple information, pas d'erreur affichée.
                    showNotice(api.userMessage());
                } else {
                    showError(api.userMessage());
                }
            } else {
                LOG.error("Restauration de session impossible", error);
                showError(AuthErrorCode.UNKNOWN.userMessage());
            }
        });
        context.backgroundExecutor().execute(task);
    }

    /** Lance un appel d'authentification hors du thread JavaFX. */
    private void run(AuthCall call, Consumer<AuthSession> onSuccess) {
        // Shared by every authentication action: success clears the busy state and hands the
        // session to onSuccess on the JavaFX thread.
        Task<AuthSession> task = new Task<>() {
            @Override
            protected AuthSession call() throws Exception {
                return call.execute();
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            showNotice("");
            onSuccess.accept(task.getValue());
        });
        task.setOnFailed(event -> {
            setBusy(false);
            showNotice("");
            Throwable error = task.getException();
            if (error instanceof AuthApiException api) {
                // Refusals log only the error code. Unexpected failures below are logged with the
                // full exception.
                LOG.warn("Connexion refusée (%s)", api.code());
                showError(api.userMessage());
            } else {
                // Erreur inattendue : détail dans le log, message générique à l'utilisateur.
                LOG.error("Échec de l'authentification", error);
                showError(AuthErrorCode.UNKNOWN.userMessage());
            }
        });
        context.backgroundExecutor().execute(task);
    }

    /**
     * Runs after login and after a restore, which always passes true. The choice is saved to the
     * settings every time.
     */
    private void openMain(AuthSession session, boolean keepSignedIn) {
        LauncherSettings settings = context.settingsManager().get();
        settings.setKeepSignedIn(keepSignedIn);
        context.settingsManager().save(settings);

        if (!keepSignedIn) {
            // Sans "rester connecté" : ne pas persister le token.
            context.tokenStore().clear();
        }
        LOG.info("Session ouverte pour « %s »", session.user().username());
        navigator.showMain();
    }

    private void setBusy(boolean busy) {
        loginButton.setDisable(busy);
        identifierField.setDisable(busy);
        passwordField.setDisable(busy);
        registerLink.setDisable(busy);
        busyIndicator.setVisible(busy);
        // Managed follows visibility, so the hidden indicator takes no layout space.
        busyIndicator.setManaged(busy);
    }

    private void showError(String message) {
        toggle(errorLabel, message);
    }

    private void showNotice(String message) {
        toggle(noticeLabel, message);
    }

    /**
     * A null or blank message hides the label and removes it from layout; showError("") and
     * showNotice("") rely on this to clear a label.
     */
    private static void toggle(Label label, String message) {
        boolean visible = message != null && !message.isBlank();
        label.setText(visible ? message : "");
        label.setVisible(visible);
        label.setManaged(visible);
    }

    /** Action d'authentification pouvant lever une erreur contrôlée. */
    @FunctionalInterface
    interface AuthCall {
        /**
         * Lets a lambda throw the checked AuthApiException, which the failure handler then tells
         * apart from other errors.
         */
        AuthSession execute() throws AuthApiException;
    }
}
