/*
 * Drives one update attempt in a separate process. main parses the command line, opens a
 * timestamped log, runs apply, shows a notice for the outcome, then exits with a code derived from
 * the Result. apply is a strict sequence: wait for the launcher's pid to exit, refuse to go on
 * while anything still runs from the installation directory, run the installer through an
 * ElevatedRunner, then classify the installer's exit code to keep or delete the package and
 * possibly relaunch. Every step reports through a Consumer<String> log. The process table and
 * elevation are reached only through the ProcessProbe and ElevatedRunner interfaces, so the apply
 * overloads can be driven with fakes and shorter waits.
 */
package fr.cymeza.launcher.updater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Entry point of the updater child process.
 *
 * <p>The updater waits for the launcher to exit, checks that nothing still runs
 * from the installation directory, runs the installer with elevation, then
 * deletes the package and relaunches the installed launcher on success.
 *
 * <p>Every step is appended to {@code updater-yyyy-MM-dd-HHmmss.log} in the log
 * directory: this phase runs after the launcher exited, so the log is the only
 * diagnostic trail.
 *
 * <h2>Outcome</h2>
 * <ul>
 *   <li>exit 0 — MSI success: the package is deleted and the launcher relaunched;</li>
 *   <li>exit 1 — MSI {@code ERROR_SUCCESS_REBOOT_REQUIRED} (3010): installation
 *       complete, some files are replaced at the next Windows restart; the package
 *       is deleted and the launcher is NOT relaunched;</li>
 *   <li>exit 1 — the installer initiated a restart (1641): the package is kept;</li>
 *   <li>exit 1 — installation declined (UAC), failed, blocked by running programs,
 *       or the launcher never exited: the package is kept;</li>
 *   <li>exit 2 — invalid arguments.</li>
 * </ul>
 * A dialog is shown for every outcome except success and UAC refusal.
 */
public final class UpdaterMain {

    /** How long the updater waits for the launcher to exit before installing. */
    public static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(60);

    /** How long the installer may run before the updater gives up waiting. */
    public static final Duration INSTALL_TIMEOUT = Duration.ofMinutes(30);

    /** How long processes still running from the installation are waited for before aborting. */
    static final Duration IN_USE_GRACE = Duration.ofSeconds(3);

    /** Interval between checks when the launcher's exit has to be confirmed by polling. */
    private static final long POLL_INTERVAL_MS = 200;

    /**
     * Command-line keys read by parse. Each must be followed by a value, and only RELAUNCH may be
     * omitted.
     */
    public static final String PID = "--pid";
    public static final String INSTALLER = "--installer";
    public static final String RELAUNCH = "--relaunch";
    public static final String LOG_DIR = "--log-dir";

    /** Standard Windows Installer return codes inspected to decide the outcome. */
    static final int MSI_SUCCESS = 0;
    /**
     * 1641 is checked before any other non-zero code, so an installer-triggered restart is never
     * reported as an in-use or generic failure.
     */
    static final int MSI_REBOOT_INITIATED = 1641;
    static final int MSI_REBOOT_REQUIRED = 3010;

    private UpdaterMain() {
    }

    /**
     * Exit codes: 2 when parse rejects the arguments, 0 only for Result.SUCCESS, and 1 for every
     * other Result, including the silent UAC_DECLINED.
     */
    public static void main(String[] args) {
        Options options;
        try {
            options = parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println("Arguments invalides : " + e.getMessage());
            System.exit(2);
            // Unreachable after System.exit, but it lets the compiler treat options as definitely
            // assigned below.
            return;
        }

        // The file name is fixed once here, so every line of this run and the path shown in the
        // dialog refer to the same file, even when later lines are written seconds after.
        Path logFile = logFile(options.logDirectory());
        Consumer<String> log = line -> append(logFile, line);
        log.accept("Updater CymeZa démarré (launcher pid " + options.pid() + ")");
        log.accept("[auto-update] processus de l'updater : "
                + UpdateProcessDiagnostics.describeProcess(ProcessHandle.current().pid()));
        log.accept("[auto-update] processus du launcher à attendre : "
                + UpdateProcessDiagnostics.describeProcess(options.pid()));
        log.accept("[auto-update] installateur : " + options.installer()
                + " ; relance : " + options.relaunch().map(Path::toString).orElse("(aucune)"));

        // nativeElevation and the three-argument apply bind the real installer runner, the live
        // process table, SHUTDOWN_TIMEOUT and IN_USE_GRACE.
        Result result = apply(options, nativeElevation(), log);

        log.accept("Terminé : " + result);
        // The launcher is gone: the popup is the only way to reach the players now.
        // Any trouble showing it falls back to a line in the log.
        UpdaterNotice.forResult(result)
                .map(notice -> notice.withLog(logFile))
                .ifPresent(notice -> {
                    try {
                        NoticeDialog.show(notice);
                    } catch (RuntimeException | LinkageError e) {
                        log.accept("Affichage du message impossible : " + e);
                    }
                });

        System.exit(result == Result.SUCCESS ? 0 : 1);
    }

