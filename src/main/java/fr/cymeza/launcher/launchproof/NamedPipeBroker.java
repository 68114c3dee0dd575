/*
 * Runs a Windows named-pipe server that hands launch proofs to one local client at a time. open()
 * creates a single-instance pipe restricted to the current user and starts a daemon accept thread.
 * bind(pid) ties the session to the game process, and a connection is served only if the client's
 * pid equals that bound pid. A request is a 4-byte big-endian length followed by a body of 1 to
 * 1024 bytes; it is passed to ProofBroker.handle and the reply is framed the same way. The accept
 * thread owns the pipe and process handles and releases them when it exits. close(), called
 * directly or when the process exits, sets the closed flag and wakes that thread with a dummy
 * connection.
 */
package fr.cymeza.launcher.launchproof;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import fr.cymeza.launcher.util.Logger;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.OptionalLong;

/**
 * Diffuse les preuves de lancement sur un named pipe local.
 * Logique : l'agent se connecte, le broker vérifie que le pid du client est celui du
 * Minecraft lancé, lit une requête, et écrit une réponse. Cycle de vie : le pipe se
 * ferme à la mort du Minecraft ou à l'appel de {@link #close()}.
 */
public final class NamedPipeBroker implements AutoCloseable {

    /** Préfixe des noms de pipe Windows. */
    public static final String PIPE_ROOT = "\\\\.\\pipe\\";

    /** Délai d'émission d'une requête complète (en-tête + corps). */
    static final Duration READ_TIMEOUT = Duration.ofSeconds(2);
    /** Délai accordé au client pour lire la réponse et se déconnecter. */
    static final Duration DRAIN_TIMEOUT = Duration.ofSeconds(2);

    /** Connexions valides acceptées par fenêtre de {@link #CONNECTION_WINDOW}. */
    static final int MAX_CONNECTIONS_PER_WINDOW = 10;
    /** Connexions refusées comptées par fenêtre (pids erronés, rafales). */
    static final int MAX_REJECTED_PER_WINDOW = 20;
    /**
     * Both rate limits are sliding windows of this length over System.nanoTime stamps kept in
     * acceptedTimes and rejectedTimes.
     */
    static final Duration CONNECTION_WINDOW = Duration.ofSeconds(10);

    private static final int PIPE_ACCESS_DUPLEX = 0x00000003;
    /**
     * S'assure que CreateNamedPipe crée une nouvelle instance.
     * Il échoue s'il existe déjà une instance du pipe avec le même nom.
     */
    private static final int FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000;
    /**
     * The three zero flags select byte-stream mode with blocking calls, so request boundaries come
     * only from the length prefix.
     */
    private static final int PIPE_TYPE_BYTE = 0x00000000;
    private static final int PIPE_READMODE_BYTE = 0x00000000;
    private static final int PIPE_WAIT = 0x00000000;
    private static final int PIPE_REJECT_REMOTE_CLIENTS = 0x00000008;
    private static final int BUFFER_BYTES = 4096;
    /** Droit nécessaire à WaitForSingleObject sur un processus. */
    private static final int SYNCHRONIZE = 0x00100000;
    /** Droit minimal d'interrogation sur le processus Minecraft. */
    private static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x00001000;

    /**
     * Sleep between PeekNamedPipe polls, and the base of the extra 5 × 200 = 1000 ms in the
     * close() join timeout.
     */
    private static final long POLL_MILLIS = 5L;

    private static final Logger LOG = Logger.of(NamedPipeBroker.class);

    private final LaunchSession session;
    private final ProofBroker broker;
    private final String pipePath;
    /**
     * Closed only in the accept loop's finally block.
     */
    private final WinNT.HANDLE pipe;
    private final Thread acceptThread;

    /**
     * Timestamps of recent accepted and refused connections; only the accept thread touches them,
     * so they are not synchronized.
     */
    private final Deque<Long> acceptedTimes = new ArrayDeque<>();
    private final Deque<Long> rejectedTimes = new ArrayDeque<>();

    /**
     * Set under the monitor in close() but read without it by the accept thread and the polling
     * loops, hence volatile.
     */
    private volatile boolean closed;
    /** Droit LIMITED_INFORMATION sur le Minecraft. */
    private volatile WinNT.HANDLE processHandle;
    /**
     * Lifetime count of refused clients, used only to thin out log lines; never reset.
     */
    private long rejectedTotal;

    private NamedPipeBroker(LaunchSession session, ProofBroker broker, WinNT.HANDLE pipe) {
        this.session = session;
        this.broker = broker;
        this.pipePath = PIPE_ROOT + session.pipeName();
        this.pipe = pipe;
        // Thread daemon donc ça ne bloque pas l'arrêt du launcher
        this.acceptThread = new Thread(this::acceptLoop, "cymeza-launch-proof-pipe");
        this.acceptThread.setDaemon(true);
    }

