/*
 * Keeps timestamped byte samples from the last three seconds and divides their sum by the time
 * since the oldest sample to estimate throughput. It has no locking, so concurrent callers must
 * synchronize on it.
 */
package fr.cymeza.launcher.update;

import java.util.ArrayDeque;
import java.util.Deque;

/** Estimates the average transfer rate over a short sliding time window. */
final class TransferMeter {

    private static final long WINDOW_MS = 3_000;

    private record Sample(long timestampMs, long bytes) {
    }

    private final Deque<Sample> samples = new ArrayDeque<>();
    private long windowBytes;

    void record(long bytes) {
        record(bytes, System.currentTimeMillis());
    }

    void record(long bytes, long nowMs) {
        samples.addLast(new Sample(nowMs, bytes));
        windowBytes += bytes;
        prune(nowMs);
    }

    double bytesPerSecond() {
        return bytesPerSecond(System.currentTimeMillis());
    }

    double bytesPerSecond(long nowMs) {
        prune(nowMs);
        if (samples.isEmpty()) {
            return 0;
        }
        // Elapsed time is at least 1 ms. Example: 1000-byte samples at 0 ms and 2000 ms, read at
        // 3500 ms, leave only the second, giving 1000 * 1000 / 1500 ≈ 667 B/s.
        long elapsed = Math.max(1, nowMs - samples.peekFirst().timestampMs());
        return windowBytes * 1000.0 / elapsed;
    }

    private void prune(long nowMs) {
        while (!samples.isEmpty() && nowMs - samples.peekFirst().timestampMs() > WINDOW_MS) {
            windowBytes -= samples.removeFirst().bytes();
        }
        // Resets the running sum once the window is empty so it cannot drift.
        if (samples.isEmpty()) {
            windowBytes = 0;
        }
    }
}
