/*
 * Turns a raw request body into either a signed proof or an error message. handle() runs its
 * checks in a fixed order: parse, session armed, session id, audience catalog, timestamp within
 * five minutes, nonce not seen recently, then quota. Only after all of them does it record the
 * nonce, ask the TicketIssuer for a fresh ticket and have the LaunchSession sign it. The token
 * bucket, the nonce list and the counters persist across calls and are guarded by handle() being
 * synchronized.
 */
package fr.cymeza.launcher.launchproof;

import fr.cymeza.launcher.auth.AuthApiException;
import fr.cymeza.launcher.util.Logger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Objects;

/**
 * Délivre des preuves de lancement signées par la session,
 * contre un ticket obtenu sur l'API.
 *
 * Quota : borne les preuves par session, une preuve par {@link #MIN_INTERVAL} au plus,
 * et un seau à jetons pour la rafale.
 * Rejeu : chaque requête porte un timestamp dans une fenêtre, un nonce non
 * réutilisé parmi les derniers vus et une audience du catalogue.
 */
public final class ProofBroker {

    /** Écart horaire toléré entre requête et horloge locale. */
    static final Duration MAX_CLOCK_SKEW = Duration.ofMinutes(5);

    /** Rafale maximale autorisée (le seau se remplit d'un jeton par {@code REFILL}). */
    static final int BURST = 3;
    static final Duration REFILL = Duration.ofSeconds(10);

    /** Intervalle minimal entre deux preuves. */
    static final Duration MIN_INTERVAL = Duration.ofSeconds(1);

    /** Nombre maximal de preuves par session. */
    static final int MAX_PROOFS_PER_SESSION = 100;

    /**
     * Only the 64 most recently accepted nonces are kept; older ones drop out of the replay check.
     */
    private static final int REMEMBERED_NONCES = 64;

    private static final Logger LOG = Logger.of(ProofBroker.class);

    @FunctionalInterface
    public interface TicketIssuer {
        /**
         * Obtient un ticket de lancement pour la clé publique et l'audience.
         *
         * @return le ticket opaque, jamais journalisé par ce code
         * @throws AuthApiException refus métier de l'API
         */
        String issue(String publicKeyBase64, String audience) throws AuthApiException;
    }

    private final LaunchSession session;
    private final Audiences audiences;
    private final TicketIssuer issuer;
    private final Clock clock;

    private final Deque<String> recentNonces = new ArrayDeque<>();

    /**
     * The bucket starts full, so three proofs can be granted before refilling matters; fractional
     * tokens carry over between calls.
     */
    private double tokens = BURST;
    private Instant lastRefill;
    private Instant lastProof;
    private int proofsIssued;

    public ProofBroker(LaunchSession session, Audiences audiences, TicketIssuer issuer, Clock clock) {
        this.session = Objects.requireNonNull(session, "session");
        this.audiences = Objects.requireNonNull(audiences, "audiences");
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Refill is measured from construction, and consumeQuota caps tokens at BURST however long
        // the broker sat idle.
        this.lastRefill = clock.instant();
    }

