/*
 * Deletes from the game directory the files that a previous install recorded but the new manifest
 * no longer lists. It reports each such path as deleted, already missing or refused. clean gets
 * the obsolete paths from ManagedFiles.obsoleteAgainst and resolves each one under the normalized
 * game directory. It deletes only regular files that FileUtils.isInsideDirectoryOnDisk accepts,
 * then prunes the folders that each deletion leaves empty. A failure on one path never stops the
 * loop; the path goes to the refused list instead.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Supprime les fichiers retirés du pack par la mise à jour.
 *
 * <p>Tout ce qui sort du dossier de jeu est refusé : le chemin mémorisé ne doit
 * jamais pouvoir viser autre chose que ce dossier.</p>
 */
public final class ObsoleteFileCleaner {

    private static final Logger LOG = Logger.of(ObsoleteFileCleaner.class);

    private final Path gameDirectory;

    /**
     * @param deleted chemins relatifs effectivement effacés
     * @param missing fichiers mémorisés mais déjà absents du disque
     * @param refused chemins écartés (invalides, hors dossier, pas des fichiers, suppression impossible)
     */
    public record Result(List<String> deleted, List<String> missing, List<String> refused) {
        /**
         * List.copyOf freezes the three lists, so a Result cannot change after clean returns, and
         * it throws NullPointerException on a null list or element.
         */
        public Result {
            deleted = List.copyOf(deleted);
            missing = List.copyOf(missing);
            refused = List.copyOf(refused);
        }

        public static Result empty() {
            return new Result(List.of(), List.of(), List.of());
        }

        public int deletedCount() {
            return deleted.size();
        }

        /**
         * Only deletions count as a change, since missing or refused paths leave the disk as it
         * was.
         */
        public boolean changedSomething() {
            return !deleted.isEmpty();
        }
    }

    public ObsoleteFileCleaner(Path gameDirectory) {
        // The directory is made absolute and normalized once, so the equals and startsWith tests
        // in removeEmptyParents compare paths of the same form.
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
    }

    /**
     * Supprime tout ce que {@code previous} déclarait et que {@code manifest} ne
     * contient plus.
     *
     * <p>Un chemin invalide ou douteux est ignoré et signalé, pas tenté.</p>
     */
    public Result clean(ManagedFiles previous, Manifest manifest) {
        List<String> obsolete = previous.obsoleteAgainst(manifest);
        if (obsolete.isEmpty()) {
            return Result.empty();
        }

        List<String> deleted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<String> refused = new ArrayList<>();

        for (String relativePath : obsolete) {
            Path target;
            try {
                // resolve can throw InvalidPathException for a name the platform rejects; catching
                // RuntimeException refuses that one entry instead of aborting the pass.
                target = gameDirectory.resolve(relativePath).normalize();
            } catch (RuntimeException e) {
                LOG.error("Chemin obsolète invalide, suppression refusée : %s", relativePath);
                refused.add(relativePath);
                continue;
            }

            // This check comes before exists and delete, so a path outside the game directory is
            // never touched.
            if (!FileUtils.isInsideDirectoryOnDisk(gameDirectory, target)) {
                LOG.error("Suppression hors du dossier de jeu refusée : %s", relativePath);
                refused.add(relativePath);
                continue;
            }

            // Files.exists follows links, so a dangling symbolic link counts as missing rather
            // than being deleted.
            if (!Files.exists(target)) {
                missing.add(relativePath);
                continue;
            }

            // Un "fichier" devenu dossier ne doit pas être effacé : son contenu
            // appartient peut-être à l'utilisateur, pas à l'ancien fichier.
            if (!Files.isRegularFile(target)) {
                LOG.warn("Suppression refusée, ce n'est pas un fichier : %s", relativePath);
                refused.add(relativePath);
                continue;
            }

            try {
                Files.delete(target);
                LOG.info("Fichier obsolète supprimé : %s", relativePath);
                deleted.add(relativePath);
                // Pruning runs only after a successful deletion, starting from the deleted file's
                // own folder.
                removeEmptyParents(target);
            } catch (IOException e) {
                LOG.warn("Suppression impossible de %s : %s", relativePath, e.getMessage());
                refused.add(relativePath);
            }
        }

        LOG.info("Nettoyage : %d supprimé(s), %d déjà absent(s), %d refusé(s)",
                deleted.size(), missing.size(), refused.size());
        return new Result(deleted, missing, refused);
    }

    /**
     * Retire les dossiers devenus vides après une suppression, sans jamais toucher
     * au dossier de jeu ni à ses sous-dossiers directs.
     */
    private void removeEmptyParents(Path deletedFile) {
        for (Path directory = deletedFile.getParent();
             directory != null;
             directory = directory.getParent()) {

            // The walk stops at the game directory itself, at any direct child of it, or once
            // outside it. Deleting "mods/sub/x.jar" may remove an empty "mods/sub" but never
            // "mods".
            if (directory.equals(gameDirectory)
                    || gameDirectory.equals(directory.getParent())
                    || !directory.startsWith(gameDirectory)) {
                return;
            }
            // NOFOLLOW_LINKS means a symbolic link to a folder is not treated as a directory to
            // remove, and the walk stops there.
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) || !isEmpty(directory)) {
                return;
            }
            try {
                // Files.delete refuses a directory that is not empty, so anything created after
                // the isEmpty check is kept.
                Files.delete(directory);
                LOG.debug("Dossier vide retiré : %s", gameDirectory.relativize(directory));
            } catch (IOException e) {
                // Un dossier qui ne peut pas être retiré n'a pas d'importance : il est vide.
                LOG.debug("Dossier vide conservé (%s) : %s", directory, e.getMessage());
                return;
            }
        }
    }

    private static boolean isEmpty(Path directory) {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            // Reading a single child is enough to decide; the stream is closed by
            // try-with-resources.
            return !children.iterator().hasNext();
        } catch (IOException e) {
            // Dans le doute, on ne touche à rien : la suppression de dossier est sans retour.
            return false;
        }
    }
}
