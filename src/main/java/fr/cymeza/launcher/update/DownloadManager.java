/*
 * Downloads manifest entries into the game directory one at a time, with retries, so that a file
 * reaches its final path only after its size and SHA-256 have been checked. downloadAll adds up
 * the announced sizes, then calls the private download for each entry. download resolves and
 * checks the target path, streams the bytes through transferTo into a fresh temporary file while
 * hashing them, validates the result and hands the file to moveIntoPlace. One ProgressState for
 * the whole run receives every chunk through the ByteSink interface and turns it into throttled
 * ProgressSnapshot notifications. The first entry that fails ends downloadAll with its
 * UpdateException, and files installed before it stay in place.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Stream;

/**
 * Téléchargeur de fichiers du modpack avec vérification SHA-256 stricte.
 *
 * <p>Chaque fichier est d'abord téléchargé dans un dossier temporaire, son
 * empreinte SHA-256 est calculée à la volée pendant le transfert, puis le
 * fichier n'est déplacé à sa place définitive qu'après validation de la
 * taille et de l'empreinte. Un fichier en erreur n'écrase jamais l'existant
 * et est supprimé si la tentative échoue.</p>
 *
 * <p>Le téléchargement est délégué à un {@link FileTransport}, HTTP par
 * défaut. Le flux est fermé après chaque tentative.</p>
 */
public final class DownloadManager {

    public static final String STAGE = "Téléchargement CymeZa";

    private static final Logger LOG = Logger.of(DownloadManager.class);

    /**
     * Chunk size for each read from the remote stream, 65 536 bytes; each chunk is written, hashed
     * and reported to the sink before the next read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Minimum gap between two notifications triggered by received bytes; completeFile ignores it.
     */
    private static final long PROGRESS_INTERVAL_MS = 80L;

    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * With the defaults, a file that always fails costs three attempts and two pauses, about 1 000
     * ms of waiting, because no pause follows the last attempt.
     */
    private static final long DEFAULT_RETRY_DELAY_MS = 500L;

    /**
     * Shared staging directory for the .part files; it is created on demand before each attempt
     * and swept by cleanTemporaryFiles.
     */
    private final Path tempDirectory;
    private final FileTransport transport;
    /**
     * Plain mutable fields read by the retry loop; the setters clamp them so the loop always runs
     * at least once and never sleeps for a negative time.
     */
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private long retryDelayMs = DEFAULT_RETRY_DELAY_MS;

    public DownloadManager(Path tempDirectory) {
        // Uses an HttpFileTransport built with its default constructor.
        this(tempDirectory, new HttpFileTransport());
    }

    public DownloadManager(Path tempDirectory, FileTransport transport) {
        this.tempDirectory = tempDirectory;
        this.transport = transport;
    }

    public void setMaxAttempts(int maxAttempts) {
        // Zero or a negative value becomes 1, so download always makes at least one attempt.
        this.maxAttempts = Math.max(1, maxAttempts);
    }

    public void setRetryDelayMs(long retryDelayMs) {
        // A negative delay becomes 0, which pauseBeforeRetry treats as no pause at all.
        this.retryDelayMs = Math.max(0L, retryDelayMs);
    }

    /**
     * Télécharge toutes les entrées dans l'ordre, avec la progression globale
     * (octets téléchargés sur la taille totale de la liste).
     *
     * @return le nombre de fichiers installés
     */
    public int downloadAll(List<ManifestEntry> entries,
                           Path gameDirectory,
                           ProgressListener listener) throws UpdateException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        // An empty list returns before any notification, so the listener receives nothing in that
        // case.
        if (entries.isEmpty()) {
            return 0;
        }

        // La progression globale se cale sur la taille annoncée par le
        // manifest ; pendant un fichier, elle avance avec les octets
        // réellement reçus.
        long totalBytes = entries.stream().mapToLong(ManifestEntry::size).sum();
        // A single meter is shared by every file of the run and is fed from ProgressState.accept.
        TransferMeter meter = new TransferMeter();
        // Carries the counters across the loop; with entries of 10 and 30 bytes, totalBytes is 40,
        // and the snapshot sent after the first file reports 10 of 40 bytes and 1 of 2 files.
        ProgressState state = new ProgressState(progress, entries.size(), totalBytes, meter);

