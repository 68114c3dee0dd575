/*
 * Finds live processes whose executable lies under an installation directory, never counting the
 * checking process or its chain of living ancestors. A ProcessTable supplies the process snapshot,
 * parent links and commands. LIVE reads them from ProcessHandle, and the package-private overloads
 * accept another table. runningFrom first builds the excluded lineage with selfAndAncestors, then
 * filters the snapshot with isInside. launcherRoot climbs the same parent links, but only while
 * each ancestor runs from the installation. Both climbs stop at a missing parent, a repeated PID
 * or the depth limit.
 */
package fr.cymeza.launcher.updater;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Recherche des processus qui s'exécutent depuis l'installation en cours de mise à jour, pour
 * refuser de remplacer des fichiers encore utilisés.
 *
 * <p>Le processus de contrôle et ses ancêtres ne sont jamais comptés.</p>
 */
public final class InstallationProcesses {

    /** Profondeur maximale de remontée de la généalogie (anti-boucle sur arbre corrompu). */
    private static final int MAX_ANCESTRY = 64;

    /** Processus vu à un instant donné : PID + exécutable connu. */
    record Running(long pid, String command) {
    }

    /** Vue instantanée de la table des processus (branchable pour les tests). */
    interface ProcessTable {
        /** Tous les processus vivants dont la commande est connue. */
        Stream<Running> alive();

        /** PID du parent, absent si introuvable ou déjà terminé. */
        Optional<Long> parentOf(long pid);

        /** Chemin de l'exécutable d'un processus vivant, si l'OS l'expose. */
        Optional<String> commandOf(long pid);
    }

    /** Vue réelle sur les processus du système. */
    static final ProcessTable LIVE = new ProcessTable() {
        @Override
        public Stream<Running> alive() {
            // Processes whose executable path the OS does not expose are dropped here, so they can
            // never be reported as running from the installation.
            return ProcessHandle.allProcesses()
                    .filter(ProcessHandle::isAlive)
                    .flatMap(handle -> handle.info().command()
                            .map(command -> new Running(handle.pid(), command))
                            .stream());
        }

        @Override
        public Optional<Long> parentOf(long pid) {
            // A parent that has already exited is reported as absent, which ends any climb in
            // selfAndAncestors or launcherRoot.
            return ProcessHandle.of(pid)
                    .flatMap(ProcessHandle::parent)
                    .filter(ProcessHandle::isAlive)
                    .map(ProcessHandle::pid);
        }

        @Override
        public Optional<String> commandOf(long pid) {
            // Empty for a PID that is gone or whose executable path is not exposed. launcherRoot
            // then stops at that ancestor.
            return ProcessHandle.of(pid)
                    .filter(ProcessHandle::isAlive)
                    .flatMap(handle -> handle.info().command());
        }
    };

    private InstallationProcesses() {
    }

    /**
     * Commandes des processus encore actifs s'exécutant depuis le dossier d'installation.
     *
     * @param excludedPid processus exclu du contrôle (avec ses ancêtres)
     */
    public static List<String> runningFrom(Path installation, long excludedPid) {
        return runningFrom(installation, excludedPid, LIVE);
    }

    /** Variante testable : identique, mais la table des processus est injectée. */
    static List<String> runningFrom(Path installation, long excludedPid, ProcessTable table) {
        Objects.requireNonNull(installation, "installation");
        // Excluding ancestors means that a native executable from the installation hosting this
        // JVM does not count against its own update.
        Set<Long> excluded = selfAndAncestors(excludedPid, table);
        // try-with-resources closes the stream. Each match is formatted as its command plus PID,
        // for example ...\bin\tool.exe (pid 4120). An empty list means nothing blocks.
        try (Stream<Running> processes = table.alive()) {
            return processes
                    .filter(running -> !excluded.contains(running.pid()))
                    .filter(running -> isInside(running.command(), installation))
                    .map(running -> running.command() + " (pid " + running.pid() + ")")
                    .toList();
        }
    }

