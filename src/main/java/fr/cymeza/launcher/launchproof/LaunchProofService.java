/*
 * Opens one launch proof per game launch: a LaunchSession, a ProofBroker over it with the
 * service's audiences, ticket issuer and clock, and the named pipe that serves it. Open
 * attachments are tracked so closeAll can release them at shutdown.
 */
package fr.cymeza.launcher.launchproof;

import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Ouvre et suit les preuves de lancement. */
public final class LaunchProofService {

    private final Audiences audiences;
    private final ProofBroker.TicketIssuer issuer;
    private final Clock clock;
    private final Set<LaunchProofAttachment> open = ConcurrentHashMap.newKeySet();

    public LaunchProofService(Audiences audiences, ProofBroker.TicketIssuer issuer, Clock clock) {
        this.audiences = Objects.requireNonNull(audiences, "audiences");
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Ouvre la preuve d'un lancement.
     *
     * @throws UnsupportedOperationException hors de Windows (pipe nommé indisponible)
     */
    public LaunchProofAttachment open() {
        LaunchSession session = new LaunchSession();
        NamedPipeBroker pipe;
        try {
            pipe = NamedPipeBroker.open(session, new ProofBroker(session, audiences, issuer, clock));
        } catch (RuntimeException e) {
            session.close();
            throw e;
        }
        LaunchProofAttachment attachment = new LaunchProofAttachment(session, pipe, open::remove);
        open.add(attachment);
        return attachment;
    }

    /** Ferme toutes les preuves encore ouvertes (arrêt du launcher). */
    public void closeAll() {
        for (LaunchProofAttachment attachment : List.copyOf(open)) {
            attachment.close();
        }
    }
}
