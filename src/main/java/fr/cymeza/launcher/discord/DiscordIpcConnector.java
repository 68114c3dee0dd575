/*
 * Factory for a fresh channel to Discord; every connect attempt calls open once.
 */
package fr.cymeza.launcher.discord;

import java.io.IOException;

/** Ouvre le canal local Discord. */
@FunctionalInterface
public interface DiscordIpcConnector {

    DiscordIpcChannel open() throws IOException;
}