    /** PID courant plus tous ses ancêtres vivants (anti-boucle sur arbre corrompu). */
    static Set<Long> selfAndAncestors(long pid, ProcessTable table) {
        // Insertion order keeps the chain from the given PID upward, and the diagnostics list the
        // lineage in that order.
        Set<Long> chain = new LinkedHashSet<>();
        chain.add(pid);
        long current = pid;
        // Example: 4120 with parent 300 and grandparent 8, whose parent is unknown, yields {4120,
        // 300, 8}. If 8 pointed back to 4120, add would return false and the climb would stop with
        // the same set. The set never exceeds 65 PIDs.
        for (int depth = 0; depth < MAX_ANCESTRY; depth++) {
            Optional<Long> parent = table.parentOf(current);
            // Boucle sur un arbre corrompu ou PID recyclé : la remontée s'arrête net.
            if (parent.isEmpty() || !chain.add(parent.get())) {
                break;
            }
            current = parent.get();
        }
        return chain;
    }

    /**
     * Ancêtre le plus haut du launcher dont la chaîne continue d'ancêtres s'exécute depuis
     * le dossier d'installation (par exemple le lanceur natif jpackage qui héberge la JVM).
     */
    public static long launcherRoot(long launcherPid, Path installation) {
        return launcherRoot(launcherPid, installation, LIVE);
    }

    /**
     * Unlike selfAndAncestors, each parent must also run from the installation to be adopted. The
     * first parent outside it, or with an unknown command, stops the climb, and the last
     * qualifying ancestor is returned. Example: launcher 500 under host 400 inside the
     * installation, under a shell 12 outside it, returns 400. With no qualifying parent the result
     * is launcherPid itself.
     */
    static long launcherRoot(long launcherPid, Path installation, ProcessTable table) {
        Set<Long> visited = new LinkedHashSet<>();
        visited.add(launcherPid);
        long root = launcherPid;
        for (int depth = 0; depth < MAX_ANCESTRY; depth++) {
            Optional<Long> parent = table.parentOf(root);
            if (parent.isEmpty() || !visited.add(parent.get())) {
                break;
            }
            Optional<String> parentCommand = table.commandOf(parent.get());
            if (parentCommand.isEmpty() || !isInside(parentCommand.get(), installation)) {
                break;
            }
            root = parent.get();
        }
        return root;
    }

    /**
     * Dossier d'installation déduit de la cible de relance : le dossier parent de
     * l'exécutable relancé.
     */
    public static Optional<Path> installationOf(Optional<Path> relaunchTarget) {
        // An empty target gives an empty result. A target whose absolute path has no parent also
        // gives empty, because Optional.map turns a null result into empty.
        return relaunchTarget.map(Path::toAbsolutePath).map(Path::getParent);
    }

    /** Vrai si l'exécutable se trouve dans le dossier donné (comparaison insensible à la casse). */
    static boolean isInside(String command, Path directory) {
        try {
            // Both sides are made absolute, normalized and lowercased with ROOT, so ".." segments
            // and letter case cannot change the answer.
            String file = Path.of(command).toAbsolutePath().normalize().toString()
                    .toLowerCase(Locale.ROOT);
            String root = directory.toAbsolutePath().normalize().toString()
                    .toLowerCase(Locale.ROOT);
            // Appending the separator stops a sibling folder sharing the prefix from matching.
            // With root c:\game, c:\games\x.exe is outside while c:\game\x.exe is inside. A root
            // that already ends in a separator, such as a drive root, is used as is.
            String prefix = root.endsWith("\\") || root.endsWith("/") ? root : root + File.separator;
            return file.startsWith(prefix);
        } catch (InvalidPathException exeNonFs) {
            // Commande qui n'est pas un chemin valide : non concernée.
            return false;
        }
    }
}
