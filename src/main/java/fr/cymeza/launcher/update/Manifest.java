/*
 * Describes the pack the launcher must install: its version, the Minecraft and modloader versions
 * it targets, and its ManifestEntry files, usually filled in by Gson. validate must run before any
 * download. It checks each entry against a UrlPolicy, which also rewrites entry paths into
 * normalized form. It then rejects paths that repeat when case is ignored, and any path that is
 * also the parent folder of another. describeMismatch compares the target versions with the
 * launcher's settings, and the accessors replace missing fields with defaults so callers never see
 * null.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.config.UrlPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Catalogue de ce qui doit exister dans le dossier de jeu.
 *
 * <p>Le manifest dit quels fichiers télécharger et fournit l'inventaire du pack.</p>
 */
public final class Manifest {

    /** Version du pack. */
    private String packVersion;

    /** Version de Minecraft requise. */
    private String minecraftVersion;

    /** Modloader attendu. */
    private String modLoader;

    /** Version du modloader requise. */
    private String modLoaderVersion;

    /** Liste des fichiers du pack. */
    private List<ManifestEntry> files = new ArrayList<>();

    /** Constructeur réservé à Gson. */
    private Manifest() {}

    public Manifest(
            String packVersion,
            String minecraftVersion,
            String modLoader,
            String modLoaderVersion,
            List<ManifestEntry> files) {
        this.packVersion = packVersion;
        this.minecraftVersion = minecraftVersion;
        this.modLoader = modLoader;
        this.modLoaderVersion = modLoaderVersion;
        // The caller's list is copied, so later changes to it do not alter this manifest.
        this.files = new ArrayList<>(files);
    }

    /** Version du pack, "inconnue" si elle est absente. */
    public String packVersion() {
        return packVersion == null ? "inconnue" : packVersion;
    }

    public String minecraftVersion() {
        return minecraftVersion == null ? "" : minecraftVersion;
    }

    public String modLoader() {
        return modLoader == null ? "" : modLoader;
    }

    public String modLoaderVersion() {
        return modLoaderVersion == null ? "" : modLoaderVersion;
    }

    /** Liste des fichiers du pack, lecture seule. Jamais {@code null}. */
    public List<ManifestEntry> files() {
        // Gson runs the private constructor, so files is null only when the JSON sets it to null
        // explicitly.
        return files == null ? List.of() : Collections.unmodifiableList(files);
    }

    /** Taille totale, en octets, du pack vu par le manifest. */
    public long totalSize() {
        // Sums the declared sizes: entries of 100 and 250 bytes give 350.
        return files().stream().mapToLong(ManifestEntry::size).sum();
    }

    /**
     * Rejette un manifest incohérent avant tout téléchargement.
     * Les sources sont exigées en HTTPS — cas par défaut.
     */
    public void validate() {
        validate(UrlPolicy.HTTPS_ONLY);
    }

    /**
     * Variante avec politique d'URL explicite.
     */
    public void validate(UrlPolicy policy) {
        if (packVersion == null || packVersion.isBlank()) {
            throw new IllegalArgumentException("Manifest sans packVersion");
        }
        // Tested on the raw field rather than files(), so an explicit null list fails here instead
        // of passing as empty.
        if (files == null) {
            throw new IllegalArgumentException("Manifest sans liste de fichiers");
        }

        Set<String> seen = new HashSet<>();
        for (ManifestEntry entry : files) {
            if (entry == null) {
                throw new IllegalArgumentException("Entrée de manifest nulle");
            }
            // entry.validate replaces the entry's path with its normalized form, so the duplicate
            // check below sees "mods\\A.jar" as "mods/A.jar".
            entry.validate(policy);
            // Locale.ROOT keeps the lowercasing independent of the system locale.
            if (!seen.add(entry.path().toLowerCase(Locale.ROOT))) {
                // Sur Windows et macOS par défaut, "Mods/X.jar" et "mods/x.jar" sont le même
                // fichier : les doublons sont comparés sans tenir compte de la casse.
                throw new IllegalArgumentException("Chemin dupliqué dans le manifest : " + entry.path());
            }
        }

        // "config" et "config/a.toml" ne peuvent pas coexister : un même chemin ne peut
        // pas être à la fois un fichier installé et un dossier parent d'autres fichiers.
        for (String path : seen) {
            // Every prefix ending just before a '/' is a parent folder. For "config/sub/a.toml",
            // both "config" and "config/sub" are looked up in seen. Because seen holds lowercased
            // paths, a file "Config" also clashes with "config/a.toml". Empty segments were
            // refused earlier, so slash is never 0 for a real prefix.
            int slash = path.indexOf('/');
            while (slash > 0) {
                String parent = path.substring(0, slash);
                if (seen.contains(parent)) {
                    throw new IllegalArgumentException(
                            "Chemin déclaré à la fois comme fichier et comme dossier : " + parent);
                }
                slash = path.indexOf('/', slash + 1);
            }
        }
    }

    /**
     * Vérifie la compatibilité avec la configuration du launcher.
     *
     * @return description des écarts, ou {@code null} s'ils concordent tous
     */
    public String describeMismatch(
            String expectedMinecraftVersion,
            String expectedModLoader,
            String expectedModLoaderVersion) {

        StringBuilder issues = new StringBuilder();
        appendMismatch(issues, "Minecraft", minecraftVersion(), expectedMinecraftVersion);
        appendMismatch(issues, "modloader", modLoader(), expectedModLoader);
        appendMismatch(issues, "version du modloader", modLoaderVersion(), expectedModLoaderVersion);

        // trim drops the trailing space left by the last ". " separator; null means that every
        // compared value matched or was skipped.
        return issues.length() == 0 ? null : issues.toString().trim();
    }

    private static void appendMismatch(StringBuilder issues, String label, String actual, String expected) {
        // A value missing on either side is skipped, not reported: a manifest without a modLoader
        // never fails that check.
        if (actual.isBlank() || expected == null || expected.isBlank()) {
            return;
        }
        // The comparison ignores case, so "Fabric" and "fabric" match.
        if (!actual.equalsIgnoreCase(expected)) {
            issues.append(label)
                    .append(" : manifest ").append(actual)
                    .append(", launcher ").append(expected)
                    .append(". ");
        }
    }

    @Override
    public String toString() {
        return "Manifest{packVersion=" + packVersion()
                + ", minecraft=" + minecraftVersion()
                + ", modLoader=" + modLoader() + " " + modLoaderVersion()
                + ", fichiers=" + files().size() + "}";
    }
}
