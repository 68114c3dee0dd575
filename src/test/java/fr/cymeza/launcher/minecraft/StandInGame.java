/*
 * Stand-in for the game's main class, packed into the test's client jar: it records its
 * arguments in the game folder, then stays alive until the test writes the exit code to use.
 */
package fr.cymeza.launcher.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;

public final class StandInGame {

    private StandInGame() {
    }

    public static void main(String[] args) throws Exception {
        Files.write(Path.of("standin-args.txt"), java.util.List.of(args));
        Path exit = Path.of("standin-exit");
        while (!Files.exists(exit)) {
            Thread.sleep(50);
        }
        System.exit(Integer.parseInt(Files.readString(exit).trim()));
    }
}
