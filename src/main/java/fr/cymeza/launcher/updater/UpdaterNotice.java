/*
 * Maps each update Result to the dialog text that main shows, or to nothing for the silent
 * outcomes. main then appends the log file path through withLog before display. The error flag is
 * true only for REBOOT_INITIATED_BY_INSTALLER and INSTALLATION_FAILED; the other notices are
 * informational.
 */
package fr.cymeza.launcher.updater;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The message shown to the users at the end of an update attempt. This phase runs
 * after the launcher exited, so the updater is the only process able to reach them.
 *
 * <p>One dialog per outcome that needs the users to act, phrased for non-technical
 * players. Success is silent, and so is UAC refusal.
 */
record UpdaterNotice(String title, String message, boolean error) {

    /**
     * Shared by every notice, so all dialogs carry the same title.
     */
    static final String TITLE = "CymeZa — Mise à jour";

    /** The right message for an outcome — empty when nothing must be said. */
    static Optional<UpdaterNotice> forResult(UpdaterMain.Result result) {
        // The switch expression is exhaustive over Result, so a new Result value fails compilation
        // until it gets a case here. null marks silence, and Optional.ofNullable turns it into an
        // empty result.
        return Optional.ofNullable(switch (result) {
            // Both produce no dialog, though main still exits with 1 for UAC_DECLINED.
            case SUCCESS, UAC_DECLINED -> null;

            case INSTALLED_RESTART_PENDING -> new UpdaterNotice(
                    TITLE,
                    """
                            La mise à jour est installée, mais Windows n'a pas pu remplacer certains fichiers encore utilisés.

                            Votre PC n'a pas été redémarré et ne le sera pas automatiquement.

                            Quand vous le souhaitez, enregistrez votre travail et redémarrez Windows, puis relancez CymeZa.""",
                    false);

            // Shown both for the check before elevation and for an installer refusal while
            // programs still run from the installation.
            case INSTALLATION_IN_USE -> new UpdaterNotice(
                    TITLE,
                    """
                            La mise à jour n'a pas été installée : Minecraft ou CymeZa est encore ouvert.

                            Rien n'a été modifié, votre version actuelle est intacte.

                            Fermez Minecraft (et toute autre fenêtre CymeZa), puis relancez CymeZa : la mise à jour vous sera proposée à nouveau.""",
                    false);

            // Flagged as an error even though the installer ran, matching apply's choice to keep
            // the package and not relaunch.
            case REBOOT_INITIATED_BY_INSTALLER -> new UpdaterNotice(
                    TITLE,
                    """
                            Erreur critique : l'installateur a demandé un redémarrage de Windows (code 1641).

                            La mise à jour n'est pas considérée comme installée.

                            Enregistrez votre travail. Après le redémarrage, relancez CymeZa ; si le problème persiste, contactez le staff CymeZa avec le journal de mise à jour.""",
                    true);

            case INSTALLATION_FAILED -> new UpdaterNotice(
                    TITLE,
                    """
                            La mise à jour n'a pas pu être installée.

                            Relancez CymeZa pour réessayer. Si l'échec se répète, contactez le staff CymeZa avec le journal de mise à jour.""",
                    true);

            case LAUNCHER_STILL_RUNNING -> new UpdaterNotice(
                    TITLE,
                    """
                            La mise à jour a été annulée : le launcher CymeZa ne s'est pas fermé à temps.

                            Rien n'a été modifié. Relancez CymeZa pour réessayer.""",
                    false);
        });
    }

    /** The same notice with the log path appended to the message. */
    UpdaterNotice withLog(Path logFile) {
        // Returns a new record and leaves this one unchanged; a blank line separates the path from
        // the text.
        return new UpdaterNotice(title, message + "\n\nJournal : " + logFile, error);
    }
}
