/*
 * Callback for ProgressSnapshot updates; onStage sends a snapshot that has only a stage name and
 * zero counts, and orNoop turns a null listener into one that ignores every update.
 */
package fr.cymeza.launcher.update;

/** Receives progress notifications from long-running update operations. */
@FunctionalInterface
public interface ProgressListener {

    void onProgress(ProgressSnapshot snapshot);

    default void onStage(String stage) {
        onProgress(ProgressSnapshot.stage(stage));
    }

    static ProgressListener noop() {
        return snapshot -> { };
    }

    static ProgressListener orNoop(ProgressListener listener) {
        return listener == null ? noop() : listener;
    }
}
