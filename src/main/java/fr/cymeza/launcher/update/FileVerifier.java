/*
 * Sorts every manifest entry into valid, missing or corrupted by inspecting the game directory; no
 * game file is changed, and only the optional hash cache is updated. Both public checks go through
 * verify, which resolves each entry, skips paths outside the directory, separates absent files
 * from present ones, and asks isDifferent to compare a present file first by size and then by
 * SHA-256. The FileHashCache, when given, is read in quick mode, refreshed in full mode, fed by
 * rememberInstalled after downloads, and pruned and saved by saveHashCache. Progress snapshots
 * count files, not bytes.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Vérifie l'état d'un dossier de jeu contre un {@link Manifest}.
 *
 * <p>Le contrôle « rapide » lit la taille dans le système de fichiers et,
 * si un cache est fourni, l'empreinte SHA-256 dans ce cache : il ne relit
 * pas un fichier inchangé. Le contrôle « complet » recalcule
 * systématiquement le SHA-256.</p>
 *
 * <p>Ne télécharge rien et ne modifie aucun fichier.</p>
 */
public final class FileVerifier {

    public static final String STAGE = "Vérification des fichiers...";

    private static final Logger LOG = Logger.of(FileVerifier.class);
    private static final long PROGRESS_INTERVAL_MS = 80L;

    private enum Mode { QUICK, FULL }

    private final Path gameDirectory;
    private final FileHashCache hashCache;

    public FileVerifier(Path gameDirectory) {
        this(gameDirectory, null);
    }

    /**
     * @param hashCache cache des empreintes, ou {@code null} pour un contrôle
     *                  rapide sur la taille seule
     */
    public FileVerifier(Path gameDirectory, FileHashCache hashCache) {
        // Made absolute and normalized once, so every resolve and containment check starts from
        // the same form of the directory.
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
        this.hashCache = hashCache;
    }

    /**
     * Contrôle rapide : taille, plus SHA-256 mémorisé tant que le fichier
     * n'a pas été touché si un cache est disponible.
     */
    public VerificationReport verifyQuick(Manifest manifest, ProgressListener listener) {
        return verify(manifest, listener, Mode.QUICK);
    }

    /** Vérification à la demande : SHA-256 systématique de chaque fichier. */
    public VerificationReport verifyFull(Manifest manifest, ProgressListener listener) {
        return verify(manifest, listener, Mode.FULL);
    }

    /**
     * Mémorise l'empreinte d'un fichier qui vient d'être téléchargé et validé.
     */
    public void rememberInstalled(ManifestEntry entry) {
        if (hashCache != null) {
            // Stores the manifest digest with the file's current size and time, so the next quick
            // check does not hash the file again.
            hashCache.remember(entry.path(), entry.resolveAgainst(gameDirectory), entry.sha256());
        }
    }

    /** Enregistre le cache et en jette les empreintes des fichiers disparus. */
    public void saveHashCache(Manifest manifest) {
        if (hashCache == null) {
            return;
        }
        // Built from the manifest paths; retainOnly normalizes them, so case and separator
        // differences between manifest and cache keys do not matter.
        Set<String> paths = new HashSet<>();
        for (ManifestEntry entry : manifest.files()) {
            paths.add(entry.path());
        }
        hashCache.retainOnly(paths);
        // Pruning first also removes the entries of files that left the manifest from the saved
        // JSON.
        hashCache.save();
    }

