/*
 * Value object for one moment of an update, holding file counts, byte counts and a transfer rate.
 * Its helpers turn these into a fraction, a percentage and French display texts.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.FileUtils;

import java.util.Locale;

/** Immutable progress state reported by the update engine. */
public record ProgressSnapshot(
        String stage,
        String detail,
        int processedFiles,
        int totalFiles,
        long transferredBytes,
        long totalBytes,
        double bytesPerSecond
) {

    /** Sentinel meaning "indeterminate" for the fraction. */
    public static final double INDETERMINATE = -1;

    public static ProgressSnapshot stage(String stage) {
        return new ProgressSnapshot(stage, "", 0, 0, 0, 0, 0);
    }

    public static ProgressSnapshot files(String stage, String detail, int processed, int total) {
        return new ProgressSnapshot(stage, detail, processed, total, 0, 0, 0);
    }

    /** Progress in [0, 1], or {@value #INDETERMINATE} when it cannot be computed. */
    public double fraction() {
        // Byte counts take priority over file counts: 50 of 200 bytes gives 0.25 whatever the file
        // counts say, and values above 1 are clamped.
        if (totalBytes > 0) {
            return Math.min(1, (double) transferredBytes / (double) totalBytes);
        }
        if (totalFiles > 0) {
            return Math.min(1, (double) processedFiles / (double) totalFiles);
        }
        // Reached by stage() snapshots, whose totals are all zero, so percent() then returns -1.
        return INDETERMINATE;
    }

    public String filesText(String verb) {
        if (totalFiles <= 0) {
            return "";
        }
        return String.format(Locale.FRANCE, "%d / %d fichiers %s", processedFiles, totalFiles, verb);
    }

    public String transferText() {
        if (totalBytes <= 0) {
            return "";
        }
        String sizes = FileUtils.humanReadableSize(transferredBytes) + " / " + FileUtils.humanReadableSize(totalBytes);
        if (bytesPerSecond <= 0) {
            return sizes;
        }
        // The speed is appended only when positive, truncated to whole bytes per second.
        return sizes + " · " + FileUtils.humanReadableSize((long) bytesPerSecond) + "/s";
    }

    /** Percentage [0,100], or -1 when indeterminate. */
    public int percent() {
        double fraction = fraction();
        // Rounds instead of truncating, so a fraction of 0.996 shows as 100.
        return fraction < 0 ? -1 : (int) Math.round(fraction * 100);
    }
}
