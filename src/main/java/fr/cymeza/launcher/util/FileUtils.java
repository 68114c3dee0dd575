/*
 * Static file helpers shared by the updater, installers and settings: French size labels, atomic
 * text writes (temporary file beside the target, then a move), quiet deletion, lexical and on-disk
 * containment checks that keep every write and delete inside the game directory, and opening a
 * folder in the desktop's file manager.
 */
package fr.cymeza.launcher.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

/** Utilitaires de fichiers. */
public final class FileUtils {

    private static final Logger LOG = Logger.of(FileUtils.class);
    private static final String[] UNITS = {"Ko", "Mo", "Go", "To"};

    private FileUtils() {
    }

    /** Taille lisible en unités françaises : {@code 512 o}, {@code 1,5 Mo}. */
    public static String humanReadableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " o";
        }
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.FRANCE, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Écrit le texte (UTF-8) dans un fichier temporaire voisin puis le déplace sur la cible ; les dossiers
     * parents manquants sont créés.
     */
    public static void writeAtomically(Path target, String content) throws IOException {
        Path absolute = target.toAbsolutePath();
        Path parent = absolute.getParent();
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, absolute.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            deleteIfExists(temporary);
        }
    }

    /** Supprime le fichier s'il existe ; un échec est seulement journalisé. */
    public static void deleteIfExists(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.warn("Suppression impossible : %s (%s)", path, e.getMessage());
        }
    }

    /** Vrai si {@code target}, une fois normalisé, est sous {@code directory} (contrôle lexical). */
    public static boolean isInsideDirectory(Path directory, Path target) {
        Path base = directory.toAbsolutePath().normalize();
        Path candidate = target.toAbsolutePath().normalize();
        return !candidate.equals(base) && candidate.startsWith(base);
    }

    /**
     * Comme {@link #isInsideDirectory}, sur les chemins réels : les liens des parties existantes sont suivis.
     * La cible peut ne pas exister encore. Faux en cas de doute.
     */
    public static boolean isInsideDirectoryOnDisk(Path directory, Path target) {
        try {
            if (!isInsideDirectory(directory, target)) {
                return false;
            }
            Path base = directory.toAbsolutePath().normalize();
            Path realBase = Files.exists(base) ? base.toRealPath() : base;
            return isInsideDirectory(realBase, realPathOfExistingPart(target.toAbsolutePath().normalize()));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Chemin réel de la plus longue partie existante, complété des noms qui n'existent pas encore. */
    private static Path realPathOfExistingPart(Path path) throws IOException {
        Path existing = path;
        Path rest = null;
        while (existing != null && !Files.exists(existing)) {
            Path name = existing.getFileName();
            rest = rest == null ? name : name.resolve(rest);
            existing = existing.getParent();
        }
        if (existing == null) {
            return path;
        }
        Path real = existing.toRealPath();
        return rest == null ? real : real.resolve(rest);
    }

    public static String readString(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Crée le dossier (et ses parents) s'il n'existe pas. */
    public static void ensureDirectory(Path directory) throws IOException {
        Files.createDirectories(directory);
    }

    /** Ouvre le dossier dans le gestionnaire de fichiers du système ; faux en cas d'échec. */
    public static boolean openInSystemExplorer(Path directory) {
        String path = directory.toAbsolutePath().toString();
        List<String> command = SystemInfo.isWindows() ? List.of("explorer.exe", path)
                : SystemInfo.isMac() ? List.of("open", path)
                : List.of("xdg-open", path);
        try {
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Ouverture du dossier impossible : %s", e.getMessage());
            return false;
        }
    }
}
