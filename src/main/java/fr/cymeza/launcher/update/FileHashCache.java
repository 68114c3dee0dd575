/*
 * Keeps, for each normalized relative path, a SHA-256 together with the size and modification time
 * it was computed for, so a later check can return the stored digest without reading the file
 * while both values still match. load reads the JSON file through Gson. sha256 and remember update
 * entries in memory and mark the cache dirty, and retainOnly drops paths that are no longer
 * listed. save writes everything back only when something changed. Read and write failures are
 * logged and lead to hashes being recomputed.
 */
package fr.cymeza.launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Mémorise l'empreinte SHA-256 de chaque fichier accompagnée de sa taille et
 * de sa date de modification.
 *
 * <p>Quand taille et date n'ont pas bougé depuis la dernière vérification,
 * l'empreinte est réutilisée telle quelle : le fichier n'est pas relu.</p>
 *
 * <p>Un fichier modifié change de date ou de taille, donc il est relu et
 * recalculé.</p>
 */
public final class FileHashCache {

    private static final Logger LOG = Logger.of(FileHashCache.class);
    private static final Gson GSON = new Gson();

    private final Path file;
    /**
     * Keys come from key(), so lookups ignore case and the direction of the slashes.
     */
    private final Map<String, Item> items = new HashMap<>();
    /**
     * Set by put and by a retainOnly that removed keys, and cleared only by a successful save; a
     * freshly loaded cache is not dirty.
     */
    private boolean dirty;

    private FileHashCache(Path file) {
        this.file = file;
    }

    /** Cache sans fichier de sauvegarde. */
    public static FileHashCache inMemory() {
        // With a null file, save does nothing, so this cache is never written anywhere.
        return new FileHashCache(null);
    }

    public static FileHashCache load(Path file) {
        FileHashCache cache = new FileHashCache(file);
        // A null path or a missing file gives an empty cache.
        if (file == null || !Files.isRegularFile(file)) {
            return cache;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Stored stored = GSON.fromJson(reader, Stored.class);
            if (stored != null && stored.files != null) {
                stored.files.forEach((path, item) -> {
                    // Entries with a malformed digest are skipped one by one, and the rest of the
                    // file still loads.
                    if (path != null && item != null && HashUtils.isValidSha256(item.sha256)) {
                        cache.items.put(path, item);
                    }
                });
            }
        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            // Cache illisible : on repart de zéro, jamais d'erreur bloquante.
            LOG.warn("Cache des empreintes illisible, il sera recalculé : %s", e.getMessage());
            // Drops whatever was added before the failure, so a half-read file leaves no partial
            // entries.
            cache.items.clear();
        }
        return cache;
    }

    /**
     * Retourne l'empreinte du fichier, en la recalculant seulement si sa taille
     * ou sa date de modification ont changé.
     */
    public String sha256(String relativePath, Path target) throws IOException {
        // Attributes of the path itself, not of a link target; a missing file throws IOException
        // to the caller.
        BasicFileAttributes attributes = Files.readAttributes(
                target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        long size = attributes.size();
        long modified = attributes.lastModifiedTime().toMillis();

        String key = key(relativePath);
        Item cached = items.get(key);
        // Size and modification time in milliseconds must both match exactly; a file rewritten
        // with the same size but a new time is hashed again.
        if (cached != null && cached.size == size && cached.modified == modified) {
            return cached.sha256;
        }

        // The new digest replaces the old entry and marks the cache dirty, so save will write it.
        String computed = HashUtils.sha256(target);
        put(key, size, modified, computed);
        return computed;
    }

    /**
     * Enregistre l'empreinte connue d'un fichier : inutile de le relire à la
     * prochaine vérification.
     */
    public void remember(String relativePath, Path target, String sha256) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Records the current size and time with the given digest, lowercased; the digest is
            // not checked against the file here.
            put(key(relativePath), attributes.size(), attributes.lastModifiedTime().toMillis(),
                    sha256.toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            // Sans conséquence : le prochain contrôle relira le fichier.
            LOG.debug("Empreinte non mémorisée pour %s : %s", relativePath, e.getMessage());
        }
    }

    /** Jette les empreintes des fichiers qui ne figurent pas dans la liste. */
    public void retainOnly(Set<String> relativePaths) {
        Set<String> keys = new HashSet<>();
        for (String path : relativePaths) {
            keys.add(key(path));
        }
        // retainAll reports whether anything was removed, and only then does the file need
        // rewriting.
        if (items.keySet().retainAll(keys)) {
            dirty = true;
        }
    }

    public void save() {
        if (file == null || !dirty) {
            return;
        }
        Stored stored = new Stored();
        // The TreeMap sorts the keys, so the JSON is written in a stable order.
        stored.files = new TreeMap<>(items);
        try {
            FileUtils.writeAtomically(file, GSON.toJson(stored));
            // After a failed write the cache stays dirty, so a later save tries again.
            dirty = false;
        } catch (IOException e) {
            LOG.warn("Cache des empreintes non enregistré : %s", e.getMessage());
        }
    }

    private void put(String key, long size, long modified, String sha256) {
        Item item = new Item();
        item.size = size;
        item.modified = modified;
        item.sha256 = sha256;
        items.put(key, item);
        dirty = true;
    }

    // Clé normalisée : séparateurs '/' et casse ignorée.
    private static String key(String relativePath) {
        // Example: Mods\Foo.JAR and mods/foo.jar both give the key mods/foo.jar.
        return relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Layout of the JSON file: an object whose files member maps keys to Item objects.
     */
    private static final class Stored {
        Map<String, Item> files;
    }

    private static final class Item {
        long size;
        long modified;
        String sha256;
    }
}
