/*
 * One game launch's proof identity: a fresh Ed25519 key pair from the JDK, a random session id and
 * a random pipe name. The session moves CREATED -> ARMED when bound to the game's pid, and to
 * CLOSED once, after which nothing more is signed. signProof signs one fixed byte form: a
 * label, then the session id, ticket, audience and nonce each as a 4-byte big-endian length and
 * its bytes (text in UTF-8), then issuedAt as 8 big-endian bytes.
 */
package fr.cymeza.launcher.launchproof;

import fr.cymeza.launcher.util.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.OptionalLong;

/**
 * Session de preuve d'un lancement : paire de clés Ed25519, identifiant et nom de pipe aléatoires.
 */
public final class LaunchSession {

    /** Étiquette placée en tête des octets signés. */
    static final String PROOF_LABEL = "cymeza-launch-proof-v1";

    public enum State { CREATED, ARMED, CLOSED }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String sessionId;
    private final String pipeName;
    private final String publicKey;
    private KeyPair keyPair;
    private State state = State.CREATED;
    private long boundPid;

    public LaunchSession() {
        try {
            this.keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Ed25519 indisponible", e);
        }
        this.publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        this.sessionId = randomHex(16);
        this.pipeName = "cymeza-launch-" + randomHex(16);
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HashUtils.toHex(value);
    }

    public synchronized State state() {
        return state;
    }

    /** Comparaison en temps constant avec l'identifiant de la session. */
    public boolean matchesSessionId(String candidate) {
        return candidate != null && MessageDigest.isEqual(
                sessionId.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
    }

    /** Identifiant de la session, transmis au jeu. */
    String sessionId() {
        return sessionId;
    }

    /** Clé publique (X.509, Base64), envoyée à l'API comme {@code launchKey.publicKey}. */
    public String publicKey() {
        return publicKey;
    }

    public String pipeName() {
        return pipeName;
    }

    /** Lie la session au processus du jeu : CREATED → ARMED. */
    public synchronized void bind(long pid) {
        if (state != State.CREATED) {
            throw new IllegalStateException("Session de lancement déjà liée ou fermée");
        }
        boundPid = pid;
        state = State.ARMED;
    }

    public synchronized OptionalLong boundPid() {
        return state == State.ARMED ? OptionalLong.of(boundPid) : OptionalLong.empty();
    }

    /**
     * Signe la preuve d'un ticket.
     *
     * @throws IllegalStateException si la session n'est pas armée
     */
    public synchronized byte[] signProof(String ticket, byte[] nonce, long issuedAt, String audience) {
        if (state != State.ARMED) {
            throw new IllegalStateException("Session de lancement non armée");
        }
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(keyPair.getPrivate());
            signer.update(signedBytes(sessionId, ticket, nonce, issuedAt, audience));
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Signature de la preuve impossible", e);
        }
    }

    /** Octets signés pour une preuve (voir l'en-tête du fichier). */
    static byte[] signedBytes(String sessionId, String ticket, byte[] nonce, long issuedAt, String audience) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (byte[] part : new byte[][] {PROOF_LABEL.getBytes(StandardCharsets.UTF_8),
                    sessionId.getBytes(StandardCharsets.UTF_8), ticket.getBytes(StandardCharsets.UTF_8),
                    audience.getBytes(StandardCharsets.UTF_8), nonce}) {
                out.writeInt(part.length);
                out.write(part);
            }
            out.writeLong(issuedAt);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Ferme la session ; la clé privée est oubliée. Sans effet si déjà fermée. */
    public synchronized void close() {
        state = State.CLOSED;
        keyPair = null;
    }

    @Override
    public synchronized String toString() {
        // Neither keys, session id nor tickets: this text goes to the logs.
        return "session de lancement (" + state + (state == State.ARMED ? ", pid " + boundPid : "") + ")";
    }
}