    /**
     * Crée le named pipe puis lance la boucle d'écoute sur un thread dédié.
     * Instance unique, DACL limitée à l'utilisateur courant, clients distants refusés
     * (PIPE_REJECT_REMOTE_CLIENTS).
     */
    public static NamedPipeBroker open(LaunchSession session, ProofBroker broker) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(broker, "broker");
        if (!Platform.isWindows()) {
            throw new UnsupportedOperationException("La preuve de lancement CymeZa requiert Windows");
        }
        WinNT.HANDLE handle;
        // The descriptor is needed only while CreateNamedPipe runs, so try-with-resources frees it
        // right afterwards, whether or not creation succeeded.
        try (PipeSecurity.Attributes security = PipeSecurity.forCurrentUser()) {
            // A maximum of one instance together with FILE_FLAG_FIRST_PIPE_INSTANCE makes creation
            // fail if the name is already in use, instead of joining it as a second instance.
            handle = Kernel32.INSTANCE.CreateNamedPipe(
                    PIPE_ROOT + session.pipeName(),
                    PIPE_ACCESS_DUPLEX | FILE_FLAG_FIRST_PIPE_INSTANCE,
                    PIPE_TYPE_BYTE | PIPE_READMODE_BYTE | PIPE_WAIT | PIPE_REJECT_REMOTE_CLIENTS,
                    1,
                    BUFFER_BYTES,
                    BUFFER_BYTES,
                    0,
                    security.value());
        }
        // Both null and INVALID_HANDLE_VALUE count as failure; the last error is read before any
        // other native call can overwrite it.
        if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IllegalStateException("Pipe de preuve impossible à créer (erreur " + Native.getLastError() + ")");
        }

        // The thread starts only after the constructor has returned, so acceptLoop never sees a
        // partly built broker.
        NamedPipeBroker server = new NamedPipeBroker(session, broker, handle);
        server.acceptThread.start();
        LOG.info("Pipe de preuve ouvert (%s)", session);
        return server;
    }

    /** Chemin que l'agent injecté doit ouvrir. */
    public String pipePath() {
        return pipePath;
    }

    public LaunchSession session() {
        return session;
    }

    /** Handle du pipe, exposé pour les tests de sécurité. */
    WinNT.HANDLE pipeHandle() {
        return pipe;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Associe le pipe au Minecraft lancé par son pid et arme la session.
     *
     * @throws IllegalStateException le processus est déjà mort ou n'est plus interrogeable
     */
    public synchronized void bind(long pid) {
        if (closed) {
            throw new IllegalStateException("Pipe de preuve déjà fermé");
        }
        // Binding is one-shot: the session must still be CREATED and no process handle may exist
        // yet.
        if (session.state() != LaunchSession.State.CREATED || processHandle != null) {
            throw new IllegalStateException("Session de lancement déjà liée");
        }
        // OpenProcess takes an int pid, so values above Integer.MAX_VALUE are refused before the
        // cast; zero and negative values are refused too.
        if (pid <= 0 || pid > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("PID invalide");
        }
        WinNT.HANDLE handle = Kernel32.INSTANCE.OpenProcess(
                SYNCHRONIZE | PROCESS_QUERY_LIMITED_INFORMATION, false, (int) pid);
        if (handle == null) {
            throw new IllegalStateException("Processus Minecraft introuvable (erreur " + Native.getLastError() + ")");
        }
        // Stored before the liveness check, so that if close() follows, the accept loop's finally
        // block still releases this handle.
        processHandle = handle;
        // Si le processus est mort entre-temps, on n'arme pas le pipe.
        ProcessHandle process = ProcessHandle.of(pid).orElse(null);
        // An empty ProcessHandle.of result is treated like a dead process: the whole broker is
        // closed, not just this bind refused.
        if (process == null || !process.isAlive()) {
            close();
            throw new IllegalStateException("Processus Minecraft déjà terminé");
        }
        // This moves the session out of CREATED; serveConnection answers only while the session
        // reports ARMED.
        session.bind(pid);

        // Le pipe suit la vie du Minecraft : fermeture au décès du processus.
        if (pid != ProcessHandle.current().pid()) {
            // onExit completes on another thread, so close() can run alongside the accept loop;
            // the closed flag makes repeated calls return early. When pid is the launcher's own,
            // no hook is attached and the pipe stays open until close().
            process.onExit().thenRun(() -> {
                LOG.info("Minecraft terminé : fermeture du pipe de preuve (%s)", session);
                close();
            });
        }
        LOG.info("Pipe de preuve lié au processus Minecraft pid %d (%s)", pid, session);
    }

    @Override
    public void close() {
        // Only the flag flip is held under the monitor, so a single caller gets past this point;
        // waking and joining happen outside the lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        session.close();
        // Le thread d'écoute est bloqué dans ConnectNamedPipe : une connexion factice le réveille
        wakeAcceptThread();
        // A thread cannot wait for itself, so the join is skipped when close() runs on the accept
        // thread.
        if (Thread.currentThread() != acceptThread) {
            try {
                // Attend la fermeture et le CloseHandle de la boucle d'écoute
                acceptThread.join(READ_TIMEOUT.plus(DRAIN_TIMEOUT).toMillis() + POLL_MILLIS * 200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Ouvre une connexion pour réveiller le connect bloquant, puis la ferme sans écrire
    private void wakeAcceptThread() {
        // Connects as an ordinary client; if the single instance is busy or unavailable,
        // CreateFile fails and there is nothing to close.
        WinNT.HANDLE self = Kernel32.INSTANCE.CreateFile(
                pipePath,
                WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
                0,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null);
        if (self != null && !WinBase.INVALID_HANDLE_VALUE.equals(self)) {
            Kernel32.INSTANCE.CloseHandle(self);
        }
    }

    private void acceptLoop() {
        try {
            while (!closed) {
                // ConnectNamedPipe blocks until a client arrives; a false return with last error
                // ERROR_PIPE_CONNECTED still counts as a connection.
                boolean connected = Kernel32.INSTANCE.ConnectNamedPipe(pipe, null)
                        // ERROR_PIPE_CONNECTED : le client s'est connecté avant l'appel, connexion valide
                        || Native.getLastError() == WinError.ERROR_PIPE_CONNECTED;
                // The dummy connection from wakeAcceptThread is never served; returning here goes
                // straight to cleanup.
                if (closed) {
                    return;
                }
                // A failed connect skips serving but still reaches the disconnect below, so the
                // loop re-arms instead of exiting.
                if (connected) {
                    try {
                        serveConnection();
                    } catch (RuntimeException e) {
                        // Only the exception class is logged; a runtime failure drops this client
                        // but keeps the loop running.
                        LOG.warn("Pipe de preuve : connexion abandonnée (%s)", e.getClass().getSimpleName());
                    }
                }
                // Rearme la connexion : une seule est servie à la fois
                Kernel32.INSTANCE.DisconnectNamedPipe(pipe);
            }
        } finally {
            // Runs on every way out of the loop, including an escaping exception, so this thread
            // always releases the pipe and process handles.
            Kernel32.INSTANCE.DisconnectNamedPipe(pipe);
            Kernel32.INSTANCE.CloseHandle(pipe);
            WinNT.HANDLE process = processHandle;
            if (process != null) {
                Kernel32.INSTANCE.CloseHandle(process);
            }
            // Also closes the session when the loop ends through an exception rather than through
            // close().
            session.close();
            LOG.info("Pipe de preuve fermé (%s)", session);
        }
    }

    /** Sert une connexion : l'identité est vérifiée avant toute lecture. */
    private void serveConnection() {
        WinDef.ULONGByReference clientPid = new WinDef.ULONGByReference();
        // Failing to get the client pid drops the connection without any reply.
        if (!Kernel32.INSTANCE.GetNamedPipeClientProcessId(pipe, clientPid)) {
            return;
        }
        long pid = clientPid.getValue().longValue();
        OptionalLong bound = session.boundPid();
        // Compare au pid du Minecraft exclusivement.
        if (session.state() != LaunchSession.State.ARMED || bound.isEmpty() || bound.getAsLong() != pid) {
            // Ne répond rien pour ne pas aider le client à sonder le pid attendu.
            rejectForeignClient(pid);
            return;
        }
        // Limite de débit propre aux clients valides
        if (!allow(acceptedTimes, MAX_CONNECTIONS_PER_WINDOW)) {
            // A valid client over ten connections in ten seconds is dropped silently, and the
            // attempt is not recorded in acceptedTimes.
            return;
        }

        // One deadline covers both the header and the body, so the client has 2 seconds for the
        // whole request, not 2 seconds per read.
        long deadline = System.nanoTime() + READ_TIMEOUT.toNanos();
        byte[] header = readExactly(4, deadline);
        if (header == null) {
            return;
        }
        // ByteBuffer reads big-endian by default, so bytes 00 00 00 2A give a length of 42.
        int length = ByteBuffer.wrap(header).getInt();
        byte[] response;
        // Out-of-range lengths, including negative ones from a high first byte, get BAD_REQUEST
        // without reading the body and without calling the broker.
        if (length < 1 || length > 1024) {
            // état de la session non consommé
            response = BrokerMessages.error(BrokerMessages.ErrorCode.BAD_REQUEST);
        } else {
            byte[] body = readExactly(length, deadline);
            if (body == null) {
                return;
            }
            response = broker.handle(body);
        }

        write(ByteBuffer.allocate(4 + response.length)
                .putInt(response.length)
                .put(response)
                .array());
        // Holds the connection until the client disconnects or 2 seconds pass, so the loop's
        // DisconnectNamedPipe does not discard a reply the client has not yet read.
        awaitClientClose();
    }


    private void rejectForeignClient(long pid) {
        rejectedTotal++;
        // Premiers refus toujours visibles, puis aux puissances de deux
        if (rejectedTotal <= 3 || Long.bitCount(rejectedTotal) == 1) {
            // Refusals 1, 2, 3, 4, 8 and 16 are logged, while 5–7 and 9–15 are not, because a
            // power of two has exactly one bit set.
            LOG.warn("Pipe de preuve : connexion refusée, pid %d n'est pas le Minecraft lancé (%d refus)",
                    pid, rejectedTotal);
        }
        // Beyond 20 refusals in 10 s, each further refusal makes the accept thread sleep 250 ms
        // before re-arming, which also delays a valid client.
        if (!allow(rejectedTimes, MAX_REJECTED_PER_WINDOW)) {
            // Ralentit un client qui se connecte en rafale
            sleep(250);
        }
    }

    /**
     * Stamps are appended in time order, so stale ones are dropped from the head and the rest are
     * counted. With max 10 and ten stamps inside the window, the 11th call returns false and
     * records nothing.
     */
    private boolean allow(Deque<Long> times, int max) {
        long now = System.nanoTime();
        long windowStart = now - CONNECTION_WINDOW.toNanos();
        while (!times.isEmpty() && times.peekFirst() < windowStart) {
            times.removeFirst();
        }
        if (times.size() >= max) {
            return false;
        }
        times.addLast(now);
        return true;
    }

    /**
     * Returns null on close, timeout, disconnect or a failed read, and the caller then drops the
     * connection without replying.
     */
    private byte[] readExactly(int count, long deadlineNanos) {
        byte[] result = new byte[count];
        int filled = 0;
        IntByReference available = new IntByReference();
        IntByReference read = new IntByReference();
        while (filled < count) {
            if (closed || System.nanoTime() > deadlineNanos) {
                return null;
            }
            // PeekNamedPipe reports queued bytes without consuming them, and fails once the client
            // has gone.
            if (!Kernel32.INSTANCE.PeekNamedPipe(pipe, null, 0, null, available, null)) {
                return null; // client déconnecté
            }
            if (available.getValue() <= 0) {
                sleep(POLL_MILLIS);
                continue;
            }
            // Reading no more than is queued keeps the blocking ReadFile from waiting past the
            // deadline. Reading no more than is still missing leaves surplus bytes in the pipe.
            byte[] chunk = new byte[Math.min(available.getValue(), count - filled)];
            if (!Kernel32.INSTANCE.ReadFile(pipe, chunk, chunk.length, read, null) || read.getValue() <= 0) {
                return null;
            }
            // Copies only as many bytes as ReadFile reported, which may be fewer than the chunk
            // holds.
            System.arraycopy(chunk, 0, result, filled, read.getValue());
            filled += read.getValue();
        }
        return result;
    }

    /**
     * After a partial write, resends from the first unwritten byte; a failed or zero-byte write
     * abandons the rest of the reply without notice.
     */
    private void write(byte[] data) {
        IntByReference written = new IntByReference();
        int offset = 0;
        while (offset < data.length) {
            byte[] chunk = offset == 0 ? data : Arrays.copyOfRange(data, offset, data.length);
            if (!Kernel32.INSTANCE.WriteFile(pipe, chunk, chunk.length, written, null) || written.getValue() <= 0) {
                return;
            }
            offset += written.getValue();
        }
    }

    /** Attend que le client ait tout lu puis se soit déconnecté. */
    private void awaitClientClose() {
        long deadline = System.nanoTime() + DRAIN_TIMEOUT.toNanos();
        IntByReference available = new IntByReference();
        while (!closed && System.nanoTime() < deadline) {
            // A failed peek means the client has closed its end, which ends the wait early.
            if (!Kernel32.INSTANCE.PeekNamedPipe(pipe, null, 0, null, available, null)) {
                return;
            }
            sleep(POLL_MILLIS);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so polling loops continue until their
     * deadline or the closed flag stops them.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