    /**
     * Traite une requête reçue sur le pipe.
     *
     * @param body corps brut de la requête
     * @return message {@link BrokerMessages} de preuve ou d'erreur
     */
    public synchronized byte[] handle(byte[] body) {
        BrokerMessages.Parsed parsed = BrokerMessages.parseRequest(body);
        if (parsed.error() != null) {
            return refuse(parsed.error());
        }
        BrokerMessages.ProofRequest request = parsed.request();

        if (session.state() != LaunchSession.State.ARMED) {
            return refuse(BrokerMessages.ErrorCode.SESSION_CLOSED);
        }
        if (!session.matchesSessionId(request.session())) {
            // Client incohérent
            return refuse(BrokerMessages.ErrorCode.SESSION_MISMATCH);
        }
        // Catalogue
        String audience = Audiences.normalize(request.audience()).orElse(null);
        if (audience == null || !audiences.isAllowed(audience)) {
            return refuse(BrokerMessages.ErrorCode.AUDIENCE_NOT_ALLOWED);
        }

        Instant now = clock.instant();
        if (!withinWindow(request.issuedAt(), now)) {
            return refuse(BrokerMessages.ErrorCode.CHALLENGE_INVALID);
        }
        // Rejeu du nonce
        String nonceKey = Base64.getEncoder().encodeToString(request.nonce());
        // Nonces are compared as Base64 text because a deque of byte arrays would compare them by
        // identity.
        if (recentNonces.contains(nonceKey)) {
            return refuse(BrokerMessages.ErrorCode.CHALLENGE_INVALID);
        }
        // The quota comes after every request check, so malformed, stale or replayed requests
        // never spend a token or count toward the session cap.
        BrokerMessages.ErrorCode quota = consumeQuota(now);
        if (quota != null) {
            return refuse(quota);
        }
        // Aucun ticket en cache : un ticket neuf par preuve
        remember(nonceKey);

        // By this point the nonce is recorded and the quota spent, so a request whose ticket or
        // signature then fails cannot be replayed and still counts.
        String ticket;
        try {
            ticket = issuer.issue(session.publicKey(), audience);
        } catch (AuthApiException e) {
            // Les refus liés au compte sont distingués des pannes du service.
            LOG.warn("Preuve de lancement : billet refusé par l'API (%s)", e.code());
            // Account codes (blocked, or re-authentication required) become ACCOUNT_UNAVAILABLE;
            // any other API refusal and any runtime failure become SERVICE_UNAVAILABLE.
            return refuse(e.code().blocksAccount() || e.code().requiresReauthentication()
                    ? BrokerMessages.ErrorCode.ACCOUNT_UNAVAILABLE : BrokerMessages.ErrorCode.SERVICE_UNAVAILABLE);
        } catch (RuntimeException e) {
            LOG.warn("Preuve de lancement : billet indisponible (%s)", e.getClass().getSimpleName());
            return refuse(BrokerMessages.ErrorCode.SERVICE_UNAVAILABLE);
        }

        byte[] signature;
        try {
            // Signe le ticket avec le nonce, l'horodatage et l'audience de la requête.
            signature = session.signProof(ticket, request.nonce(), request.issuedAt(), audience);
        } catch (IllegalStateException e) {

            // A signing failure of this kind is reported to the client as a closed session.
            return refuse(BrokerMessages.ErrorCode.SESSION_CLOSED);
        }
        // proofsIssued has already been incremented, so the first proof logs 1/100.
        LOG.info("Preuve de lancement délivrée (%s, audience %s, %d/%d)",
                session, audience, proofsIssued, MAX_PROOFS_PER_SESSION);
        return BrokerMessages.proof(ticket, signature);
    }

    private static boolean withinWindow(long issuedAt, Instant now) {
        // Non-positive timestamps are refused, and the upper bound keeps Instant.ofEpochSecond
        // from throwing on huge values.
        if (issuedAt <= 0 || issuedAt > Instant.MAX.getEpochSecond()) {
            return false;
        }
        // The skew applies in both directions and includes its edge: with now at second 1000,
        // issuedAt 700 (exactly 300 s) passes, while 699 and 1301 fail.
        return Duration.between(Instant.ofEpochSecond(issuedAt), now).abs().compareTo(MAX_CLOCK_SKEW) <= 0;
    }

    /** Consomme un jeton ; null si la preuve est accordée. */
    private BrokerMessages.ErrorCode consumeQuota(Instant now) {
        // Checks run cap first, then one-second spacing, then the bucket; a refusal at either of
        // the first two leaves tokens and lastRefill untouched.
        if (proofsIssued >= MAX_PROOFS_PER_SESSION) {
            return BrokerMessages.ErrorCode.QUOTA_EXHAUSTED;
        }
        if (lastProof != null && Duration.between(lastProof, now).compareTo(MIN_INTERVAL) < 0) {
            return BrokerMessages.ErrorCode.RATE_LIMITED;
        }
        // If the clock steps back, the negative elapsed time is clamped to zero, so refilling
        // never lowers tokens.
        long elapsed = Math.max(0, Duration.between(lastRefill, now).toMillis());
        // Example from a full bucket with proofs one second apart: 3→2, then 2.1→1.1, then
        // 1.2→0.2, then 0.3 is refused. The next grant needs 0.7 more, about seven seconds.
        tokens = Math.min(BURST, tokens + (double) elapsed / REFILL.toMillis());
        // lastRefill advances even on refusal, so time already credited to tokens is not counted
        // twice.
        lastRefill = now;
        if (tokens < 1.0) {
            return BrokerMessages.ErrorCode.RATE_LIMITED;
        }
        tokens -= 1.0;
        lastProof = now;
        proofsIssued++;
        return null;
    }

    private void remember(String nonceKey) {
        recentNonces.addLast(nonceKey);
        while (recentNonces.size() > REMEMBERED_NONCES) {
            recentNonces.removeFirst();
        }
    }

    /**
     * Every refusal is logged with its code, but without any request data.
     */
    private byte[] refuse(BrokerMessages.ErrorCode code) {
        LOG.info("Preuve de lancement refusée (%s) : %s", session, code);
        return BrokerMessages.error(code);
    }
}
