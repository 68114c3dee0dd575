/*
 * Outcome of an elevated run: either completed with the installer's exit code, or declined, which
 * carries -1. succeeded holds only for a completed run that exited with 0.
 */
package fr.cymeza.launcher.updater;

/** Résultat d'une exécution élevée : terminée avec un code de sortie, ou refusée. */
public record ElevatedLaunch(Status status, int exitCode) {

    public enum Status {
        COMPLETED,
        DECLINED
    }

    public static ElevatedLaunch completed(int exitCode) {
        return new ElevatedLaunch(Status.COMPLETED, exitCode);
    }

    public static ElevatedLaunch declined() {
        return new ElevatedLaunch(Status.DECLINED, -1);
    }

    public boolean succeeded() {
        return status == Status.COMPLETED && exitCode == 0;
    }
}