        LOG.info("Téléchargement de %d fichier(s) — %s", entries.size(), FileUtils.humanReadableSize(totalBytes));
        // Initial snapshot at zero, so the listener can show the stage and totals before the first
        // byte arrives.
        progress.onProgress(new ProgressSnapshot(STAGE, "", 0, entries.size(), 0L, totalBytes, 0.0));

        for (ManifestEntry entry : entries) {
            LOG.info("Téléchargement %s", entry.path());
            // Sets the path shown in snapshots and zeroes the per-file count; it must come before
            // download so the chunks are attributed to this entry.
            state.startFile(entry.path());

            // Le fichier en place n'est remplacé qu'après validation : si ce
            // téléchargement échoue, il reste intact.
            download(entry, gameDirectory, state);
            // Reached only when download returned normally; an exception skips it and leaves
            // downloadAll, so the counts never include a failed file. The announced size is added
            // rather than the bytes received, which keeps the final total equal to totalBytes.
            state.completeFile(entry.size());
        }

        LOG.info("Installation terminée : %d fichier(s), %s",
                state.completedFiles(), FileUtils.humanReadableSize(state.completedBytes()));
        // Equals entries.size() here, since any failure would have thrown before this point.
        return state.completedFiles();
    }

    /** Destinataire des octets reçus pendant un téléchargement. */
    private interface ByteSink {

        /**
         * Called once per chunk with the number of bytes just written to the temporary file.
         */
        void accept(long receivedBytes);

        /** Une tentative a échoué : ce qui avait été compté ne vaut rien. */
        void resetCurrentFile();

        /**
         * Sink that does nothing, used by the public single-file download, which reports no
         * progress.
         */
        ByteSink IGNORED = new ByteSink() {
            @Override
            public void accept(long receivedBytes) {
            }

            @Override
            public void resetCurrentFile() {
            }
        };
    }

    /**
     * Suit la progression pendant un téléchargement.
     *
     * <p>Compte les octets reçus pour le fichier en cours et mesure le débit ;
     * les notifications sont espacées d'au moins
     * {@code PROGRESS_INTERVAL_MS}.</p>
     */
    private static final class ProgressState implements ByteSink {

        private final ProgressListener progress;
        private final int totalFiles;
        private final long totalBytes;
        private final TransferMeter meter;

        /**
         * A snapshot shows completedBytes + currentFileBytes, so currentFileBytes is zeroed at
         * each new file, each attempt and each completion to keep bytes from being counted twice.
         */
        private String currentPath = "";
        private long currentFileBytes;
        private long completedBytes;
        private int completedFiles;
        /**
         * Starts at 0, so the first chunk of the run always triggers a notification.
         */
        private long lastNotificationMs;

        private ProgressState(ProgressListener progress, int totalFiles,
                              long totalBytes, TransferMeter meter) {
            this.progress = progress;
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;
            this.meter = meter;
        }

        private void startFile(String path) {
            this.currentPath = path;
            this.currentFileBytes = 0L;
        }

        private void completeFile(long size) {
            completedBytes += size;
            completedFiles++;
            // Cleared because these bytes are now part of completedBytes and must not be added a
            // second time.
            currentFileBytes = 0L;
            // Always notifies, whatever the interval, so every finished file is shown even if it
            // ended within 80 ms of the previous update.
            notifyNow();
        }

        private int completedFiles() {
            return completedFiles;
        }

        private long completedBytes() {
            return completedBytes;
        }

        @Override
        public void accept(long receivedBytes) {
            currentFileBytes += receivedBytes;
            // Every chunk reaches the meter, whether or not a notification follows.
            meter.record(receivedBytes);

            long now = System.currentTimeMillis();
            // Throttle example: after a notification at 0 ms, a chunk at 50 ms is counted
            // silently, and the first chunk at or after 80 ms sends a snapshot that includes both.
            if (now - lastNotificationMs >= PROGRESS_INTERVAL_MS) {
                notifyNow();
            }
        }

        @Override
        public void resetCurrentFile() {
            // Called before every attempt, so a retried file restarts its count at zero instead of
            // adding to the bytes of the failed attempt.
            currentFileBytes = 0L;
        }

        private void notifyNow() {
            lastNotificationMs = System.currentTimeMillis();
            progress.onProgress(new ProgressSnapshot(STAGE, currentPath,
                    completedFiles, totalFiles,
                    completedBytes + currentFileBytes, totalBytes,
                    meter.bytesPerSecond()));
        }
    }

    /**
     * Télécharge une entrée et la valide. Réessaie jusqu'au nombre maximal de
     * tentatives en cas d'échec.
     */
    public void download(ManifestEntry entry, Path gameDirectory) throws UpdateException {
        // Same validation and retries, with progress discarded.
        download(entry, gameDirectory, ByteSink.IGNORED);
    }

    /**
     * Makes up to maxAttempts attempts and returns normally only once a validated file has been
     * moved onto the target; otherwise it throws the last attempt's UpdateException. Nothing is
     * written under gameDirectory before validation succeeds.
     */
    private void download(ManifestEntry entry, Path gameDirectory, ByteSink sink)
            throws UpdateException {

        Path target = entry.resolveAgainst(gameDirectory);

        // Défense en profondeur : le chemin résolu doit rester dans le
        // dossier de jeu.
        if (!FileUtils.isInsideDirectoryOnDisk(gameDirectory, target)) {
            throw new UpdateException("Chemin de fichier refusé, hors du dossier de jeu : " + entry.path());
        }

        // Kept across attempts, so the exception finally thrown describes the last failure; a size
        // mismatch on attempt 1 is replaced by a network error on attempt 2.
        UpdateException lastError = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            Path temporary = null;
            // Zeroes the sink's count for this file before each attempt, the first included.
            sink.resetCurrentFile();
            try {
                // A new, uniquely named file for each attempt, so a half-written file from a
                // failed attempt is never reused; prepareTempDirectory recreates the directory if
                // it has disappeared.
                temporary = Files.createTempFile(prepareTempDirectory(), "cymeza-", ".part");

                String actualHash = transferTo(entry, temporary, sink);

                // Measured on disk after transferTo has closed its streams, so it counts
                // everything written to the file.
                long actualSize = Files.size(temporary);
                // A manifest size of 0 turns the size check off and leaves the decision to the
                // hash. Example: 1 024 bytes expected and 1 000 received throws, which leads to a
                // new attempt.
                if (entry.size() > 0L && actualSize != entry.size()) {
                    throw new UpdateException("Taille invalide pour " + entry.path()
                            + " (attendu " + entry.size() + " o, reçu " + actualSize + " o)");
                }
                if (!HashUtils.matches(entry.sha256(), actualHash)) {
                    // Jamais de bypass : un fichier au mauvais SHA-256 ne
                    // s'installe pas.
                    throw new UpdateException("SHA-256 invalide pour " + entry.path()
                            + " (attendu " + entry.sha256() + ", obtenu " + actualHash + ")");
                }

                LOG.debug("SHA-256 valide : %s", entry.path());
                moveIntoPlace(temporary, target, gameDirectory);
                // Cleared once the move has succeeded, so the finally block deletes nothing; if
                // moveIntoPlace throws, temporary is still set and the staged file is removed.
                temporary = null;
                return;
            } catch (UpdateException e) {
                // Validation and path failures are retried like transfer errors, so a path refused
                // by moveIntoPlace is also tried maxAttempts times.
                lastError = e;
                LOG.warn("Tentative %d/%d : %s", attempt, maxAttempts, e.getMessage());
            } catch (IOException e) {
                // An IOException from the transport, the file system or the move is wrapped with
                // the entry path and kept as the cause.
                lastError = new UpdateException("Échec du téléchargement de " + entry.path() + " : " + e.getMessage(), e);
                LOG.warn("Tentative %d/%d échouée pour %s : %s", attempt, maxAttempts, entry.path(), e.getMessage());
            } finally {
                // Deletes the staged file whenever the attempt did not end in a successful move.
                if (temporary != null) {
                    FileUtils.deleteIfExists(temporary);
                }
            }
            // Only failed attempts reach this line, since success has already returned.
            pauseBeforeRetry(attempt);
        }

        LOG.error("Échec du téléchargement de %s après %d tentative(s)", entry.path(), maxAttempts);
        throw lastError == null
                ? new UpdateException("Échec du téléchargement de " + entry.path())
                : lastError;
    }

    /**
     * Copie le flux téléchargé vers le fichier temporaire tout en calculant
     * son SHA-256 en streaming : le fichier n'est jamais relu depuis le disque.
     */
    private String transferTo(ManifestEntry entry,
                              Path temporary,
                              ByteSink sink) throws IOException {
        // The URL from the manifest is parsed as it stands; the transport decides whether to
        // accept it.
        URI uri = URI.create(entry.url());
        MessageDigest digest = HashUtils.newDigest();

        // Resources close in reverse order, on success and on failure: the digest stream and the
        // file are flushed and closed before the remote file. The digest is read only after this
        // block, once every byte has gone through DigestOutputStream.
        try (FileTransport.RemoteFile remote = transport.open(uri);
             InputStream in = remote.stream();
             OutputStream fileOut = Files.newOutputStream(temporary);
             DigestOutputStream out = new DigestOutputStream(fileOut, digest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Reads until the end of the stream; a stream that ends early only produces a short
            // file, which the size or hash check in download then rejects.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Reported after the write, so progress never counts bytes that are not yet in the
                // temporary file.
                sink.accept(read);
            }
        }
        // Hex digest of exactly the bytes written to the temporary file; download compares it with
        // the manifest value.
        return HashUtils.toHex(digest.digest());
    }

    private Path prepareTempDirectory() throws IOException {
        // Called on every attempt instead of once at construction, so a directory deleted in the
        // meantime is recreated.
        Files.createDirectories(tempDirectory);
        return tempDirectory;
    }

    private void pauseBeforeRetry(int attempt) {
        // No sleep after the last attempt, because the loop ends right after it and the error is
        // thrown.
        if (retryDelayMs <= 0 || attempt >= maxAttempts) {
            return;
        }
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, and the next attempt starts
            // without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called only after size and hash have been validated: creates the missing parent directories,
     * checks again on disk that the target is inside the game directory, refuses a directory at
     * the target, then replaces any existing file.
     */
    private static void moveIntoPlace(Path temporary, Path target, Path gameDirectory)
            throws IOException, UpdateException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Nouveau contrôle sur le chemin réel après création des dossiers :
        // un lien dans les dossiers existants pourrait pointer hors du
        // dossier de jeu.
        if (!FileUtils.isInsideDirectoryOnDisk(gameDirectory, target)) {
            throw new UpdateException("Chemin de fichier refusé, hors du dossier de jeu : " + target);
        }

        // Un dossier ne se remplace jamais silencieusement : ce serait le
        // supprimer pour installer un fichier.
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new UpdateException("Un dossier occupe l'emplacement du fichier " + target
                    + " : il n'est pas remplacé automatiquement");
        }

        // Reached only when the target is absent, a regular file or a link; with NOFOLLOW_LINKS, a
        // link to a directory does not count as a directory, and REPLACE_EXISTING overwrites
        // whatever is there.
        try {
            Files.move(temporary, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // ATOMIC_MOVE fails, for instance with AtomicMoveNotSupportedException, when the
            // temporary directory is on another file store; the fallback still replaces the target
            // but may copy and then delete, so it is not atomic.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Supprime uniquement les fichiers temporaires créés par le launcher
     * (préfixe {@code cymeza-}, suffixe {@code .part}), jamais les autres
     * fichiers du dossier cache.
     */
    public void cleanTemporaryFiles() {
        // A missing directory is not an error: nothing has been staged there.
        if (!Files.isDirectory(tempDirectory)) {
            return;
        }
        // Files.list is not recursive, so only direct children are considered; try-with-resources
        // closes the listing.
        try (Stream<Path> files = Files.list(tempDirectory)) {
            files.filter(path -> isOwnPartialFile(path.getFileName().toString()))
                    .forEach(FileUtils::deleteIfExists);
        } catch (IOException e) {
            // A listing failure is only logged; this method does not throw for it.
            LOG.warn("Nettoyage du cache impossible : %s", e.getMessage());
        }
    }

    private static boolean isOwnPartialFile(String fileName) {
        // Matches the names that Files.createTempFile produces in download with the prefix
        // cymeza- and the suffix .part.
        return fileName.startsWith("cymeza-") && fileName.endsWith(".part");
    }

    /**
     * The transport given at construction, or the HttpFileTransport created by the one-argument
     * constructor.
     */
    public FileTransport transport() {
        return transport;
    }
}
