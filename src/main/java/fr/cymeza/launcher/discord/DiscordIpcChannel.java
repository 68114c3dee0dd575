/*
 * Byte channel the IPC client relies on: writes whole frames, reports pending bytes without
 * blocking, and reads exact lengths.
 */
package fr.cymeza.launcher.discord;

import java.io.Closeable;
import java.io.IOException;

/** Canal de trames Discord IPC. */
public interface DiscordIpcChannel extends Closeable {

    void write(byte[] data) throws IOException;

    /** Octets lisibles immédiatement, jamais les octets pas encore reçus. */
    int available() throws IOException;

    void readFully(byte[] buffer) throws IOException;
}
