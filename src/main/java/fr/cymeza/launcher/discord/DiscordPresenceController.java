/*
 * Keeps the Discord presence in step with a single game process. The fields are unsynchronized, so
 * gameStarted, gameStopped, tick and close must all run on one thread, as DiscordRichPresence
 * arranges. tick checks that the game is alive, connects once the retry time has come, drains
 * incoming frames, sends the activity once per connection and then pings at a fixed interval. Any
 * failure drops the client and schedules a reconnect retryDelay later. Unavailability is logged
 * only once until a presence succeeds again.
 */
package fr.cymeza.launcher.discord;

import com.google.gson.JsonObject;

import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.time.Duration;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

/** Pilote la présence Discord selon l'état du processus du jeu. */
final class DiscordPresenceController {

    private static final Logger LOG = Logger.of(DiscordPresenceController.class);
    /**
     * Sentinel for "no tracked game"; alive() treats any pid of zero or below as dead.
     */
    private static final long NO_GAME = -1;

    private final DiscordIpcConnector connector;
    private final String applicationId;
    private final LongPredicate processAlive;
    /**
     * Millisecond clock injected for scheduling; only comparisons between its readings matter.
     */
    private final LongSupplier clockMs;
    private final long launcherPid;
    private final Duration readyTimeout;
    private final long retryDelayMs;
    private final long pingIntervalMs;

    private long gamePid = NO_GAME;
    private DiscordIpcClient client;
    private boolean activitySent;
    private boolean unavailableLogged;
    /**
     * Zero means connect on the next tick. After a failure it becomes now + retryDelayMs.
     */
    private long nextConnectAtMs;
    private long nextPingAtMs;

    DiscordPresenceController(DiscordIpcConnector connector, String applicationId,
                              LongPredicate processAlive, LongSupplier clockMs, long launcherPid,
                              Duration readyTimeout, Duration retryDelay, Duration pingInterval) {
        this.connector = connector;
        this.applicationId = applicationId;
        this.processAlive = processAlive;
        this.clockMs = clockMs;
        this.launcherPid = launcherPid;
        this.readyTimeout = readyTimeout;
        this.retryDelayMs = retryDelay.toMillis();
        this.pingIntervalMs = pingInterval.toMillis();
    }

    static JsonObject playingActivity() {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", 0);
        activity.addProperty("instance", false);
        return activity;
    }

    void gameStarted(long pid) {
        // Un processus déjà terminé est ignoré.
        if (!alive(pid)) {
            LOG.debug("Présence Discord ignorée : le processus %d n'est déjà plus actif", pid);
            return;
        }
        // Switching to a different pid clears and closes the previous presence before taking over.
        if (gamePid != NO_GAME && gamePid != pid) {
            disconnect(true);
        }
        gamePid = pid;
        // Resetting the retry time and the log flag makes the following tick connect immediately
        // and log a new failure.
        nextConnectAtMs = 0;
        unavailableLogged = false;
        tick();
    }

    void gameStopped(long pid) {
        // A stop for an untracked or older pid is ignored, so a late stop event cannot clear a
        // newer game's presence.
        if (pid != gamePid) {
            return;
        }
        gamePid = NO_GAME;
        disconnect(true);
        LOG.info("Présence Discord retirée (Minecraft fermé)");
    }

    void tick() {
        if (gamePid == NO_GAME) {
            return;
        }
        if (!alive(gamePid)) {
            gameStopped(gamePid);
            return;
        }

        long now = clockMs.getAsLong();
        if (client == null) {
            // For example, a failure at now=1000 with retryDelayMs=10000 makes every tick return
            // here until now reaches 11000.
            if (now < nextConnectAtMs) {
                return;
            }
            try {
                client = DiscordIpcClient.connect(connector, applicationId, readyTimeout);
            } catch (IOException | RuntimeException error) {
                nextConnectAtMs = now + retryDelayMs;
                if (!unavailableLogged) {
                    LOG.info("Discord indisponible (%s) ; nouvelle tentative en arrière-plan",
                            error.getMessage());
                    unavailableLogged = true;
                }
                return;
            }
        }

        try {
            client.poll();
            // activitySent is reset on every disconnect, so each new connection sends the activity
            // exactly once before it starts pinging.
            if (!activitySent) {
                client.setActivity(launcherPid, playingActivity());
                activitySent = true;
                unavailableLogged = false;
                nextPingAtMs = now + pingIntervalMs;
                LOG.info("Présence Discord active : Joue à CymeZa");
            } else if (now >= nextPingAtMs) {
                client.ping();
                nextPingAtMs = now + pingIntervalMs;
            }
        } catch (IOException | RuntimeException error) {
            LOG.info("Connexion à Discord perdue (%s) ; nouvelle tentative en arrière-plan",
                    error.getMessage());
            // The connection has already failed, so no clear is attempted; only the close and a
            // delayed reconnect follow.
            disconnect(false);
            nextConnectAtMs = now + retryDelayMs;
            // Marked as logged so the retry loop stays quiet until a presence succeeds again.
            unavailableLogged = true;
        }
    }

    void close() {
        gamePid = NO_GAME;
        disconnect(true);
    }

    boolean isPresenceActive() {
        return client != null && activitySent;
    }

    boolean isConnected() {
        return client != null;
    }

    /**
     * Sends a clear only when clearFirst is set and an activity was actually sent. Errors are
     * swallowed because the close follows anyway. On return, client is always null and
     * activitySent false.
     */
    private void disconnect(boolean clearFirst) {
        if (client == null) {
            activitySent = false;
            return;
        }
        if (clearFirst && activitySent) {
            try {
                client.clearActivity(launcherPid);
            } catch (IOException | RuntimeException ignored) {
                // La fermeture du pipe termine de toute façon la présence.
            }
        }
        client.close();
        client = null;
        activitySent = false;
    }

    /**
     * A predicate that throws counts as "not alive", which ends tracking instead of breaking the
     * tick.
     */
    private boolean alive(long pid) {
        try {
            return pid > 0 && processAlive.test(pid);
        } catch (RuntimeException error) {
            return false;
        }
    }
}
