/*
 * Fans each accepted message out to the console, a per-day file under a configured directory and a
 * bounded in-memory history, then notifies subscribers. Instances only carry a source label; all
 * other state is static and shared, and the console, history and file writes happen under one lock
 * so lines from different threads never interleave. File output stays off until initFileOutput
 * succeeds, and any later disk failure turns it off again by nulling the directory. Subscribers
 * are called after the lock is released. writeErrorReport appends to a separate undated file in
 * the same directory and only works while file output is on.
 */
package fr.cymeza.launcher.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Journalisation simple de l'application : chaque message est diffusé vers la console (stdout / stderr), vers
 * un fichier journal quotidien écrit sur disque, et vers un tampon en mémoire transmis aux abonnés.</p>
 *
 * <p>Les écritures vers la console, le tampon mémoire et le fichier sont sérialisées par un verrou unique.
 * En cas d'échec d'écriture sur disque (dossier absent, permissions, disque plein), la sortie fichier est
 * abandonnée après un avertissement et la journalisation continue sur la seule sortie console.</p>
 *
 * <p>Le rapport d'erreur ({@link #writeErrorReport}) est distinct des journaux quotidiens : un fichier unique
 * {@code launcher.log} qui accumule une section horodatée par erreur (titre, environnement, pile d'appels).</p>
 */
public final class Logger {

    /** Nombre de lignes conservées en mémoire. */
    private static final int MEMORY_BUFFER_SIZE = 500;

    /**
     * Day part of the daily file name, giving launcher-yyyy-MM-dd.log, so each calendar day gets
     * its own file.
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Nom du fichier unique (non daté) qui reçoit les rapports d'erreur ; ce n'est pas un journal, juste un carnet d'erreurs. */
    public static final String ERROR_REPORT_FILE = "launcher.log";

    /** Verrou unique sérialisant console, tampon mémoire et écriture fichier. */
    private static final Object LOCK = new Object();

    /**
     * Last accepted entries, oldest first; guarded by LOCK and trimmed in log, so the 501st entry
     * evicts the first.
     */
    private static final Deque<LogEntry> RECENT = new ArrayDeque<>();
    /**
     * Copy-on-write so log can iterate outside LOCK while listeners are added or removed
     * concurrently.
     */
    private static final List<LogListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Volatile because log reads it without taking LOCK; a change is seen by the next call on any
     * thread.
     */
    private static volatile LogLevel minimumLevel = LogLevel.INFO;

    /**
     * Null means file output is off: never initialised, directory creation failed, or a write
     * failed. Guarded by LOCK like the three fields below.
     */
    private static Path logDirectory;
    /**
     * Still set after shutdown, since closeQuietly only clears writer.
     */
    private static Path currentFile;
    private static Writer writer;
    /**
     * Day the open file was created for; compared with today on every write to switch files after
     * midnight.
     */
    private static LocalDate currentFileDate;

    private final String source;

    private Logger(String source) {
        this.source = source;
    }

    /** Crée un logger nommé d'après la classe donnée. */
    public static Logger of(Class<?> type) {
        // Uses the simple name, so classes with the same name in different packages share a label.
        return new Logger(type.getSimpleName());
    }

    /** Crée un logger avec une étiquette libre (thread, sous-système). */
    public static Logger of(String source) {
        return new Logger(source);
    }

    // Configuration globale

    /**
     * Active l'écriture fichier dans {@code directory} et en crée le dossier si besoin. En cas d'échec (dossier
     * impossible à créer), l'écriture fichier est simplement désactivée.
     */
    public static void initFileOutput(Path directory) {
        // Any open writer is closed first, so calling this again switches directories cleanly.
        synchronized (LOCK) {
            closeQuietly();
            logDirectory = directory;
            try {
                Files.createDirectories(directory);
                openFileForToday();
            } catch (IOException e) {
                // Failure in either directory creation or opening today's file leaves file output
                // disabled; console output is unaffected.
                logDirectory = null;
                System.err.println("[WARN] Impossible d'initialiser le fichier de log : " + e.getMessage());
            }
        }
    }

    /** Règle le niveau minimal (en dessous duquel les messages sont écartés). */
    public static void setMinimumLevel(LogLevel level) {
        // Null resets to INFO rather than disabling filtering.
        minimumLevel = level == null ? LogLevel.INFO : level;
    }

    /** Niveau minimal actuellement appliqué. */
    public static LogLevel minimumLevel() {
        return minimumLevel;
    }

    /** Journal quotidien en cours d'écriture, ou {@code null} si l'écriture fichier n'a jamais été initialisée. */
    public static Path currentLogFile() {
        synchronized (LOCK) {
            return currentFile;
        }
    }

    /** Dossier contenant les fichiers journaux, ou {@code null} si non initialisé. */
    public static Path logDirectory() {
        synchronized (LOCK) {
            return logDirectory;
        }
    }

    // Abonnés

    public static void addListener(LogListener listener) {
        // Null is ignored so log never has to check; adding the same listener twice makes it run
        // twice per entry.
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(LogListener listener) {
        // Removes a single occurrence.
        LISTENERS.remove(listener);
    }

    /** Copie des lignes gardées en mémoire, du plus ancien au plus récent. */
    public static List<LogEntry> recentEntries() {
        synchronized (LOCK) {
            // Copied under LOCK so callers get a snapshot that later log calls cannot modify.
            return new ArrayList<>(RECENT);
        }
    }

    /** Ferme le fichier journal courant. */
    public static void shutdown() {
        synchronized (LOCK) {
            // Only the writer is closed; logDirectory stays set, so a later log call reopens
            // today's file.
            closeQuietly();
        }
    }

    // Émission

    public void debug(String message, Object... args) {
        // Arguments are formatted before log checks the level, so discarded DEBUG messages still
        // pay for formatting.
        log(LogLevel.DEBUG, format(message, args), null);
    }

    public void info(String message, Object... args) {
        log(LogLevel.INFO, format(message, args), null);
    }

    public void warn(String message, Object... args) {
        log(LogLevel.WARN, format(message, args), null);
    }

    public void error(String message, Object... args) {
        log(LogLevel.ERROR, format(message, args), null);
    }

    /**
     * Picked over the varargs error when the second argument is a Throwable, since a fixed-arity
     * match wins; the message is then used verbatim.
     */
    public void error(String message, Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }

    private void log(LogLevel level, String message, Throwable throwable) {
        // With a WARN minimum, INFO (ordinal 1) is below WARN (ordinal 2) and returns before any
        // work.
        if (!level.isAtLeast(minimumLevel)) {
            return;
        }
        // Entry and line are built before taking LOCK to keep the critical section short.
        LogEntry entry = new LogEntry(LocalDateTime.now(), level, source, message);
        String line = entry.toFileLine();
        synchronized (LOCK) {
            RECENT.addLast(entry);
            while (RECENT.size() > MEMORY_BUFFER_SIZE) {
                RECENT.removeFirst();
            }
            if (level == LogLevel.ERROR) {
                // ERROR goes to stderr, other levels to stdout.
                System.err.println(line);
            } else {
                System.out.println(line);
            }
            if (throwable != null) {
                // Only the error(String, Throwable) path passes a throwable, so a trace always
                // follows an ERROR line on stderr.
                throwable.printStackTrace(System.err);
            }
            // Runs with LOCK held, which writeToFile relies on for the writer fields.
            writeToFile(line, throwable);
        }
        // Listeners run outside LOCK, so a slow listener does not block other threads.
        for (LogListener listener : LISTENERS) {
            try {
                listener.onLog(entry);
            } catch (RuntimeException ignored) {
                // Un abonné défaillant ne doit jamais casser la journalisation.
            }
        }
    }

    /**
     * Applique le formatage façon {@link String#format} si des arguments sont fournis, sinon renvoie le message
     * tel quel (évite de devoir échapper les {@code %} des messages sans argument). Un échec de formatage (mauvais
     * nombre ou type d'arguments) renvoie le modèle brut au lieu de lever une exception dans le contexte de log.
     */
    private static String format(String message, Object... args) {
        // Without arguments the text is returned untouched, so a message such as 100% done needs
        // no escaping.
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException ignored) {
            return message;
        }
    }

    private static void writeToFile(String line, Throwable throwable) {
        // Silent here; the warning was printed when file output was disabled.
        if (logDirectory == null) {
            return;
        }
        try {
            // Opens a file when none is open (first write, after shutdown or a failure) or when
            // the day changed, so a line written just after midnight lands in the new day's file.
            if (writer == null || !LocalDate.now().equals(currentFileDate)) {
                openFileForToday();
            }
            writer.write(line);
            writer.write(System.lineSeparator());
            if (throwable != null) {
                // printStackTrace ends every line itself, so no separator is appended after the
                // trace.
                writer.write(stackTraceOf(throwable));
            }
            // Flushed per line so the file holds everything written so far if the process dies.
            writer.flush();
        } catch (IOException | UncheckedIOException e) {
            // Disque plein, droits insuffisants, etc. : on abandonne l'écriture fichier après un avertissement
            // (la sortie console est déjà faite).
            System.err.println("[WARN] Écriture du log impossible : " + e.getMessage());
            closeQuietly();
            // Stops all later file writes and error reports until initFileOutput is called again.
            logDirectory = null;
        }
    }

    private static void openFileForToday() throws IOException {
        // Closes the previous day's writer before replacing it.
        closeQuietly();
        currentFileDate = LocalDate.now();
        // Requires a non-null logDirectory; both callers set or check it first.
        currentFile = logDirectory.resolve("launcher-" + FILE_DATE.format(currentFileDate) + ".log");
        // CREATE with APPEND keeps earlier lines when the launcher restarts on the same day.
        writer = Files.newBufferedWriter(currentFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /**
     * Needs no lock; renders the same text printStackTrace writes, causes included, for both the
     * daily file and error reports.
     */
    public static String stackTraceOf(Throwable throwable) {
        StringWriter out = new StringWriter();
        try (PrintWriter printer = new PrintWriter(out)) {
            throwable.printStackTrace(printer);
        }
        return out.toString();
    }

    /**
     * Ajoute une section au rapport {@code launcher.log} (créé si absent) : horodatage, titre, environnement de la
     * machine et pile d'appels.
     *
     * @param title titre de la section
     * @param throwable erreur à décrire (peut être {@code null})
     * @return chemin du rapport, ou {@code null} si l'écriture n'a pas abouti
     */
    public static Path writeErrorReport(String title, Throwable throwable) {
        // Held for the whole append so concurrent sections don't mix; SystemInfo.describe may log
        // a warning, which re-enters LOCK on the same thread.
        synchronized (LOCK) {
            // Null when file output was never set up or was disabled by a write failure.
            if (logDirectory == null) {
                return null;
            }
            Path file = logDirectory.resolve(ERROR_REPORT_FILE);
            try {
                appendErrorReport(file, title, throwable);
                return file;
            } catch (IOException | RuntimeException e) {
                System.err.println("[WARN] Écriture du rapport d'erreur impossible : " + e.getMessage());
                return null;
            }
        }
    }

    /** Écrit la section de rapport dans {@code file} (créé si absent). */
    static void appendErrorReport(Path file, String title, Throwable throwable) throws IOException {
        // Independent of logDirectory, so it can write to any path; the whole section is built
        // before a single write.
        String separator = System.lineSeparator();
        StringBuilder report = new StringBuilder()
                .append("==== ").append(LocalDateTime.now()).append(" — ").append(title).append(separator)
                .append("Machine : ").append(SystemInfo.describe()).append(separator);
        // A null throwable gives a section with only the heading and machine lines.
        if (throwable != null) {
            report.append(stackTraceOf(throwable));
        }
        // Trailing blank line separates this section from the next one appended.
        report.append(separator);
        Files.writeString(file, report, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /**
     * Callers hold LOCK, since this touches the shared writer.
     */
    private static void closeQuietly() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Échec de fermeture ignoré.
            }
            // Cleared even when close fails, so the next write opens a fresh writer instead of
            // reusing a broken one.
            writer = null;
        }
    }

    /** Abonné aux nouvelles lignes de log. */
    @FunctionalInterface
    public interface LogListener {
        /**
         * Called on the logging thread outside LOCK; a RuntimeException thrown here is swallowed
         * by log.
         */
        void onLog(LogEntry entry);
    }
}
