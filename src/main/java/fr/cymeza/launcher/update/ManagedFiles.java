/*
 * Immutable record of the relative paths the launcher installed, with the pack version, the game
 * directory and the time of the update. The compact constructor replaces null or blank components
 * with neutral values, so every accessor returns non-null. obsoleteAgainst compares the stored set
 * with a manifest to find files that are no longer listed.
 */
package fr.cymeza.launcher.update;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Liste des fichiers que le launcher a lui-même installés, accompagnée de la
 * version du pack correspondante.
 *
 * <p>C'est elle qui rend possible le nettoyage des fichiers obsolètes sans
 * toucher à ce que le launcher n'a pas installé.</p>
 */
public record ManagedFiles(String packVersion,
                           String gameDirectory,
                           Set<String> files,
                           Instant updatedAt) {

    /** Version inconnue. */
    public static final String UNKNOWN_VERSION = "—";

    public ManagedFiles {
        // Null or blank becomes UNKNOWN_VERSION.
        packVersion = packVersion == null || packVersion.isBlank() ? UNKNOWN_VERSION : packVersion;
        gameDirectory = gameDirectory == null ? "" : gameDirectory;
        // Copied into an unmodifiable LinkedHashSet, so later changes to the caller's set do not
        // reach the record, and iteration keeps the caller's order.
        files = files == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(files));
        // EPOCH marks a list that has never been updated.
        updatedAt = updatedAt == null ? Instant.EPOCH : updatedAt;
    }

    /** État vierge, avant toute installation par le launcher. */
    public static ManagedFiles empty(String gameDirectory) {
        return new ManagedFiles(UNKNOWN_VERSION, gameDirectory, Set.of(), Instant.EPOCH);
    }

    /** Vrai tant que le launcher n'a rien installé lui-même. */
    public boolean isEmpty() {
        return files.isEmpty();
    }

    /** Vrai si ce fichier figure dans la liste des fichiers installés par le launcher. */
    public boolean manages(String relativePath) {
        // Exact lookup that respects case, unlike obsoleteAgainst.
        return files.contains(relativePath);
    }

    /**
     * Vrai si cette liste a été enregistrée pour ce dossier, ou sans dossier
     * précisé.
     */
    public boolean appliesTo(String currentGameDirectory) {
        // A blank stored directory applies to any directory; otherwise the two strings must be
        // exactly equal, with no path normalization.
        return gameDirectory.isBlank() || gameDirectory.equals(currentGameDirectory);
    }

    /**
     * Fichiers que cette liste connaît mais que le manifest ne désigne plus,
     * comparés sans tenir compte de la casse.
     */
    public List<String> obsoleteAgainst(Manifest manifest) {
        // Example: files mods/A.jar and mods/b.jar against a manifest that lists mods/a.jar give
        // [mods/b.jar], returned with its stored casing.
        Set<String> current = new LinkedHashSet<>();
        for (ManifestEntry entry : manifest.files()) {
            current.add(entry.path().toLowerCase(Locale.ROOT));
        }
        return files.stream()
                .filter(path -> !current.contains(path.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /** Vrai si la version enregistrée est celle du manifest. */
    public boolean hasSameVersionAs(Manifest manifest) {
        // Plain string equality, so versions that differ only in case or spacing count as
        // different.
        return packVersion.equals(manifest.packVersion());
    }
}
