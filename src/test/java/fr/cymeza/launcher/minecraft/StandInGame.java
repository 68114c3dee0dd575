/*
 * Stand-in for the game's main class, packed into the test's client jar: it records its
 * arguments in the game folder, then stays alive until the test writes the exit code to use.
 */
package fr.cymeza.launcher.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class StandInGame {

    private StandInGame() {
    }

    public static void main(String[] args) throws Exception {
        Path written = Files.write(Path.of("standin-args.tmp"), java.util.List.of(args));
        Files.move(written, Path.of("standin-args.txt"), StandardCopyOption.ATOMIC_MOVE);
        Path exit = Path.of("standin-exit");
        while (!Files.exists(exit)) {
            Thread.sleep(50);
        }
        System.exit(Integer.parseInt(Files.readString(exit).trim()));
    }
}
