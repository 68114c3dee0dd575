/*
 * Runs the account-creation screen. onRegister checks the form on the JavaFX thread, then sends
 * the username, email and password to the auth service through the context's background executor.
 * The Task callbacks then either open the main view or show the error. While a request is running,
 * setBusy disables every input. showError and showExistingAccountOffer switch both visibility and
 * layout management, so hidden nodes take no space. Typing in any field clears the error shown.
 */
package fr.cymeza.launcher.ui;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.auth.AuthApiException;
import fr.cymeza.launcher.auth.AuthErrorCode;
import fr.cymeza.launcher.auth.AuthSession;
import fr.cymeza.launcher.settings.LauncherSettings;
import fr.cymeza.launcher.util.Logger;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

/** Contrôleur de l'écran de création de compte. */
public final class RegisterController {

    private static final Logger LOG = Logger.of(RegisterController.class);

    /**
     * The context supplies the auth service, settings manager and background executor used below,
     * and the navigator switches to the login or main screen.
     */
    private final LauncherContext context;
    private final Navigator navigator;

    @FXML private TextField usernameField;
    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private PasswordField confirmField;
    @FXML private Button registerButton;
    @FXML private Hyperlink backLink;
    @FXML private Hyperlink existingAccountLink;
    @FXML private Label errorLabel;
    @FXML private ProgressIndicator busyIndicator;

    public RegisterController(LauncherContext context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @FXML
    private void initialize() {
        showError("");
        showExistingAccountOffer(false);
        setBusy(false);

        // Any edit hides a stale error, so a message never stays on screen after the user starts
        // correcting the form.
        usernameField.textProperty().addListener((obs, oldValue, newValue) -> showError(""));
        emailField.textProperty().addListener((obs, oldValue, newValue) -> showError(""));
        passwordField.textProperty().addListener((obs, oldValue, newValue) -> showError(""));
        confirmField.textProperty().addListener((obs, oldValue, newValue) -> showError(""));
    }

    @FXML
    private void onRegister() {
        // Username and email go through text(), so "  bob " is sent as "bob"; the passwords are
        // taken raw, so their spaces count.
        String username = text(usernameField);
        String email = text(emailField);
        String password = passwordField.getText();
        String confirmation = confirmField.getText();

        // Username and email are tested with isBlank, but the password only with isEmpty, so a
        // password made only of spaces gets past this check.
        if (username.isBlank() || email.isBlank() || password.isEmpty()) {
            showError("Merci de remplir tous les champs.");
            return;
        }
        // The confirmation must match exactly, including case and spaces.
        if (!password.equals(confirmation)) {
            showError("Les deux mots de passe ne correspondent pas.");
            return;
        }

        // The password is copied before both fields are cleared, so the user must type it again
        // after any failure, validation aside.
        char[] secret = password.toCharArray();
        passwordField.clear();
        confirmField.clear();

        showError("");
        showExistingAccountOffer(false);
        setBusy(true);

        // call() runs on an executor thread and uses only the captured locals, not any JavaFX
        // node.
        Task<AuthSession> task = new Task<>() {
            @Override
            protected AuthSession call() throws Exception {
                return context.authService().register(username, email, secret);
            }
        };

        // Success and failure handlers run on the JavaFX thread, so they can touch controls; busy
        // is released first so the form is usable again when the next screen or error appears.
        task.setOnSucceeded(event -> {
            setBusy(false);
            AuthSession session = task.getValue();
            LOG.info("Compte créé et session ouverte pour « %s »", session.user().username());
            LauncherSettings settings = context.settingsManager().get();
            context.settingsManager().save(settings);
            navigator.showMain();
        });

        task.setOnFailed(event -> {
            setBusy(false);
            Throwable error = task.getException();
            if (error instanceof AuthApiException api) {
                LOG.warn("Création de compte refusée (%s)", api.code());
                showError(api.userMessage());
                // The existing-account link is shown only for ACCOUNT_LIMIT_REACHED, and any other
                // error code hides it again.
                showExistingAccountOffer(api.code() == AuthErrorCode.ACCOUNT_LIMIT_REACHED);
            } else {
                // Errors that are not AuthApiException are logged with their stack trace, and the
                // user sees only the generic UNKNOWN message.
                LOG.error("Création de compte impossible", error);
                showError(AuthErrorCode.UNKNOWN.userMessage());
            }
        });

        // Both handlers are attached before the task is submitted, so its completion cannot be
        // missed.
        context.backgroundExecutor().execute(task);
    }

    @FXML
    private void onBack() {
        navigator.showLogin();
    }

    /**
     * Leads to the same login screen as onBack; only the wording and the moment it is shown
     * differ.
     */
    @FXML
    private void onExistingAccount() {
        navigator.showLogin();
    }

    private void showExistingAccountOffer(boolean visible) {
        existingAccountLink.setVisible(visible);
        // setManaged(false) also removes the link from layout, so it leaves no gap when hidden.
        existingAccountLink.setManaged(visible);
    }

    private static String text(TextField field) {
        String value = field.getText();
        // A null text is treated as an empty string, so callers can call isBlank without a null
        // check.
        return value == null ? "" : value.trim();
    }

    private void setBusy(boolean busy) {
        registerButton.setDisable(busy);
        usernameField.setDisable(busy);
        emailField.setDisable(busy);
        passwordField.setDisable(busy);
        confirmField.setDisable(busy);
        backLink.setDisable(busy);
        // The navigation links are disabled too, so the user cannot leave the screen while a
        // registration request is running.
        existingAccountLink.setDisable(busy);
        busyIndicator.setVisible(busy);
        busyIndicator.setManaged(busy);
    }

    private void showError(String message) {
        // A null or whitespace-only message hides the label and empties its text, which is how
        // callers clear an error with "".
        boolean visible = message != null && !message.isBlank();
        errorLabel.setText(visible ? message : "");
        errorLabel.setVisible(visible);
        errorLabel.setManaged(visible);
    }
}
