/*
 * Checked exception that pairs an AuthErrorCode with the raw message the API may have sent.
 * getMessage always returns the code's generic label, so logs and stack traces never carry the API
 * text. The raw text serves only two purposes: it is shown for the account limit, and it is used
 * to match a validation error to a field.
 */
package fr.cymeza.launcher.auth;

/**
 * Erreur métier ou technique retournée par l'API Auth, convertie pour l'UI.
 *
 * <p>Le détail brut reste dans la {@link #getCause() cause}, jamais dans {@link #userMessage()} :
 * l'UI n'affiche que des messages génériques.</p>
 *
 * <p>Cas particulier {@link AuthErrorCode#ACCOUNT_LIMIT_REACHED} : le message lisible de l'API est
 * relayé tel quel par {@link #userMessage()} s'il est présent et de longueur bornée ; les autres codes
 * gardent leur message générique constant.</p>
 *
 * <p>{@link #concernsField(String)} permet de repérer une erreur de validation portant sur un champ
 * donné sans parser {@link #userMessage()}.</p>
 */
public class AuthApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Longueur maximale du message de l'API relayé à l'UI. */
    private static final int MAX_API_MESSAGE = 200;

    private final AuthErrorCode code;

    /** Message brut envoyé par l'API (null quand l'API n'en a pas envoyé). */
    private final String apiMessage;

    public AuthApiException(AuthErrorCode code) {
        this(code, null, null);
    }

    public AuthApiException(AuthErrorCode code, Throwable cause) {
        this(code, null, cause);
    }

    /**
     * Constructeur depuis la réponse HTTP. {@code apiMessage} n'est affiché que pour
     * {@link AuthErrorCode#ACCOUNT_LIMIT_REACHED} et sert au repérage de champ pour
     * {@link AuthErrorCode#VALIDATION_ERROR}.
     */
    public AuthApiException(AuthErrorCode code, String apiMessage, Throwable cause) {
        // Passing only the generic label to super keeps apiMessage out of getMessage. A null code
        // throws a NullPointerException here.
        super(code.userMessage(), cause);
        this.code = code;
        this.apiMessage = apiMessage;
    }

    public AuthErrorCode code() {
        return code;
    }

    /**
     * Message à afficher dans l'interface : le message de l'API pour la limite de comptes, le libellé
     * générique du code sinon.
     */
    public String userMessage() {
        // For example, "  Limite atteinte " is returned as "Limite atteinte". A blank message, a
        // null message or one longer than 200 characters falls back to the generic label.
        if (code == AuthErrorCode.ACCOUNT_LIMIT_REACHED && apiMessage != null
                && !apiMessage.isBlank() && apiMessage.length() <= MAX_API_MESSAGE) {
            return apiMessage.trim();
        }
        return code.userMessage();
    }

    /**
     * {@code true} si l'erreur est un {@link AuthErrorCode#VALIDATION_ERROR} dont le message désigne ce
     * champ (préfixe {@code "champ:"}).
     */
    public boolean concernsField(String field) {
        // The match is case-sensitive and needs the colon. With field "email", the message "email:
        // format invalide" matches, while "emailConfirm: x" does not.
        return code == AuthErrorCode.VALIDATION_ERROR
                && apiMessage != null
                && apiMessage.startsWith(field + ":");
    }
}
