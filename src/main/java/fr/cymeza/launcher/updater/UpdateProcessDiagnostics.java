/*
 * Builds a readable report of the same process check done by InstallationProcesses, one entry per
 * process with a verdict, without changing which processes block. inspect marks each member of the
 * selfAndAncestors lineage AUTORISE. It then scans the live snapshot, marking every non-lineage
 * process under the installation BLOQUANT and only counting java executables found elsewhere.
 * describe renders the entries through Entry.describe, and describeProcess prints one PID with its
 * parent.
 */
package fr.cymeza.launcher.updater;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** Diagnostic textuel du contrôle de processus sans affaiblir son verdict binaire. */
public final class UpdateProcessDiagnostics {

    public enum Verdict {
        AUTORISE,
        BLOQUANT
    }

    /**
     * parentPid is boxed so an unknown parent can be null, which prints as "?". pid -1 marks the
     * single summary entry for java processes outside the installation.
     */
    public record Entry(
            long pid,
            String executable,
            Long parentPid,
            String role,
            Verdict verdict,
            String reason) {

        public String describe() {
            // Locale.ROOT keeps the number formatting independent of the user's locale. A line
            // reads like "AUTORISE pid=4120 parent=300 exe=... rôle=... raison=...".
            return String.format(
                    Locale.ROOT,
                    "%s pid=%d parent=%s exe=%s rôle=%s raison=%s",
                    verdict,
                    pid,
                    parentPid == null ? "?" : parentPid.toString(),
                    executable,
                    role,
                    reason);
        }
    }

    private UpdateProcessDiagnostics() {
    }

    public static List<String> describe(Path installation, long currentPid) {
        return inspect(installation, currentPid, InstallationProcesses.LIVE).stream()
                .map(Entry::describe)
                .toList();
    }

    /** Identité et parent d'un PID unique. */
    public static String describeProcess(long pid) {
        return describeProcess(pid, InstallationProcesses.LIVE);
    }

    static String describeProcess(long pid, InstallationProcesses.ProcessTable table) {
        // The parent is looked up once and reused. Any unknown field, including a parent whose
        // command is not exposed, prints as "?".
        Optional<Long> parent = table.parentOf(pid);
        return String.format(
                Locale.ROOT,
                "pid=%d exe=%s parent=%s exe-parent=%s",
                pid,
                table.commandOf(pid).orElse("?"),
                parent.map(String::valueOf).orElse("?"),
                parent.flatMap(table::commandOf).orElse("?"));
    }

    static List<Entry> inspect(
            Path installation,
            long currentPid,
            InstallationProcesses.ProcessTable table) {
        // This is the lineage that runningFrom excludes, so every AUTORISE entry below is a
        // process that check ignores.
        Set<Long> lineage = InstallationProcesses.selfAndAncestors(currentPid, table);
        List<Entry> entries = new ArrayList<>();

        for (long pid : lineage) {
            // A command that is not exposed becomes "?". It is kept away from isInside and is
            // therefore classed as outside the installation.
            String command = table.commandOf(pid).orElse("?");
            boolean inside = !"?".equals(command)
                    && InstallationProcesses.isInside(command, installation);
            String role;
            String reason;
            // Roles are chosen in order: the checking PID first, then an ancestor inside the
            // installation, then any other ancestor. All of them get AUTORISE.
            if (pid == currentPid) {
                role = "processus courant (launcher ou updater qui effectue le contrôle)";
                reason = "c'est lui qui contrôle : jamais compté";
            } else if (inside) {
                role = "parent natif jpackage du launcher courant";
                reason = "ancêtre du processus courant : héberge la JVM du launcher, "
                        + "ce n'est pas un jeu";
            } else {
                role = "ancêtre hors installation";
                reason = "ancêtre du processus courant, hors du dossier d'installation";
            }
            entries.add(new Entry(
                    pid,
                    command,
                    table.parentOf(pid).orElse(null),
                    role,
                    Verdict.AUTORISE,
                    reason));
        }

        long thirdPartyJava = 0L;
        try (Stream<InstallationProcesses.Running> processes = table.alive()) {
            // toList runs inside the try, so the loop walks a fixed list taken before the stream
            // is closed.
            for (InstallationProcesses.Running process : processes.toList()) {
                if (lineage.contains(process.pid())) {
                    continue;
                }
                // Outside processes never block; java ones are only counted. For example, three
                // outside javaw.exe processes yield one summary entry reading "3
                // java.exe/javaw.exe hors installation".
                if (!InstallationProcesses.isInside(process.command(), installation)) {
                    if (isJava(process.command())) {
                        thirdPartyJava++;
                    }
                    continue;
                }

                // runningFrom applies the same lineage and isInside filter, so the BLOQUANT
                // entries match the processes that check reports.
                entries.add(new Entry(
                        process.pid(),
                        process.command(),
                        table.parentOf(process.pid()).orElse(null),
                        roleInside(process.command(), installation),
                        Verdict.BLOQUANT,
                        "exécutable dans le dossier d'installation, hors de la lignée "
                                + "du processus courant"));
            }
        }

        if (thirdPartyJava > 0L) {
            entries.add(new Entry(
                    -1L,
                    thirdPartyJava + " java.exe/javaw.exe hors installation",
                    null,
                    "java tiers (JDK, IDE, autres applications)",
                    Verdict.AUTORISE,
                    "exécutable hors du dossier d'installation : jamais compté, "
                            + "quel que soit son nom"));
        }
        return entries;
    }

    /**
     * Labels a blocking process. java.exe or javaw.exe under runtime/bin of the installation is
     * taken as the game, and any other .exe directly in the installation directory as another
     * launcher. Anything else is a generic program. A command with no file name gets an empty name
     * and falls to the last case.
     */
    private static String roleInside(String command, Path installation) {
        Path file = Path.of(command);
        String name = file.getFileName() == null
                ? ""
                : file.getFileName().toString().toLowerCase(Locale.ROOT);
        Path runtimeBin = installation.resolve("runtime").resolve("bin");
        if ((name.equals("javaw.exe") || name.equals("java.exe"))
                && InstallationProcesses.isInside(command, runtimeBin)) {
            return "jeu CymeZa (Minecraft, runtime embarqué)";
        }
        // Comparison ignores case like isInside, but the parent must equal the installation
        // exactly, so .exe files in subfolders fall through to the generic label.
        if (name.endsWith(".exe") && file.getParent() != null
                && file.getParent().toAbsolutePath().normalize().toString()
                .equalsIgnoreCase(installation.toAbsolutePath().normalize().toString())) {
            return "autre instance du launcher, indépendante du launcher courant";
        }
        return "autre programme de l'installation";
    }

    /**
     * Matches Windows paths ending in \java.exe or \javaw.exe and slash paths ending in /java or
     * /javaw. The separator is part of the match, so a name such as myjava.exe does not count.
     */
    private static boolean isJava(String command) {
        String lower = command.toLowerCase(Locale.ROOT);
        return lower.endsWith("\\java.exe")
                || lower.endsWith("\\javaw.exe")
                || lower.endsWith("/java")
                || lower.endsWith("/javaw");
    }
}
