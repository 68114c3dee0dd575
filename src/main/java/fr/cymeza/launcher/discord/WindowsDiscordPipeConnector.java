/*
 * Opens Discord's IPC endpoint as a Windows named pipe, trying discord-ipc-0 through discord-ipc-9
 * and returning the first one that opens. Writes go through the RandomAccessFile, while reads go
 * through a FileInputStream sharing its descriptor, which also provides available().
 */
package fr.cymeza.launcher.discord;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Connexion à Discord par les pipes nommés Windows. */
public final class WindowsDiscordPipeConnector implements DiscordIpcConnector {

    private static final int PIPE_COUNT = 10;

    @Override
    public DiscordIpcChannel open() throws IOException {
        // Other systems fail fast with an IOException, which the controller handles like Discord
        // being unavailable.
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            throw new IOException("IPC Discord pris en charge sous Windows uniquement");
        }
        for (int index = 0; index < PIPE_COUNT; index++) {
            try {
                return new PipeChannel(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + index, "rw"));
            } catch (FileNotFoundException ignored) {
                // Pipe absent ou indisponible : essai du suivant.
            }
        }
        throw new IOException("Discord n'est pas lancé");
    }

    private static final class PipeChannel implements DiscordIpcChannel {
        private final RandomAccessFile pipe;
        private final FileInputStream input;

        PipeChannel(RandomAccessFile pipe) throws IOException {
            this.pipe = pipe;
            this.input = new FileInputStream(pipe.getFD());
        }

        @Override
        public void write(byte[] data) throws IOException {
            pipe.write(data);
        }

        @Override
        public int available() throws IOException {
            return input.available();
        }

        @Override
        public void readFully(byte[] buffer) throws IOException {
            // Loops because read may return fewer bytes than requested. Reaching end of stream
            // before the buffer is full throws EOFException.
            for (int offset = 0; offset < buffer.length;) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new EOFException("Pipe Discord fermé");
                }
                offset += read;
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the RandomAccessFile releases the descriptor the input stream shares.
            pipe.close();
        }
    }
}
