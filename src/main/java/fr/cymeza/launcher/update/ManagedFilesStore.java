/*
 * Persists, as pretty-printed JSON, the relative paths the launcher installed for one game
 * directory, so a later update can compare them with the new manifest and delete only those. load
 * reads the file into the private StoredManagedFiles shape and re-checks every path with
 * ManifestEntry.validatePath. It returns an empty ManagedFiles whenever the file is absent, empty,
 * malformed or tied to another directory. save writes the same shape back, and clear removes the
 * file. The store holds no state besides the file path, so each load reads the disk afresh.
 */
package fr.cymeza.launcher.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Persiste sur disque la liste des fichiers déclarés par le manifest.
 *
 * <p>Cette liste sert exclusivement à repérer les fichiers retirés du pack entre
 * deux mises à jour, donc à supprimer uniquement ce que le launcher a lui-même
 * installé — jamais les saves, screenshots ou mods ajoutés à la main, qui n'y
 * figurent pas.</p>
 *
 * <p><b>Règle de sécurité :</b> en cas de doute, le store renvoie une liste vide.
 * Un fichier illisible ne doit jamais se transformer en ordre de suppression.</p>
 */
public final class ManagedFilesStore {

    private static final Logger LOG = Logger.of(ManagedFilesStore.class);
    /**
     * One shared Gson instance serves both load and save; pretty printing keeps the stored file
     * readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Forme écrite sur disque.
     */
    private static final class StoredManagedFiles {
        /**
         * Fields mirror the JSON keys one to one, and any of them may be null when the file omits
         * a key, which load absorbs through sanitize and parseInstant.
         */
        String packVersion;
        String gameDirectory;
        List<String> files;
        String updatedAt;
    }

    private final Path file;

    /**
     * @param file fichier de stockage
     */
    public ManagedFilesStore(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    /**
     * Lit la liste mémorisée pour ce dossier de jeu.
     *
     * <p>Toute difficulté de lecture produit une liste vide, ce qui est le seul
     * comportement acceptable pour une opération destructive.</p>
     */
    public ManagedFiles load(Path gameDirectory) {
        // A null directory becomes the empty string, and any other is made absolute and normalized
        // before it is handed to ManagedFiles.
        String currentGameDirectory = normalize(gameDirectory);
        if (!Files.isRegularFile(file)) {
            return ManagedFiles.empty(currentGameDirectory);
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson returns null rather than throwing when the reader holds no JSON value at all,
            // such as an empty file, hence the null check below.
            StoredManagedFiles stored = GSON.fromJson(reader, StoredManagedFiles.class);
            if (stored == null) {
                LOG.warn("Liste des fichiers gérés vide, aucune suppression ne sera tentée");
                return ManagedFiles.empty(currentGameDirectory);
            }

            // Invalid entries are dropped one by one instead of rejecting the whole list, and a
            // null files array gives an empty set.
            Set<String> paths = sanitize(stored.files);
            ManagedFiles managed = new ManagedFiles(
                    stored.packVersion,
                    stored.gameDirectory,
                    paths,
                    parseInstant(stored.updatedAt));

            if (!managed.appliesTo(currentGameDirectory)) {
                // La liste visait un autre dossier de jeu.
                LOG.warn("Liste des fichiers gérés rattachée à un autre dossier (%s), ignorée",
                        managed.gameDirectory());
                return ManagedFiles.empty(currentGameDirectory);
            }
            return managed;
        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            // Disk errors and Gson parse failures all end here with an empty list, so an
            // unreadable file never leads to a deletion.
            LOG.warn("Liste des fichiers gérés illisible (%s), remise à zéro : %s",
                    file, e.getMessage());
            return ManagedFiles.empty(currentGameDirectory);
        }
    }

    /**
     * Enregistre la liste des fichiers gérés.
     */
    public void save(ManagedFiles managed) {
        StoredManagedFiles stored = new StoredManagedFiles();
        stored.packVersion = managed.packVersion();
        stored.gameDirectory = managed.gameDirectory();
        // The files are copied into a plain ArrayList so Gson writes them as a JSON array, in the
        // collection's iteration order.
        stored.files = new ArrayList<>(managed.files());
        // Instant.toString writes the ISO-8601 form, which parseInstant reads back with
        // Instant.parse.
        stored.updatedAt = managed.updatedAt().toString();

        try {
            FileUtils.writeAtomically(file, GSON.toJson(stored));
            // This line runs only when the write did not throw.
            LOG.debug("Liste des fichiers gérés enregistrée : %d entrée(s)", stored.files.size());
        } catch (IOException e) {
            // L'échec est journalisé sans interrompre l'appelant.
            LOG.error("Impossible d'enregistrer la liste des fichiers gérés : " + e.getMessage(), e);
        }
    }

    /**
     * Oublie la liste mémorisée.
     */
    public void clear() {
        FileUtils.deleteIfExists(file);
    }

    /**
     * Rejoue {@link ManifestEntry#validatePath(String)} : ces chemins proviennent
     * d'un fichier local, mais rien ne garantit qu'il n'a pas été altéré.
     */
    private static Set<String> sanitize(List<String> raw) {
        // LinkedHashSet keeps first-seen order and collapses duplicates: "mods\\a.jar" and
        // "mods/a.jar" both normalize to "mods/a.jar" and are kept once.
        Set<String> paths = new LinkedHashSet<>();
        if (raw == null) {
            return paths;
        }
        for (String candidate : raw) {
            try {
                paths.add(ManifestEntry.validatePath(candidate));
            } catch (IllegalArgumentException e) {
                LOG.warn("Chemin géré invalide ignoré : %s", candidate);
            }
        }
        return paths;
    }

    private static Instant parseInstant(String value) {
        try {
            // A missing or unparseable timestamp becomes Instant.EPOCH instead of failing the
            // load, so a bad date never discards an otherwise valid list.
            return value == null ? Instant.EPOCH : Instant.parse(value);
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }

    private static String normalize(Path gameDirectory) {
        return gameDirectory == null ? "" : gameDirectory.toAbsolutePath().normalize().toString();
    }
}