    /** Full sequence against the live process table. */
    static Result apply(Options options, ElevatedRunner runner, Consumer<String> log) {
        // Production path: up to 60 s to wait for the launcher and a 3 s grace for processes
        // running from the installation.
        return apply(options, runner, log, SHUTDOWN_TIMEOUT, liveProcesses(), IN_USE_GRACE);
    }

    static Result apply(Options options, ElevatedRunner runner, Consumer<String> log,
                        ProcessProbe probe) {
        // Zero grace makes stillRunning probe exactly once with no sleep. A test whose probe
        // reports a process therefore gets INSTALLATION_IN_USE immediately.
        return apply(options, runner, log, SHUTDOWN_TIMEOUT, probe, Duration.ZERO);
    }

    /** Test seam: a fully controlled shutdown wait. */
    static Result apply(Options options, ElevatedRunner runner, Consumer<String> log,
                        Duration shutdownTimeout, ProcessProbe probe) {
        return apply(options, runner, log, shutdownTimeout, probe, Duration.ZERO);
    }

    static Result apply(Options options, ElevatedRunner runner, Consumer<String> log,
                        Duration shutdownTimeout, ProcessProbe probe, Duration inUseGrace) {
        // Kept only to log how long the launcher took to exit.
        long waitStart = System.nanoTime();
        // awaitExit returns true at once when the pid is unknown or already dead, so a launcher
        // that exited before the updater started costs no wait.
        if (!awaitExit(options.pid(), shutdownTimeout)) {
            log.accept("Le launcher (pid " + options.pid() + ") ne s'est pas fermé dans le délai imparti.");
            log.accept("Mise à jour annulée ; le paquet est conservé : " + options.installer());
            return Result.LAUNCHER_STILL_RUNNING;
        }
        log.accept("[auto-update] launcher (pid " + options.pid() + ") fermé après "
                + Duration.ofNanos(System.nanoTime() - waitStart).toMillis() + " ms");

        // Before elevating and touching ANY file: if anything still runs from the
        // installation directory, the update is aborted. A bounded grace period
        // absorbs short-lived processes instead of failing on them.
        Optional<Path> installation = InstallationProcesses.installationOf(options.relaunch());
        // The in-use checks run only when an installation directory can be derived from the
        // relaunch target. When the Optional is empty, elevation proceeds without any process
        // check, and a later non-zero exit code goes straight to INSTALLATION_FAILED.
        if (installation.isPresent()) {
            // describe output only feeds the log; the decision below rests on runningFrom alone.
            probe.describe(installation.get()).forEach(line -> log.accept("[auto-update] processus examiné : " + line));
            List<String> blocking = stillRunning(probe, installation.get(), inUseGrace);
            if (!blocking.isEmpty()) {
                log.accept("Mise à jour annulée : des programmes utilisent encore " + installation.get() + " :");
                blocking.forEach(process -> log.accept("  - " + process));
                log.accept("Fermez Minecraft puis relancez CymeZa. Paquet conservé : " + options.installer());
                return Result.INSTALLATION_IN_USE;
            }
        }

        log.accept("Launcher fermé ; demande d'élévation pour l'installateur.");
        log.accept("[auto-update] lancement élevé : " + options.installer() + " /qn /norestart");
        // Measured around runner.run so the log shows how long the elevated installer took.
        long installStart = System.nanoTime();
        ElevatedLaunch launch;
        try {
            // An IOException here means the installer could not be run through the runner:
            // INSTALLATION_FAILED, package kept. Every other outcome comes back as the
            // ElevatedLaunch status and exit code.
            launch = runner.run(options.installer());
            log.accept("[auto-update] installateur terminé : " + launch.status()
                    + ", code " + launch.exitCode()
                    + ", après " + Duration.ofNanos(System.nanoTime() - installStart).toSeconds() + " s");
        } catch (IOException e) {
            log.accept("Élévation impossible : " + e);
            log.accept("Paquet conservé pour diagnostic : " + options.installer());
            return Result.INSTALLATION_FAILED;
        }

        // Checked before the exit code, so a declined elevation is UAC_DECLINED whatever exitCode
        // holds. The package is kept and no dialog is shown.
        if (launch.status() == ElevatedLaunch.Status.DECLINED) {
            log.accept("Élévation refusée par l'utilisateur ; mise à jour non installée.");
            log.accept("Paquet conservé pour une nouvelle tentative : " + options.installer());
            return Result.UAC_DECLINED;
        }

        // Authoritative outcome: the MSI exit code (see class documentation).
        int exitCode = launch.exitCode();
        // Order matters: 1641, then 3010, then the in-use re-probe, then any other non-zero code,
        // and 0 last. For example, code 1603 gives INSTALLATION_IN_USE while a program still runs
        // from the installation, and INSTALLATION_FAILED otherwise.
        if (exitCode == MSI_REBOOT_INITIATED) {
            // The installer requested a restart itself: reported as a problem.
            // Keep the package; never relaunch.
            log.accept("ANOMALIE : l'installateur a déclenché lui-même un redémarrage de Windows (code 1641).");
            log.accept("Paquet conservé pour diagnostic : " + options.installer());
            return Result.REBOOT_INITIATED_BY_INSTALLER;
        }
        if (exitCode == MSI_REBOOT_REQUIRED) {
            // Installation complete, but some files are only replaced at the next
            // Windows restart, so the launcher is not relaunched.
            log.accept("Installation terminée (code 3010) : certains fichiers seront remplacés au "
                    + "prochain redémarrage de Windows.");
            log.accept("Aucun redémarrage n'a été déclenché ; le launcher n'est pas relancé.");
            // Deleted as on success because the installation counts as done; a deletion failure is
            // only logged.
            deleteQuietly(options.installer(), log);
            return Result.INSTALLED_RESTART_PENDING;
        }
        // This second probe is a single snapshot with no grace period, used only to explain a
        // failure the installer already reported.
        if (exitCode != MSI_SUCCESS && installation.isPresent()) {
            // The installer refused: if programs still run from the installation,
            // name them from the live process table and advise closing them.
            List<String> blocking = probe.runningFrom(installation.get());
            if (!blocking.isEmpty()) {
                log.accept("L'installateur a refusé de s'installer (code " + exitCode
                        + ") : des programmes utilisent encore " + installation.get() + " :");
                blocking.forEach(process -> log.accept("  - " + process));
                log.accept("Fermez Minecraft puis relancez CymeZa. Paquet conservé : " + options.installer());
                return Result.INSTALLATION_IN_USE;
            }
        }
        if (exitCode != MSI_SUCCESS) {
            log.accept("L'installateur a échoué (code " + exitCode + ").");
            log.accept("Paquet conservé pour diagnostic : " + options.installer());
            return Result.INSTALLATION_FAILED;
        }
        log.accept("Installation réussie.");
        // Done before the relaunch; failure to delete does not change the SUCCESS result.
        deleteQuietly(options.installer(), log);

        // Relaunch problems (missing target, start failure, no target at all) are only logged. The
        // method still returns SUCCESS and main exits with 0.
        options.relaunch().ifPresentOrElse(target -> {
            // Checked before starting, so a path that no longer exists after installation yields a
            // log line instead of an IOException.
            if (!Files.isRegularFile(target)) {
                log.accept("Exécutable introuvable, aucun redémarrage : " + target);
                return;
            }
            try {
                // The working directory is the executable's folder, or the updater's own when the
                // path has no parent. Output and error are discarded, so no pipe links the new
                // launcher to the updater, which exits right after.
                new ProcessBuilder(relaunchCommand(target))
                        .directory(target.getParent() == null ? null : target.getParent().toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start(); // not awaited; the updater exits right after logging
                log.accept("Launcher relancé : " + target);
                log.accept("[auto-update] commande de relance : " + String.join(" ", relaunchCommand(target)));
            } catch (IOException e) {
                log.accept("Redémarrage impossible : " + e);
            }
        }, () -> log.accept("Aucune cible de redémarrage connue."));
        return Result.SUCCESS;
    }

    /**
     * Processes still running from {@code installation}, probed up to once
     * per 250 ms for at most {@code grace}. Stops waiting as soon as the
     * installation is clear. Test seam, like {@link #apply(Options, ElevatedRunner,
     * Consumer, Duration, ProcessProbe, Duration)}.
     */
    static List<String> stillRunning(ProcessProbe probe, Path installation, Duration grace) {
        // Local poll step, independent of the POLL_INTERVAL_MS that pollUntilGone uses.
        final long POLL_MS = 250;
        // The first probe happens before any wait, so a clear installation returns at once with an
        // empty list.
        List<String> blocking = probe.runningFrom(installation);
        long deadline = System.nanoTime() + grace.toNanos();
        // With a 3 s grace and a process that never exits, this probes about 13 times: once at the
        // start, then after each 250 ms sleep until the deadline passes. It returns the last list.
        while (!blocking.isEmpty() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // Stopping early returns whatever the last probe found, so an interrupt can still
                // yield INSTALLATION_IN_USE.
                Thread.currentThread().interrupt();
                break;
            }
            blocking = probe.runningFrom(installation);
        }
        return blocking;
    }

