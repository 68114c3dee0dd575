/*
 * Orders severities by declaration, so isAtLeast filters by comparing ordinals: WARN passes an
 * INFO minimum.
 */
package fr.cymeza.launcher.util;

/** Niveaux de log par ordre de sévérité croissante. */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /** Vrai si ce niveau est au moins aussi sévère que {@code other}. */
    public boolean isAtLeast(LogLevel other) {
        return this.ordinal() >= other.ordinal();
    }
}