    private VerificationReport verify(Manifest manifest,
                                      ProgressListener listener, Mode mode) {
        ProgressListener progress = ProgressListener.orNoop(listener);
        List<ManifestEntry> entries = manifest.files();

        // An entry goes into at most one list; entries outside the directory and absent optional
        // files go into none.
        List<ManifestEntry> valid = new ArrayList<>();
        List<ManifestEntry> missing = new ArrayList<>();
        List<ManifestEntry> corrupted = new ArrayList<>();

        LOG.info("Vérification de %d fichiers (%s)",
                entries.size(), mode == Mode.FULL ? "complète" : hashCache != null ? "SHA-256 avec cache" : "rapide");
        progress.onProgress(ProgressSnapshot.files(STAGE, "", 0, entries.size()));

        // Starting at 0 makes the first entry always notify.
        long lastNotification = 0;
        for (int i = 0; i < entries.size(); i++) {
            ManifestEntry entry = entries.get(i);
            Path target = entry.resolveAgainst(gameDirectory);

            // Checked before the file system is touched, so a path that leaves the directory is
            // never read, only logged.
            if (!FileUtils.isInsideDirectory(gameDirectory, target)) {
                LOG.error("Entrée hors du dossier de jeu ignorée : %s", entry.path());
            } else if (!Files.isRegularFile(target)) {
                // Un fichier optionnel absent n'est pas un problème.
                if (entry.required()) {
                    LOG.warn("Fichier manquant : %s", entry.path());
                    missing.add(entry);
                } else {
                    LOG.debug("Fichier optionnel absent, ignoré : %s", entry.path());
                }
            } else if (isDifferent(entry, target, mode)) {
                LOG.warn("Fichier différent du manifest : %s", entry.path());
                corrupted.add(entry);
            } else {
                valid.add(entry);
            }

            long now = System.currentTimeMillis();
            boolean last = (i == entries.size() - 1);
            // Throttled like the downloader, but the last entry always notifies, so the listener
            // ends on N of N even when it comes within 80 ms of the previous snapshot.
            if (last || now - lastNotification >= PROGRESS_INTERVAL_MS) {
                lastNotification = now;
                // i + 1 counts the entry just handled; with 3 entries the final snapshot reports 3
                // of 3.
                progress.onProgress(ProgressSnapshot.files(STAGE, entry.path(), i + 1, entries.size()));
            }
        }

        VerificationReport report = new VerificationReport(valid, missing, corrupted);
        LOG.info("Vérification terminée : %s", report.details());
        return report;
    }

    /**
     * Dit si le fichier ne correspond pas au manifest. Un fichier illisible
     * est considéré comme différent.
     */
    private boolean isDifferent(ManifestEntry entry, Path target, Mode mode) {
        try {
            // Une taille différente est le signe le moins coûteux d'un
            // écart : inutile de calculer une empreinte qui ne peut pas
            // correspondre.
            if (entry.size() > 0 && Files.size(target) != entry.size()) {
                return true;
            }

            if (mode == Mode.FULL) {
                // Full mode never reads the cache, but it refreshes the cache with the digest just
                // computed so that a later quick check can reuse it.
                String actual = HashUtils.sha256(target);
                if (hashCache != null) {
                    hashCache.remember(entry.path(), target, actual);
                }
                return !HashUtils.matches(entry.sha256(), actual);
            }

            if (hashCache == null) {
                return false; // contrôle rapide seul : la taille suffit
            }
            // Quick mode with a cache: hashCache.sha256 hashes again only when size or time
            // changed since the digest was stored. With a manifest size of 0, this line alone
            // decides.
            return !HashUtils.matches(entry.sha256(), hashCache.sha256(entry.path(), target));
        } catch (IOException e) {
            LOG.warn("Lecture impossible de %s : %s", entry.path(), e.getMessage());
            // An unreadable file counts as corrupted, so it joins the files to fetch again instead
            // of stopping the verification.
            return true;
        }
    }

    /** Validation ponctuelle d'un fichier (taille si déclarée + SHA-256). */
    public static boolean isValid(ManifestEntry entry, Path file) {
        // Check that uses no cache: a regular file, the declared size when it is positive, then a
        // full SHA-256; any IOException means the file is not valid.
        try {
            if (!Files.isRegularFile(file)) {
                return false;
            }
            if (entry.size() > 0 && Files.size(file) != entry.size()) {
                return false;
            }
            return HashUtils.matches(entry.sha256(), HashUtils.sha256(file));
        } catch (IOException e) {
            return false;
        }
    }

    public Path gameDirectory() {
        return gameDirectory;
    }
}
