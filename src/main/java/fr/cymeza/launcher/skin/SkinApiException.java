/*
 * Checked exception that carries one SkinError; its message is always that error's user text, so
 * callers can show getMessage or branch on error().
 */
package fr.cymeza.launcher.skin;

import java.util.Objects;

/**
 * Échec des skins CymeZa, porteur d'une erreur identifiée.
 * Le message utilisateur exploitable est celui de l'erreur identifiée ; le corps de réponse brut
 * n'est ni exposé à l'utilisateur ni journalisé.
 */
public class SkinApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final SkinError error;

    public SkinApiException(SkinError error) {
        this(error, null);
    }

    public SkinApiException(SkinError error, Throwable cause) {
        // requireNonNull runs inside the super call, so a null error fails before its message is
        // read.
        super(Objects.requireNonNull(error, "error").userMessage(), cause);
        this.error = error;
    }

    public SkinError error() {
        return error;
    }
}
