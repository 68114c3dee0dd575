/*
 * Checked failure of a game file update or download. describe turns any cause into the short,
 * sanitized text that messages and logs append.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.Throwables;

/** Échec de la mise à jour ou du téléchargement des fichiers du jeu. */
public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Courte description de la cause (type et message assaini), pour les messages et les logs. */
    public static String describe(Throwable throwable) {
        if (throwable == null) {
            return "cause inconnue";
        }
        String message = Throwables.sanitize(throwable.getMessage());
        return message.isEmpty() ? throwable.getClass().getSimpleName() : message;
    }
}
