/*
 * The launch-proof rules of ProofBroker over a real LaunchSession bound to a pid: a valid request
 * gets a ticket signed over the documented byte form, and each refused case gets its error code.
 * With the ticket issuer LauncherContext gives it, the ticket comes from the stand-in API.
 */
package fr.cymeza.launcher.launchproof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.stubs.CymezaStubServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks ProofBroker against a LaunchSession bound to pid 4242. Requests are JSON bytes and
 * replies are JSON holding either a ticket with a signature or an error code. The first test uses
 * a fixed clock and a ticket issuer that echoes the audience it receives. It then replays and
 * alters requests one field at a time, using a fresh nonce each time so that each refusal comes
 * from the field under test. The second test takes the ticket from the account service of a
 * signed-in context.
 */
class ProofBrokerTest {

    /**
     * Epoch seconds of the fixed clock; requests stamped with this value are current.
     */
    private static final long NOW = 1_000_000L;
    private static final Gson GSON = new Gson();

    /**
     * Builds the raw request body: session id, audience, issuedAt in seconds and the nonce in
     * Base64.
     */
    private static byte[] request(String session, String audience, long issuedAt, byte[] nonce) {
        JsonObject json = new JsonObject();
        json.addProperty("session", session);
        json.addProperty("audience", audience);
        json.addProperty("issuedAt", issuedAt);
        json.addProperty("nonce", Base64.getEncoder().encodeToString(nonce));
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject reply(byte[] body) {
        return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static String error(byte[] body) {
        return reply(body).get("error").getAsString();
    }

    @Test
    void signsValidRequestsAndRefusesTheOthers() throws Exception {
        LaunchSession session = new LaunchSession();
        session.bind(4242);
        // The allowed audience is configured with mixed case and a trailing space; the request
        // below uses a leading space and other casing, and both end up matching once trimmed and
        // lower-cased.
        ProofBroker broker = new ProofBroker(session, new Audiences(List.of("Play.Blockgame.Example ")),
                (publicKey, audience) -> "ticket-" + audience, Clock.fixed(Instant.ofEpochSecond(NOW), ZoneOffset.UTC));
        byte[] nonce = {1, 2, 3, 4};

        JsonObject proof = reply(broker.handle(request(session.sessionId(), " PLAY.blockgame.example", NOW, nonce)));
        // The echoing issuer proves the ticket was requested for the normalized audience, not the
        // raw one.
        assertEquals("ticket-play.blockgame.example", proof.get("ticket").getAsString());
        // Rebuilds the signed bytes: each string as a 4-byte big-endian length followed by its
        // UTF-8 bytes, then the nonce the same way, then issuedAt as 8 bytes. For example, the
        // 22-byte label gives 00 00 00 16 before its text, and the nonce gives 00 00 00 04 01 02
        // 03 04.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(signed)) {
            for (String part : List.of("cymeza-launch-proof-v1", session.sessionId(),
                    "ticket-play.blockgame.example", "play.blockgame.example")) {
                out.writeInt(part.getBytes(StandardCharsets.UTF_8).length);
                out.write(part.getBytes(StandardCharsets.UTF_8));
            }
            out.writeInt(nonce.length);
            out.write(nonce);
            out.writeLong(NOW);
        }
        Signature verifier = Signature.getInstance("Ed25519");
        // The session's public key is a Base64 X.509 key spec, verified with Ed25519.
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(session.publicKey()))));
        verifier.update(signed.toByteArray());
        assertTrue(verifier.verify(Base64.getDecoder().decode(proof.get("signature").getAsString())));

        // Replaying the nonce already accepted is refused, so a nonce is good for one proof only.
        assertEquals("CHALLENGE_INVALID", error(broker.handle(
                request(session.sessionId(), "play.blockgame.example", NOW, nonce))));
        // An unknown session id is refused before the audience is considered.
        assertEquals("SESSION_MISMATCH", error(broker.handle(
                request("autre", "play.blockgame.example", NOW, new byte[] {5}))));
        assertEquals("AUDIENCE_NOT_ALLOWED", error(broker.handle(
                request(session.sessionId(), "evil.example", NOW, new byte[] {6}))));
        // A request 301 seconds old is refused, while one stamped at the clock's own second was
        // accepted.
        assertEquals("CHALLENGE_INVALID", error(broker.handle(
                request(session.sessionId(), "play.blockgame.example", NOW - 301, new byte[] {7}))));
        // Truncated JSON still gets a JSON reply carrying an error code, not an exception.
        assertEquals("BAD_REQUEST", error(broker.handle("{\"session\":".getBytes(StandardCharsets.UTF_8))));
        session.close();
        // Once the session is closed, even an otherwise valid request is refused.
        assertEquals("SESSION_CLOSED", error(broker.handle(
                request(session.sessionId(), "play.blockgame.example", NOW, new byte[] {8}))));
    }

    @Test
    void ticketComesFromTheAccountServiceForASignedInAccount(@TempDir Path home) throws Exception {
        try (CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0))) {
            LauncherContext context = LauncherTestSupport.bootAgainst(home, server);
            context.authService().register("carla", "carla@cymeza.test", "secretsecret".toCharArray());
            LaunchSession session = new LaunchSession();
            session.bind(4242);
            ProofBroker broker = new ProofBroker(session, new Audiences(List.of("play.blockgame.example")),
                    context.gameSessionService()::requestLaunchProofTicket, Clock.systemUTC());

            JsonObject proof = reply(broker.handle(request(session.sessionId(), "play.blockgame.example",
                    Instant.now().getEpochSecond(), new byte[] {9})));
            // The reply is passed as the failure message so a refusal shows its error code.
            assertTrue(proof.has("ticket") && !proof.get("ticket").getAsString().isBlank(), proof.toString());
            context.shutdown();
        }
    }
}