    /**
     * Waits for {@code pid} to disappear. An unknown PID means the launcher already
     * exited before the updater started.
     */
    static boolean awaitExit(long pid, Duration timeout) {
        // Empty when no process currently has this pid.
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isEmpty() || !handle.get().isAlive()) {
            return true;
        }
        try {
            // onExit completes when the process terminates. The wait is bounded in milliseconds,
            // so 60 s becomes 60000 ms.
            handle.get().onExit().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            // A timeout means the launcher is treated as still running, and apply aborts with
            // LAUNCHER_STILL_RUNNING.
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt also counts as not exited, so nothing gets installed.
            return false;
        } catch (ExecutionException | IllegalStateException e) {
            // onExit() failed: confirm by polling.
            return pollUntilGone(handle.get(), timeout);
        }
    }

    /**
     * Fallback when onExit cannot be used. It checks isAlive every 200 ms with a full timeout of
     * its own, counted from when the fallback starts. A final check after the deadline lets a
     * process that died during the last sleep still count as gone.
     */
    private static boolean pollUntilGone(ProcessHandle process, Duration timeout) {
        Instant deadline = Instant.now().plus(timeout);
        while (Instant.now().isBefore(deadline)) {
            if (!process.isAlive()) {
                return true;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !process.isAlive();
    }

    /**
     * Keys and values alternate strictly, and a repeated key keeps its last value. For example,
     * --pid 42 --installer a.msi --log-dir logs yields Options(42, a.msi, empty, logs). A trailing
     * --pid with nothing after it fails with a missing-value error.
     */
    static Options parse(String[] args) {
        Long pid = null;
        Path installer = null;
        Path relaunch = null;
        Path logDirectory = null;
        List<String> values = new ArrayList<>(List.of(args));
        for (int i = 0; i < values.size(); i++) {
            String key = values.get(i);
            // A bare value where a key is expected, such as a stray path, is rejected rather than
            // skipped.
            if (!key.startsWith("--")) {
                throw new IllegalArgumentException("argument inattendu : " + key);
            }
            // Every option takes a value; a trailing key is malformed.
            if (i + 1 >= values.size()) {
                throw new IllegalArgumentException("valeur manquante pour " + key);
            }
            // The index is advanced past the value here, so the loop's own increment lands on the
            // next key.
            i++;
            String value = values.get(i);
            switch (key) {
                case PID -> pid = Long.parseLong(value);
                case INSTALLER -> installer = Path.of(value);
                case RELAUNCH -> relaunch = Path.of(value);
                case LOG_DIR -> logDirectory = Path.of(value);
                default -> throw new IllegalArgumentException("option inconnue : " + key);
            }
        }
        // RELAUNCH is the only optional key. Left out, it becomes an empty Optional, and apply
        // then logs that no relaunch target is known.
        if (pid == null || installer == null || logDirectory == null) {
            throw new IllegalArgumentException("il faut au moins " + PID + ", " + INSTALLER + " et " + LOG_DIR);
        }
        return new Options(pid, installer, Optional.ofNullable(relaunch), logDirectory);
    }

    /** The relaunched launcher is started directly, without arguments. */
    static List<String> relaunchCommand(Path target) {
        // Used both to start the process and to log the command, so the logged line matches what
        // was run.
        return List.of(target.toString());
    }

    static Path logFile(Path logDirectory) {
        // Local time at second resolution, so two runs started in the same second append to the
        // same file.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"));
        return logDirectory.resolve("updater-" + stamp + ".log");
    }

    /**
     * Each line opens, writes and closes the file separately, so lines already written are on disk
     * before System.exit. Creating the parent on every call lets logging work before the log
     * directory exists.
     */
    private static void append(Path file, String line) {
        // Lines are prefixed with Instant.toString, which is UTC, while the file name uses local
        // time.
        String entry = Instant.now() + " " + line + System.lineSeparator();
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Logging must never abort the update.
        }
    }

    /**
     * Failure to delete the package is logged but never changes the Result.
     */
    private static void deleteQuietly(Path path, Consumer<String> log) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.accept("Suppression impossible de " + path + " : " + e);
        }
    }

    /**
     * relaunch is Optional because --relaunch may be omitted; parse guarantees the other
     * components are set.
     */
    record Options(long pid, Path installer, Optional<Path> relaunch, Path logDirectory) {
    }

    /**
     * main maps only SUCCESS to exit code 0. UpdaterNotice maps each value to a dialog or to
     * silence.
     */
    enum Result {
        SUCCESS,
        /** Installed; a computer restart is required for full effect. */
        INSTALLED_RESTART_PENDING,
        /** Aborted before elevation: the launcher never closed. */
        LAUNCHER_STILL_RUNNING,
        /** Aborted: programs still run from the installation directory. */
        INSTALLATION_IN_USE,
        /**
         * The user refused elevation; the package is kept and no dialog is shown.
         */
        UAC_DECLINED,
        /**
         * Covers a runner IOException and any non-zero exit code not classified by an earlier
         * check.
         */
        INSTALLATION_FAILED,
        /** The installer itself requested a Windows restart (1641) — always reported as a problem. */
        REBOOT_INITIATED_BY_INSTALLER
    }

    /**
     * View of the OS process table for {@link #apply}'s in-use check: which
     * running processes execute from a given installation directory, plus a
     * diagnostic description used only for the log. Injected so tests drive the
     * orchestration with fakes; only {@link #liveProcesses()} queries the real system.
     */
    @FunctionalInterface
    interface ProcessProbe {
        /**
         * One description per blocking process; an empty list means the installation is clear.
         */
        List<String> runningFrom(Path installation);

        /**
         * Defaults to no lines, so a fake probe can be a lambda over runningFrom alone.
         */
        default List<String> describe(Path installation) {
            return List.of();
        }
    }

    /** Runs the installer with the platform's elevation; abstracted for tests. */
    @FunctionalInterface
    interface ElevatedRunner {
        /**
         * apply treats an IOException as INSTALLATION_FAILED and a DECLINED status as
         * UAC_DECLINED.
         */
        ElevatedLaunch run(Path installer) throws IOException;
    }

    static ProcessProbe liveProcesses() {
        // The updater's own pid is captured once and passed to both queries along with the
        // installation directory.
        long self = ProcessHandle.current().pid();
        return new ProcessProbe() {
            @Override
            public List<String> runningFrom(Path installation) {
                return InstallationProcesses.runningFrom(installation, self);
            }

            @Override
            public List<String> describe(Path installation) {
                return UpdateProcessDiagnostics.describe(installation, self);
            }
        };
    }

    static ElevatedRunner nativeElevation() {
        // Each call builds a new runner bounded by INSTALL_TIMEOUT.
        return new ElevatedInstaller(INSTALL_TIMEOUT);
    }
}
