/*
 * Lets an optional integration add JVM arguments, receive the game's pid once it has started, and
 * then release its resources. NONE adds no arguments and does nothing on start or close. close()
 * declares no checked exception.
 */
package fr.cymeza.launcher.minecraft;

import java.util.List;

/** Intégration optionnelle liée au cycle de vie d'une instance de jeu. */
public interface LaunchAttachment extends AutoCloseable {
    LaunchAttachment NONE = new LaunchAttachment() {
        @Override
        public List<String> jvmArguments() {
            return List.of();
        }

        @Override
        public void onStarted(long pid) {
            // Rien à brancher : cette intégration est désactivée.
        }

        @Override
        public void close() {
            // Rien à fermer : cette intégration ne garde aucune ressource.
        }
    };

    List<String> jvmArguments();

    void onStarted(long pid) throws LaunchException;

    @Override
    void close();
}
