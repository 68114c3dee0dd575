/*
 * Checked failure of a game launch (install, version resolution, arguments, process start). Its
 * message is French and shown to the player as it is.
 */
package fr.cymeza.launcher.minecraft;

/** Échec du lancement du jeu ; le message est destiné au joueur. */
public class LaunchException extends Exception {

    private static final long serialVersionUID = 1L;

    public LaunchException(String message) {
        super(message);
    }

    public LaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
