/*
 * Closed set of user-facing skin failures, each bound to a fixed French message. SkinApiClient and
 * SkinService map API codes, HTTP statuses and authentication errors onto these constants, and
 * SkinApiException carries the chosen one. No failure path ever builds a message from server text.
 */
package fr.cymeza.launcher.skin;

/**
 * Erreurs utilisateur de la fonctionnalité skins, toutes identifiées.
 * Les codes métier de l'API ({@code SKIN_INVALID}, {@code SKIN_TOO_LARGE}, …) se traduisent
 * directement ici, jamais à partir du texte du message serveur.
 */
public enum SkinError {

    /** Skin refusé : pas un PNG 64×64 valide. */
    INVALID_SKIN("Le skin doit être une image PNG de 64×64 pixels."),

    /** Fichier au-delà de la limite de taille. */
    TOO_LARGE("Fichier trop volumineux (24 Ko maximum)."),

    /** Modèle hors {@code CLASSIC}/{@code SLIM}. */
    INVALID_MODEL("Modèle de skin invalide : choisissez Classique ou Fin."),

    /** Limite d'envois du serveur atteinte. */
    RATE_LIMITED("Trop d'envois de skin. Réessayez dans quelques minutes."),

    /** Jeton refusé ou expiré ({@code UNAUTHORIZED}, {@code TOKEN_INVALID}, {@code TOKEN_EXPIRED}). */
    SESSION_EXPIRED("Session expirée, merci de vous reconnecter."),

    /** {@code ACCOUNT_BANNED} : compte suspendu. */
    ACCOUNT_BANNED("Ce compte CymeZa est suspendu."),

    /** {@code ACCOUNT_DISABLED} : compte désactivé. */
    ACCOUNT_DISABLED("Ce compte CymeZa est désactivé."),

    /** Serveur sans gestion des skins (404/405 sur l'action du compte). */
    NOT_SUPPORTED("La gestion des skins n'est pas encore disponible sur le serveur CymeZa."),

    /** Réseau, timeout, réponse illisible ou inattendue. */
    UNAVAILABLE("Service de skins indisponible. Vérifiez votre connexion puis réessayez.");

    /**
     * Fixed text per constant, used as the SkinApiException message; TOO_LARGE quotes the same 24
     * KiB limit as SkinPngValidator.
     */
    private final String userMessage;

    SkinError(String userMessage) {
        this.userMessage = userMessage;
    }

    /** Message neutre, exploitable tel quel par l'interface. */
    public String userMessage() {
        return userMessage;
    }
}
