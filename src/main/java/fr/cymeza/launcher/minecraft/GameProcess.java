/*
 * Starts the game as a child process with its output merged, and a daemon thread copies that
 * output into a log file. The same thread then waits for the exit code, logs the run time and
 * passes the code to onExit. The callback therefore runs on that thread, not on the caller's.
 */
package fr.cymeza.launcher.minecraft;

import fr.cymeza.launcher.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Processus Minecraft lancé en enfant. Ses sorties standard et d'erreur sont fusionnées et
 * ajoutées ligne par ligne au fichier journal donné.
 */
public final class GameProcess {

    private static final Logger LOG = Logger.of(GameProcess.class);

    private final Process process;
    private final Path logFile;
    /**
     * Set when the wrapper is created, just after the process has started; it is used only for the
     * run time logged at exit.
     */
    private final long startedAtMs = System.currentTimeMillis();

    private GameProcess(Process process, Path logFile) {
        this.process = process;
        this.logFile = logFile;
    }

    /**
     * Démarre {@code command} dans {@code workingDirectory} et journalise sa sortie via un
     * thread dédié.
     */
    public static GameProcess start(List<String> command, Path workingDirectory, Path logFile,
                                    IntConsumer onExit) throws LaunchException {
        try {
            // The log directory must exist before the pump thread opens the file for appending.
            Files.createDirectories(logFile.getParent());
        } catch (IOException e) {
            throw new LaunchException("Dossier de logs du jeu inaccessible : " + e.getMessage(), e);
        }
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workingDirectory.toFile())
                .redirectErrorStream(true);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new LaunchException("Impossible de démarrer Java : " + e.getMessage(), e);
        }
        GameProcess gameProcess = new GameProcess(process, logFile);
        gameProcess.pumpOutput(onExit);
        LOG.info("Minecraft démarré (pid %d), journal : %s", process.pid(), logFile);
        return gameProcess;
    }

    private void pumpOutput(IntConsumer onExit) {
        Thread pump = new Thread(() -> {
            // The file is created if missing and appended to, so successive launches share one
            // log; each line is flushed so the log can be read while the game runs.
            try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    Writer writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                            StandardOpenOption.WRITE)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.write(System.lineSeparator());
                    writer.flush();
                }
            } catch (IOException e) {
                LOG.warn("Lecture de la sortie du jeu interrompue : %s", e.getMessage());
            }
            // Reached at the end of the output or after a read error, so onExit is called either
            // way.
            int exitCode = waitForExit();
            // Whole seconds, truncated: 59999 ms logs as 59 s.
            long seconds = (System.currentTimeMillis() - startedAtMs) / 1000;
            if (exitCode == 0) {
                LOG.info("Minecraft s'est fermé normalement après %d s", seconds);
            } else {
                LOG.error("Minecraft s'est fermé avec le code %d après %d s (journal : %s)",
                        exitCode, seconds, logFile);
            }
            onExit.accept(exitCode);
        }, "cymeza-game-output");
        // Daemon, so the pump does not keep the launcher's JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    private int waitForExit() {
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted wait reports -1 and restores the interrupt flag.
            return -1;
        }
    }

    public boolean isRunning() {
        return process.isAlive();
    }

    public long pid() {
        return process.pid();
    }

    public Path logFile() {
        return logFile;
    }

    public void stop() {
        if (process.isAlive()) {
            LOG.warn("Arrêt demandé du processus Minecraft (pid %d)", process.pid());
            // destroy requests normal termination and returns without waiting; the exit is still
            // reported through the pump thread.
            process.destroy();
        }
    }
}
