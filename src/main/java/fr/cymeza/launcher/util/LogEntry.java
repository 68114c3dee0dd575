/*
 * One accepted log message, built by Logger and kept in its history before it is handed to the
 * listeners. toFileLine gives the full line printed to the console and written to the daily file;
 * toDisplayLine gives the shorter line shown in the main screen's log console.
 */
package fr.cymeza.launcher.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Ligne de journal : horodatage, niveau, source et message.
 *
 * @param timestamp moment de l'émission
 * @param level     niveau du message
 * @param source    étiquette de la source (classe, sous-système)
 * @param message   message déjà formaté
 */
public record LogEntry(LocalDateTime timestamp, LogLevel level, String source, String message) {

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Ligne complète écrite sur la console et dans le journal quotidien. */
    public String toFileLine() {
        return String.format("%s [%s] %s - %s", FILE_TIME.format(timestamp), level, source, message);
    }

    /** Ligne courte affichée dans la console de l'écran principal. */
    public String toDisplayLine() {
        return String.format("[%s] %s %s", DISPLAY_TIME.format(timestamp), level, message);
    }
}
