/*
 * Fetches a batch of remote files over a FileTransport on a fixed thread pool. Each file is
 * written to a temporary part file, its SHA-1 and size are checked, and only then is it moved onto
 * its target path. downloadAll first drops tasks whose target already passes Task.isSatisfied,
 * then submits one job per remaining task; each job runs downloadOne, which retries and streams
 * through transferTo. Every chunk read goes to a shared callback that adds to the byte totals,
 * feeds a TransferMeter and emits throttled ProgressSnapshot updates. waitForAll joins the jobs
 * and raises the first failure, while readString is a separate in-memory fetch of a small body.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Downloads many files concurrently with resume-free integrity verification (SHA-1). */
public final class ParallelDownloader {

    private static final Logger LOG = Logger.of(ParallelDownloader.class);
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 120;
    private static final int DEFAULT_THREADS = 8;
    /**
     * Each task gets this many tries, each with a fresh temporary file, and only the error of the
     * last try is thrown.
     */
    private static final int MAX_ATTEMPTS = 3;

    /** A single file to fetch. */
    public record Task(URI url, Path target, String sha1, long size, boolean verifyLocalHash) {

        /**
         * Hashes an existing local file during isSatisfied, so a corrupted file of the right size
         * is fetched again.
         */
        public static Task of(String url, Path target, String sha1, long size) {
            return new Task(URI.create(url), target, sha1, size, true);
        }

        /** Variant that skips hashing an already present local file when checking whether it is satisfied. */
        public static Task ofBulk(String url, Path target, String sha1, long size) {
            return new Task(URI.create(url), target, sha1, size, false);
        }

        /** True when the target already exists, matches the expected size and, if requested, has the expected hash. */
        public boolean isSatisfied() {
            try {
                // A missing target, or a directory at that path, always counts as unsatisfied.
                if (!Files.isRegularFile(target)) {
                    return false;
                }
                // A size of zero or less means unknown and skips the length check.
                if (size > 0 && Files.size(target) != size) {
                    return false;
                }
                // The local hash is compared only when requested and an expected SHA-1 is given,
                // and that comparison alone then decides the result.
                if (verifyLocalHash && sha1 != null && !sha1.isBlank()) {
                    return HashUtils.matches(sha1, HashUtils.sha1(target));
                }
                // Without a hash check, a known size that already matched is enough; with an
                // unknown size any non-empty file passes, so an empty file is fetched again.
                return size > 0 || Files.size(target) > 0;
            } catch (IOException e) {
                // An unreadable file is treated as missing, which schedules a fresh download
                // instead of failing here.
                return false;
            }
        }
    }

    private final Path tempDirectory;
    private final FileTransport transport;
    private final int threads;

    public ParallelDownloader(Path tempDirectory, FileTransport transport) {
        this(tempDirectory, transport, DEFAULT_THREADS);
    }

    public ParallelDownloader(Path tempDirectory, FileTransport transport, int threads) {
        this.tempDirectory = tempDirectory;
        this.transport = transport;
        // Zero or negative thread counts are raised to one so the pool can always be built.
        this.threads = Math.max(1, threads);
    }

