/*
 * Ties one launch proof (session and pipe) to the game process. Its JVM arguments hand the pipe
 * path and session id to the game under GameArgumentsBuilder's reserved prefix, so logs mask them
 * and user arguments cannot replace them. onStarted binds the pipe to the game's pid; close
 * releases the pipe, and with it the session, once.
 */
package fr.cymeza.launcher.launchproof;

import fr.cymeza.launcher.minecraft.GameArgumentsBuilder;
import fr.cymeza.launcher.minecraft.LaunchAttachment;
import fr.cymeza.launcher.minecraft.LaunchException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Preuve de lancement attachée à une instance de jeu. */
public final class LaunchProofAttachment implements LaunchAttachment {

    private final LaunchSession session;
    private final NamedPipeBroker pipe;
    private final Consumer<LaunchProofAttachment> onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    LaunchProofAttachment(LaunchSession session, NamedPipeBroker pipe, Consumer<LaunchProofAttachment> onClose) {
        this.session = session;
        this.pipe = pipe;
        this.onClose = onClose;
    }

    @Override
    public List<String> jvmArguments() {
        return List.of(
                GameArgumentsBuilder.RESERVED_PROPERTY_PREFIX + "pipe=" + pipe.pipePath(),
                GameArgumentsBuilder.RESERVED_PROPERTY_PREFIX + "session=" + session.sessionId());
    }

    @Override
    public void onStarted(long pid) throws LaunchException {
        try {
            pipe.bind(pid);
        } catch (RuntimeException e) {
            throw new LaunchException("Preuve de lancement impossible à lier au jeu : " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // Closing the pipe also closes its session.
            pipe.close();
            onClose.accept(this);
        }
    }
}
