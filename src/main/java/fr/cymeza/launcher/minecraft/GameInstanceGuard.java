/*
 * Allows one game launch at a time: acquire reserves the slot before preparation, attach swaps the
 * reservation for the started process, and release frees the slot when launching fails.
 */
package fr.cymeza.launcher.minecraft;

import java.util.Optional;

/**
 * Évite qu'un deuxième lancement de Minecraft parte pendant qu'un autre est en préparation ou
 * en cours.
 */
public final class GameInstanceGuard {

    private boolean reserved;
    private GameProcess process;

    public synchronized boolean isRunning() {
        // A process that has exited is dropped lazily here, so the slot frees itself without an
        // explicit release.
        if (process != null && !process.isRunning()) {
            process = null;
        }
        return reserved || process != null;
    }

    public synchronized void acquire() throws LaunchException {
        if (isRunning()) {
            throw new LaunchException("Minecraft est déjà en cours d'exécution.");
        }
        reserved = true;
    }

    public synchronized void attach(GameProcess started) {
        // A null or already-exited process leaves the slot free.
        process = started != null && started.isRunning() ? started : null;
        reserved = false;
    }

    public synchronized void release() {
        reserved = false;
        process = null;
    }

    public synchronized Optional<GameProcess> currentProcess() {
        return Optional.ofNullable(isRunning() ? process : null);
    }
}
