/*
 * Callbacks for game start and stop, keyed by process id; NONE ignores both for callers that need
 * no notification.
 */
package fr.cymeza.launcher.minecraft;

/** Notifie du cycle de vie du jeu. */
public interface GameStateListener {

    GameStateListener NONE = new GameStateListener() {
        @Override
        public void onGameStarted(long pid) {
        }

        @Override
        public void onGameStopped(long pid, int exitCode) {
        }
    };

    void onGameStarted(long pid);

    void onGameStopped(long pid, int exitCode);
}