    /** Keeps only the tasks whose target is not already satisfied. */
    public List<Task> selectMissing(List<Task> tasks) {
        List<Task> missing = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.isSatisfied()) {
                missing.add(task);
            }
        }
        return missing;
    }

    /**
     * Downloads every unsatisfied task in parallel.
     *
     * @return the number of files actually transferred.
     */
    public int downloadAll(List<Task> tasks, String stage, ProgressListener listener) throws UpdateException {
        ProgressListener progress = ProgressListener.orNoop(listener);
        // If every target is already satisfied, no snapshot is sent and 0 is returned.
        List<Task> pending = selectMissing(tasks);
        if (pending.isEmpty()) {
            return 0;
        }
        // Tasks of unknown size add nothing, so sizes 500, 0 and 300 give 800 and the total can
        // understate the real amount.
        long totalBytes = pending.stream().mapToLong(Task::size).sum();
        AtomicLong transferred = new AtomicLong();
        AtomicInteger done = new AtomicInteger();
        // Starts at 0, so the first chunk always passes the interval check and produces a
        // snapshot.
        AtomicLong lastNotification = new AtomicLong();
        TransferMeter meter = new TransferMeter();

        LOG.info("%s : %d fichier(s) à récupérer (%s)", stage, pending.size(), FileUtils.humanReadableSize(totalBytes));
        progress.onProgress(new ProgressSnapshot(stage, "", 0, pending.size(), 0, totalBytes, 0));

        // Daemon threads keep a stalled download from holding the JVM open on exit.
        ExecutorService pool = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "cymeza-download");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<?>> futures = new ArrayList<>(pending.size());
        try {
            for (Task task : pending) {
                futures.add(pool.submit(() -> {
                    // Runs on every worker thread for every chunk, so the counters are atomics and
                    // the meter, which has no locking of its own, is guarded by its monitor.
                    downloadOne(task, bytes -> {
                        long total = transferred.addAndGet(bytes);
                        synchronized (meter) {
                            meter.record(bytes);
                        }
                        long now = System.currentTimeMillis();
                        long previous = lastNotification.get();
                        // Allows at most one notification per 120 ms across all threads: only the
                        // thread whose compareAndSet wins publishes, and the others skip without
                        // waiting; done may already be stale here.
                        if (now - previous >= PROGRESS_INTERVAL_MS && lastNotification.compareAndSet(previous, now)) {
                            double speed;
                            synchronized (meter) {
                                speed = meter.bytesPerSecond();
                            }
                            progress.onProgress(new ProgressSnapshot(
                                    stage, task.target().getFileName().toString(),
                                    done.get(), pending.size(), total, totalBytes, speed));
                        }
                    });
                    // Counted only after downloadOne returns normally, so a task that throws never
                    // increments done.
                    done.incrementAndGet();
                    return null;
                }));
            }
            waitForAll(futures);
        } finally {
            // Interrupts workers still running, which matters when waitForAll leaves early on
            // interruption.
            pool.shutdownNow();
        }
        // Reports a full bar at the end: bytes from failed attempts stay counted and sizes may be
        // unknown, so the larger of the two totals is sent.
        progress.onProgress(new ProgressSnapshot(stage, "", pending.size(), pending.size(),
                Math.max(transferred.get(), totalBytes), totalBytes, 0));
        LOG.info("%s : %d fichier(s) récupéré(s)", stage, pending.size());
        return pending.size();
    }

    private void waitForAll(List<Future<?>> futures) throws UpdateException {
        // Waits on every future even after one fails, so other downloads run to completion; the
        // first failure in submission order is the one thrown.
        UpdateException failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, and the finally block in downloadAll
                // then stops the remaining jobs.
                Thread.currentThread().interrupt();
                throw new UpdateException("Téléchargement interrompu", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (failure == null) {
                    failure = cause instanceof UpdateException ue
                            ? ue
                            : new UpdateException(cause == null ? "Échec du téléchargement" : cause.getMessage(), cause);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void downloadOne(Task task, ByteSink sink) throws UpdateException {
        UpdateException lastError = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            Path tmp = null;
            try {
                Files.createDirectories(tempDirectory);
                // A new temp file per attempt keeps a partial file from a failed try out of the
                // next one.
                tmp = Files.createTempFile(tempDirectory, "mc-", ".part");
                String sha1 = transferTo(task, tmp, sink);
                // The hash is checked before the size, and each check is skipped when its expected
                // value is absent (blank hash, size 0 or less).
                if (task.sha1() != null && !task.sha1().isBlank() && !HashUtils.matches(task.sha1(), sha1)) {
                    throw new UpdateException("SHA-1 invalide pour " + task.target().getFileName()
                            + " (attendu " + task.sha1() + ", obtenu " + sha1 + ")");
                }
                long actual = Files.size(tmp);
                if (task.size() > 0 && actual != task.size()) {
                    throw new UpdateException("Taille invalide pour " + task.target().getFileName()
                            + " (attendu " + task.size() + " o, reçu " + actual + " o)");
                }
                moveIntoPlace(tmp, task.target());
                // Clearing tmp stops the finally block from deleting the file that now sits at the
                // target.
                tmp = null; // handed over
                return;
            } catch (UpdateException e) {
                lastError = e;
            } catch (IOException e) {
                lastError = new UpdateException("Échec du téléchargement de " + task.url() + " : " + e.getMessage(), e);
            } finally {
                // Reached on every failure, including unchecked exceptions, so no part file is
                // left behind.
                if (tmp != null) {
                    FileUtils.deleteIfExists(tmp);
                }
            }
            LOG.debug("Tentative %d/%d échouée : %s", attempt, MAX_ATTEMPTS, lastError.getMessage());
        }
        LOG.error("Téléchargement impossible : %s", task.url());
        // lastError is always set here, because the loop runs at least once and every failed pass
        // assigns it.
        throw lastError;
    }

    /** Streams the remote resource into {@code temporary}, returning its SHA-1. */
    private String transferTo(Task task, Path temporary, ByteSink sink) throws IOException {
        // DigestOutputStream hashes bytes as they are written, so the file is never read back.
        MessageDigest digest = HashUtils.newDigest("SHA-1");
        try (FileTransport.RemoteFile remote = transport.open(task.url());
             InputStream in = remote.stream();
             OutputStream fileOut = Files.newOutputStream(temporary);
             DigestOutputStream out = new DigestOutputStream(fileOut, digest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The sink gets each chunk as it lands, including chunks from an attempt that
                // later fails verification.
                sink.accept(read);
            }
        }
        // The digest is finished only after try-with-resources has closed every stream.
        return HashUtils.toHex(digest.digest());
    }

    private static void moveIntoPlace(Path temporary, Path target) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try {
            // The target is replaced only after the download has passed both checks.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // Atomic move failed: fall back to a plain replacing move.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Convenience: download a single file and return its target. */
    public Path downloadSingle(Task task, String stage, ProgressListener listener) throws UpdateException {
        // The transfer count is ignored, and an already satisfied target is returned without being
        // fetched.
        downloadAll(List.of(task), stage, listener);
        return task.target();
    }

    /**
     * Receives the length of each chunk read in transferTo.
     */
    private interface ByteSink {
        void accept(long byteCount);
    }

    /** Reads a response body of at most {@code maxBytes} fully into memory. */
    public String readString(URI url, int maxBytes) throws UpdateException {
        try (FileTransport.RemoteFile remote = transport.open(url);
             InputStream in = remote.stream()) {
            // Reads one byte past the limit to tell an exact-size body from an oversized one: with
            // maxBytes 1024, a read of 1025 bytes is rejected, while 1024 is accepted.
            byte[] bytes = in.readNBytes(maxBytes + 1);
            if (bytes.length == 0) {
                throw new UpdateException("Réponse vide : " + url);
            }
            if (bytes.length > maxBytes) {
                throw new UpdateException("Réponse trop volumineuse : " + url);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UpdateException("Ressource injoignable (" + url + ") : " + UpdateException.describe(e), e);
        }
    }
}
