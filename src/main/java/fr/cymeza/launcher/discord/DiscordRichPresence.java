/*
 * Bridges game lifecycle events to the presence controller on a single daemon thread. Start and
 * stop events, the periodic tick and close all queue on the same single-thread scheduled executor,
 * so the controller sees them in order and never concurrently. Task exceptions are logged instead
 * of cancelling the repeating tick. close waits a bounded time for the final clear, then stops the
 * executor.
 */
package fr.cymeza.launcher.discord;

import fr.cymeza.launcher.minecraft.GameStateListener;
import fr.cymeza.launcher.util.Logger;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Façade de Rich Presence, inerte tant que le jeu n'est pas lancé. */
public final class DiscordRichPresence implements GameStateListener, AutoCloseable {

    /** Application dédiée au lanceur. */
    public static final String APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";

    private static final Logger LOG = Logger.of(DiscordRichPresence.class);
    private static final Duration TICK = Duration.ofSeconds(2);
    private static final Duration READY_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration RETRY_DELAY = Duration.ofSeconds(10);
    private static final Duration PING_INTERVAL = Duration.ofSeconds(10);
    private static final long CLOSE_TIMEOUT_MS = 2000;

    private final DiscordPresenceController controller;
    private final ScheduledExecutorService executor;

    /**
     * Production wiring: Windows pipes, this JVM's pid as the presence owner, and nanoTime scaled
     * to milliseconds as a monotonic clock.
     */
    public DiscordRichPresence() {
        this(new DiscordPresenceController(new WindowsDiscordPipeConnector(), APPLICATION_ID,
                DiscordRichPresence::isProcessAlive, () -> System.nanoTime() / 1_000_000,
                ProcessHandle.current().pid(), READY_TIMEOUT, RETRY_DELAY, PING_INTERVAL), TICK);
    }

    DiscordRichPresence(DiscordPresenceController controller, Duration tick) {
        this.controller = controller;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cymeza-discord");
            // Daemon thread, so a pending tick never keeps the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });
        // Runs with a fixed delay, first one tick after construction. run() catches runtime errors
        // because an uncaught one would suppress every later execution.
        executor.scheduleWithFixedDelay(() -> run(controller::tick), tick.toMillis(),
                tick.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void onGameStarted(long pid) {
        submit(() -> controller.gameStarted(pid));
    }

    @Override
    public void onGameStopped(long pid, int exitCode) {
        submit(() -> controller.gameStopped(pid));
    }

    @Override
    public void close() {
        try {
            // The close task runs after any events already queued, and the wait is capped at 2 s.
            // A stuck pipe write, for instance, ends in TimeoutException and the executor is shut
            // down regardless.
            executor.submit(() -> run(controller::close)).get(CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | ExecutionException | TimeoutException error) {
            // On n'attend jamais au-delà du budget de fermeture.
            LOG.debug("Fermeture de la présence Discord incomplète : %s", error.getMessage());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            // shutdownNow interrupts the worker. Later submissions are rejected, and submit drops
            // them.
            executor.shutdownNow();
        }
    }

    /** Attend que les tâches déjà soumises aient été exécutées. */
    void awaitIdle() throws Exception {
        // Because the executor has one thread, this empty task finishes only after everything
        // queued before it.
        executor.submit(() -> {
        }).get(5, TimeUnit.SECONDS);
    }

    private void submit(Runnable action) {
        try {
            executor.execute(() -> run(action));
        } catch (RejectedExecutionException ignored) {
            // Exécuteur déjà arrêté : l'événement est ignoré.
        }
    }

    private static void run(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException error) {
            LOG.warn("Présence Discord : %s", error.getMessage());
        }
    }

    static boolean isProcessAlive(long pid) {
        // An unknown pid yields an empty Optional and counts as not alive.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }
}
