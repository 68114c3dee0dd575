/*
 * Speaks Discord's local IPC framing over a DiscordIpcChannel: each frame is an 8-byte
 * little-endian header (opcode, payload length) followed by UTF-8 JSON. connect opens a channel,
 * sends the handshake and polls until a READY dispatch arrives, then returns a client that owns
 * that channel. After that, callers send commands or pings and must call poll regularly to drain
 * incoming frames, answer PINGs and surface CLOSE. Frames are read only once available() shows a
 * full header, so neither loop blocks on an empty channel. close sends CLOSE and releases the
 * channel.
 */
package fr.cymeza.launcher.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.cymeza.launcher.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** Client IPC Discord : encode et décode les trames du protocole. */
final class DiscordIpcClient implements Closeable {

    static final int OP_HANDSHAKE = 0;
    static final int OP_FRAME = 1;
    static final int OP_CLOSE = 2;
    static final int OP_PING = 3;
    static final int OP_PONG = 4;

    private static final int HEADER_SIZE = 8;
    /**
     * Upper bound on a received payload. A header claiming more than this, or a negative length,
     * is rejected before any buffer is allocated.
     */
    private static final int MAX_PAYLOAD = 1024 * 1024;
    /**
     * Sleep between availability checks while waiting for READY; for example, a 5 s timeout allows
     * roughly 200 checks.
     */
    private static final long READY_POLL_MS = 25;
    private static final Logger LOG = Logger.of(DiscordIpcClient.class);

    private final DiscordIpcChannel channel;

    private DiscordIpcClient(DiscordIpcChannel channel) {
        this.channel = channel;
    }

    record Frame(int opcode, JsonObject payload) {
    }

    /** Ouvre, envoie le handshake et attend l'événement READY. */
    static DiscordIpcClient connect(DiscordIpcConnector connector, String applicationId,
                                    Duration readyTimeout) throws IOException {
        DiscordIpcChannel channel = connector.open();
        try {
            JsonObject handshake = new JsonObject();
            handshake.addProperty("v", 1);
            handshake.addProperty("client_id", applicationId);
            channel.write(encode(OP_HANDSHAKE, handshake));

            // The deadline uses the monotonic nanoTime clock. It is checked only when no header is
            // pending, so a steady stream of non-READY frames keeps the loop reading.
            long deadline = System.nanoTime() + readyTimeout.toNanos();
            while (true) {
                if (channel.available() >= HEADER_SIZE) {
                    Frame frame = readFrame(channel);
                    if (frame.opcode() == OP_CLOSE) {
                        throw new IOException("Discord a refusé la connexion : " + describe(frame.payload()));
                    }
                    // Any other frame received before READY, such as a non-dispatch opcode or
                    // another event, is read and dropped.
                    if (frame.opcode() == OP_FRAME && "READY".equals(string(frame.payload(), "evt"))) {
                        return new DiscordIpcClient(channel);
                    }
                } else if (System.nanoTime() >= deadline) {
                    throw new IOException("Discord ne répond pas à la connexion");
                } else {
                    sleep();
                }
            }
        } catch (IOException | RuntimeException error) {
            // Any failure, including a refused handshake or the timeout, closes the channel before
            // rethrowing, so the caller never receives a half-open pipe.
            closeQuietly(channel);
            throw error;
        }
    }

    void setActivity(long pid, JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", pid);
        args.add("activity", activity);
        sendCommand("SET_ACTIVITY", args);
    }

    /** Efface la présence en envoyant SET_ACTIVITY sans activité. */
    void clearActivity(long pid) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", pid);
        sendCommand("SET_ACTIVITY", args);
    }

    void ping() throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("nonce", UUID.randomUUID().toString());
        channel.write(encode(OP_PING, payload));
    }

    /**
     * Handles only frames whose header is already buffered and returns at once when fewer than 8
     * bytes are pending. A PING is answered with a PONG that echoes its payload. An ERROR event is
     * logged but keeps the connection, while CLOSE throws so the caller can drop this client.
     */
    void poll() throws IOException {
        while (channel.available() >= HEADER_SIZE) {
            Frame frame = readFrame(channel);
            switch (frame.opcode()) {
                case OP_PING -> channel.write(encode(OP_PONG, frame.payload()));
                case OP_CLOSE -> throw new IOException("Discord a fermé la connexion : "
                        + describe(frame.payload()));
                case OP_FRAME -> {
                    if ("ERROR".equals(string(frame.payload(), "evt"))) {
                        LOG.warn("Discord a refusé la présence : %s", describe(frame.payload()));
                    }
                }
                default -> {
                    // PONG et opcodes inconnus : sans effet sur la présence.
                }
            }
        }
    }

    /** Fermeture déterministe : trame CLOSE puis pipe, sans attendre Discord. */
    @Override
    public void close() {
        try {
            // Best effort: a failed write is ignored and the pipe is still closed, so close itself
            // never throws.
            channel.write(encode(OP_CLOSE, new JsonObject()));
        } catch (IOException ignored) {
            // Discord peut déjà avoir quitté.
        }
        closeQuietly(channel);
    }

    private void sendCommand(String command, JsonObject args) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", command);
        payload.add("args", args);
        payload.addProperty("nonce", UUID.randomUUID().toString());
        channel.write(encode(OP_FRAME, payload));
    }

    /**
     * The header holds the opcode, then the byte length of the UTF-8 JSON, both as 32-bit
     * little-endian values. For example, OP_FRAME with {} encodes as 01 00 00 00 02 00 00 00
     * followed by the two bytes of {}.
     */
    static byte[] encode(int opcode, JsonObject payload) {
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER_SIZE + json.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(opcode)
                .putInt(json.length)
                .put(json)
                .array();
    }

    static Frame readFrame(DiscordIpcChannel channel) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        channel.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = buffer.getInt();
        int length = buffer.getInt();
        // The length is read as a signed int, so a header with its top bit set comes out negative
        // and is rejected, as is anything over 1 MiB.
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Trame Discord invalide (" + length + " octets)");
        }

        byte[] json = new byte[length];
        channel.readFully(json);
        try {
            // An empty payload becomes an empty object. Malformed JSON, or JSON that is not an
            // object, is rethrown as an IOException, so callers only have to handle one exception
            // type.
            JsonObject payload = length == 0
                    ? new JsonObject()
                    : JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Frame(opcode, payload);
        } catch (RuntimeException error) {
            throw new IOException("Trame Discord illisible", error);
        }
    }

    /**
     * Returns null when the key is missing or is not a primitive, which is why callers write
     * "CONST".equals(...) to stay null-safe.
     */
    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString()
                : null;
    }

    /**
     * Error details are read from data when it is an object, otherwise from the top level. For
     * example, data {code: 7, message: "x"} gives "[7] x", and a payload with neither field gives
     * "sans détail".
     */
    private static String describe(JsonObject payload) {
        JsonObject data = payload.has("data") && payload.get("data").isJsonObject()
                ? payload.getAsJsonObject("data")
                : payload;
        String message = string(data, "message");
        String code = string(data, "code");
        return (code == null ? "" : "[" + code + "] ") + (message == null ? "sans détail" : message);
    }

    private static void sleep() throws IOException {
        try {
            Thread.sleep(READY_POLL_MS);
        } catch (InterruptedException error) {
            // Restores the interrupt flag before converting to IOException, so connect stops and
            // its caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Connexion à Discord interrompue", error);
        }
    }

    private static void closeQuietly(DiscordIpcChannel channel) {
        try {
            channel.close();
        } catch (IOException ignored) {
            // L'erreur déjà connue est plus utile qu'une erreur de fermeture.
        }
    }
}
