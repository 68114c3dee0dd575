/*
 * The presence shown while the game runs, over an in-memory Discord channel: game start sends
 * the handshake and an activity, game stop clears it and closes the connection.
 */
package fr.cymeza.launcher.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives DiscordPresenceController over an in-memory channel that holds a prepared READY frame and
 * records every frame the controller writes. Starting the game must produce a handshake and then
 * an activity carrying the configured pid. Stopping it must clear the activity, close the
 * connection and leave the controller disconnected.
 */
class DiscordPresenceTest {

    /** Canal en mémoire : lit des octets préparés, garde les trames écrites. */
    private static final class MemoryChannel implements DiscordIpcChannel {
        /**
         * Bytes the controller reads back, here a single READY frame encoded with OP_FRAME.
         */
        private final ByteArrayInputStream incoming;
        private final List<DiscordIpcClient.Frame> sent = new ArrayList<>();

        MemoryChannel(byte[] incoming) {
            this.incoming = new ByteArrayInputStream(incoming);
        }

        @Override
        public void write(byte[] data) throws IOException {
            // Decodes the written bytes through readFrame on a throwaway channel, so each write
            // must hold exactly one whole frame; sent keeps the frames in write order.
            sent.add(DiscordIpcClient.readFrame(new MemoryChannel(data)));
        }

        @Override
        public int available() {
            return incoming.available();
        }

        @Override
        public void readFully(byte[] buffer) {
            // Copies from the prepared bytes without blocking.
            incoming.readNBytes(buffer, 0, buffer.length);
        }

        /**
         * Closing does nothing, so the recorded frames stay readable after the controller
         * disconnects.
         */
        @Override
        public void close() {
        }
    }

    @Test
    void presenceFollowsTheGame() throws Exception {
        JsonObject ready = new JsonObject();
        ready.addProperty("evt", "READY");
        MemoryChannel channel = new MemoryChannel(DiscordIpcClient.encode(DiscordIpcClient.OP_FRAME, ready));
        List<DiscordIpcClient.Frame> sent = channel.sent;
        // The 42 given here, not the game's pid 7, is the pid the activity reports.
        DiscordPresenceController controller = new DiscordPresenceController(() -> channel, "app", pid -> true,
                () -> 0L, 42, Duration.ofSeconds(1), Duration.ofSeconds(10), Duration.ofSeconds(10));

        controller.gameStarted(7);
        assertTrue(controller.isPresenceActive());
        // Frame 0 is the handshake with the client id, frame 1 the SET_ACTIVITY command.
        assertEquals(DiscordIpcClient.OP_HANDSHAKE, sent.get(0).opcode());
        assertEquals("app", sent.get(0).payload().get("client_id").getAsString());
        JsonObject activity = sent.get(1).payload();
        assertEquals("SET_ACTIVITY", activity.get("cmd").getAsString());
        assertEquals(42, activity.getAsJsonObject("args").get("pid").getAsLong());
        assertTrue(activity.getAsJsonObject("args").has("activity"));

        controller.gameStopped(7);
        assertFalse(controller.isConnected());
        // Frame 2 is a SET_ACTIVITY without an activity, which clears the presence before frame 3
        // closes the connection.
        assertFalse(sent.get(2).payload().getAsJsonObject("args").has("activity"));
        assertEquals(DiscordIpcClient.OP_CLOSE, sent.get(3).opcode());
    }
}
