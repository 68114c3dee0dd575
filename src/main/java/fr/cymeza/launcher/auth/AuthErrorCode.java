/*
 * Turns the error code strings of the auth API into fixed French messages for the UI and groups
 * them into categories. These categories are re-authentication, a blocked account and a transient
 * failure that is worth retrying. Several codes share one label, so the UI cannot tell them apart;
 * callers must compare the enum value instead. parse never throws: it maps anything it does not
 * recognise to UNKNOWN.
 */
package fr.cymeza.launcher.auth;

import java.util.Locale;

/**
 * Codes d'erreur métier de l'API Auth.
 *
 * <p>L'UI n'affiche jamais le code brut de l'API (ni son message détaillé) : on le traduit en message
 * utilisateur générique ({@link #userMessage()}), pour ne rien divulguer du fonctionnement interne.</p>
 */
public enum AuthErrorCode {
    VALIDATION_ERROR("Les informations saisies ne sont pas valides."),
    // Même libellé que VALIDATION_ERROR.
    MALFORMED_REQUEST("Les informations saisies ne sont pas valides."),
    INVALID_CREDENTIALS("Identifiant ou mot de passe incorrect."),
    USERNAME_ALREADY_USED("Ce pseudo est déjà utilisé."),
    EMAIL_ALREADY_USED("Cette adresse e-mail est déjà utilisée."),
    ACCOUNT_BANNED("Ce compte CymeZa est suspendu."),
    ACCOUNT_DISABLED("Ce compte CymeZa est désactivé."),
    TOKEN_INVALID("Session expirée, merci de vous reconnecter."),
    TOKEN_EXPIRED("Session expirée, merci de vous reconnecter."),
    GAME_SESSION_INVALID("Impossible de démarrer la partie, merci de réessayer."),
    GAME_SESSION_EXPIRED("Impossible de démarrer la partie, merci de réessayer."),
    GAME_SESSION_ALREADY_USED("Impossible de démarrer la partie, merci de réessayer."),
    GAME_SESSION_LAUNCH_KEY_REQUIRED("Impossible de démarrer la partie, mettez le launcher à jour."),
    GAME_SESSION_PROOF_MALFORMED("Impossible de rejoindre le serveur, merci de réessayer."),
    GAME_SESSION_PROOF_INVALID("Impossible de rejoindre le serveur, merci de réessayer."),
    GAME_SESSION_AUDIENCE_MISMATCH("Impossible de rejoindre le serveur, merci de réessayer."),
    GAME_SESSION_NONCE_INVALID("Impossible de rejoindre le serveur, merci de réessayer."),
    GAME_SESSION_BURNED("Impossible de rejoindre le serveur, merci de réessayer."),
    // Libellé générique ; le message de l'API peut être relayé via AuthApiException.userMessage().
    ACCOUNT_LIMIT_REACHED("Vous avez atteint la limite de 2 comptes CymeZa."),
    INSTALLATION_ID_REQUIRED("Cette version du launcher ne permet plus de créer un compte : mettez le launcher à jour."),
    INSTALLATION_ID_RENEWED("L'identifiant de cette installation a été réparé. Merci de réessayer."),
    UNAUTHORIZED("Session expirée, merci de vous reconnecter."),
    FORBIDDEN("Accès refusé."),
    NOT_FOUND("Service CymeZa indisponible."),
    METHOD_NOT_ALLOWED("Service CymeZa indisponible."),
    UNSUPPORTED_MEDIA_TYPE("Service CymeZa indisponible."),
    RATE_LIMIT_EXCEEDED("Trop de tentatives. Merci de patienter avant de réessayer."),
    INTERNAL_ERROR("Service CymeZa indisponible."),
    NETWORK_ERROR("Service CymeZa indisponible. Vérifiez votre connexion."),
    UNKNOWN("Service CymeZa indisponible.");

    private final String userMessage;

    AuthErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    /** Message court, générique et sans détail interne, destiné à l'UI. */
    public String userMessage() {
        return userMessage;
    }

    /** Vrai pour les codes qui imposent une ré-authentification (jeton invalide ou non autorisé). */
    public boolean requiresReauthentication() {
        // Only these two return true. TOKEN_EXPIRED, although it has the same label, returns
        // false.
        return this == TOKEN_INVALID || this == UNAUTHORIZED;
    }

    /** Vrai quand le compte CymeZa est banni ou désactivé (action non réessayable). */
    public boolean blocksAccount() {
        // Only the banned and disabled codes qualify; no other code blocks the account.
        return this == ACCOUNT_BANNED || this == ACCOUNT_DISABLED;
    }

    /** Vrai pour les échecs transitoires qui justifient de réessayer (réseau, surcharge, serveur). */
    public boolean isTransient() {
        // These three categories do not overlap: no code is at once transient, blocking and a
        // re-authentication case.
        return this == NETWORK_ERROR || this == INTERNAL_ERROR || this == RATE_LIMIT_EXCEEDED;
    }

    /**
     * Convertit le champ {@code code} d'une réponse d'erreur API en code connu.
     *
     * @param code valeur brute du champ code (peut être null)
     * @return le code correspondant, {@link #UNKNOWN} s'il n'est pas reconnu
     */
    public static AuthErrorCode parse(String code) {
        if (code == null || code.isBlank()) {
            // A null or blank input never reaches the lookup loop.
            return UNKNOWN;
        }
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotted i. For
        // example, " token_expired " becomes TOKEN_EXPIRED.
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        // A linear scan is used instead of valueOf, which would throw IllegalArgumentException on
        // an unknown name.
        for (AuthErrorCode value : values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        // A code the enum does not declare, such as a newly added server code, ends up here.
        return UNKNOWN;
    }
}
