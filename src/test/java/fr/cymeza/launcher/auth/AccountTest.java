/*
 * The account and skin jobs through the services LauncherContext builds, against the stand-in
 * API on 127.0.0.1: register then log in, a wrong password, log out (also with a token near
 * expiry, which revokes the renewed refresh token), Play's account check, and a
 * skin uploaded, read back, given another model and deleted. A banned or disabled account may not
 * play, a third account from one installation is refused with the API's message, and an invalid
 * PNG is refused by SkinPngValidator before any request.
 */
package fr.cymeza.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.skin.SkinModel;
import fr.cymeza.launcher.skin.SkinPngValidator;
import fr.cymeza.launcher.skin.SkinService;
import fr.cymeza.stubs.CymezaStubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the account, session and skin jobs through the services LauncherContext builds, against a
 * CymezaStubServer on a free loopback port, and checks the error code each refusal carries. A
 * session opened by register or login feeds the game-session check and the skin service. A
 * separate CymezaAuthClient and a non-persistent token store observe server-side revocation
 * directly. The last test needs no server because SkinPngValidator works on the file alone.
 */
class AccountTest {

    /**
     * Encodes a blank ARGB image of the given size as PNG; 64×64 passes skin validation while
     * 64×32 is refused.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    void accountSessionAndSkin(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port, which bootAgainst reads back through baseUrl.
        try (CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0))) {
            LauncherContext context = LauncherTestSupport.bootAgainst(home, server);
            CymezaAuthService auth = context.authService();

            // register leaves the new account signed in, as the later tests use the account right
            // after it, so signOut is needed before the login checks.
            auth.register("bob_42", "bob@cymeza.test", "secretsecret".toCharArray());
            context.signOut();
            assertFalse(auth.isAuthenticated());
            AuthApiException wrong = assertThrows(AuthApiException.class,
                    () -> auth.login("bob@cymeza.test", "mauvais!".toCharArray()));
            assertEquals(AuthErrorCode.INVALID_CREDENTIALS, wrong.code());
            auth.login("bob@cymeza.test", "secretsecret".toCharArray());
            // The account check asks the API and returns the signed-in account, here matched by
            // its username.
            assertEquals("bob_42", context.gameSessionService().confirmPlayableAccount().username());

            SkinService skins = context.skinService();
            // A fresh account starts with no skin, so current is empty until the first upload.
            assertTrue(skins.current().isEmpty());
            byte[] skin = png(64, 64);
            skins.upload(skin, SkinModel.CLASSIC);
            assertArrayEquals(skin, skins.current().orElseThrow().png());
            // Uploading the same PNG again with SLIM changes only the stored model.
            skins.upload(skins.current().orElseThrow().png(), SkinModel.SLIM);
            assertEquals(SkinModel.SLIM, skins.current().orElseThrow().metadata().model());
            skins.delete();
            assertTrue(skins.current().isEmpty());

            // The refresh token is kept before signOut so the server can later be asked directly
            // whether it was revoked.
            String refreshToken = auth.currentSession().orElseThrow().tokens().refreshToken();
            context.signOut();
            // A bare client talks to the API without the context's services, so the refresh below
            // is a raw API call.
            CymezaAuthClient client = new CymezaAuthClient(URI.create(server.baseUrl()), UrlPolicy.DEV_LOOPBACK);
            assertEquals(AuthErrorCode.TOKEN_INVALID,
                    assertThrows(AuthApiException.class, () -> client.refresh(refreshToken)).code());

            // Jeton proche de l'expiration : la déconnexion le renouvelle d'abord, puis révoque le nouveau.
            String[] saved = new String[1];
            // Never persists anything (saveRefreshToken returns false) but records each token it
            // is handed in saved, the last one winning.
            SecureTokenStore keepsLastSaved = new SecureTokenStore() {
                public Optional<String> loadRefreshToken() { return Optional.empty(); }
                public boolean saveRefreshToken(String token) { saved[0] = token; return false; }
                public void clear() { }
                public boolean isPersistent() { return false; }
                public String name() { return "test"; }
            };
            // The clock runs 15 minutes ahead of real time, so a freshly issued token already
            // looks close to expiry to this service.
            CymezaAuthService nearExpiry = new CymezaAuthService(client, keepsLastSaved,
                    Clock.offset(Clock.systemUTC(), Duration.ofMinutes(15)));
            // Login here uses the username, where the earlier login used the e-mail address.
            nearExpiry.login("bob_42", "secretsecret".toCharArray());
            String beforeLogout = saved[0];
            nearExpiry.logout();
            // A different token saved during logout shows the token was renewed before being
            // revoked.
            assertFalse(beforeLogout.equals(saved[0]));
            assertEquals(AuthErrorCode.TOKEN_INVALID,
                    assertThrows(AuthApiException.class, () -> client.refresh(saved[0])).code());
            context.shutdown();
        }
    }

    @Test
    void bannedOrDisabledAccountCannotPlay(@TempDir Path home) throws Exception {
        try (CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0))) {
            LauncherContext context = LauncherTestSupport.bootAgainst(home, server);
            context.authService().register("dora", "dora@cymeza.test", "secretsecret".toCharArray());
            // The status is changed on the server after registration, and each check reflects the
            // current status.
            server.setStatus("dora", "BANNED");
            assertEquals(AuthErrorCode.ACCOUNT_BANNED, assertThrows(AuthApiException.class,
                    () -> context.gameSessionService().confirmPlayableAccount()).code());
            server.setStatus("dora", "DISABLED");
            assertEquals(AuthErrorCode.ACCOUNT_DISABLED, assertThrows(AuthApiException.class,
                    () -> context.gameSessionService().confirmPlayableAccount()).code());
            context.shutdown();
        }
    }

    @Test
    void thirdAccountOfAnInstallationIsRefused(@TempDir Path home) throws Exception {
        try (CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0))) {
            LauncherContext context = LauncherTestSupport.bootAgainst(home, server);
            CymezaAuthService auth = context.authService();
            auth.register("eve_1", "eve1@cymeza.test", "secretsecret".toCharArray());
            auth.register("eve_2", "eve2@cymeza.test", "secretsecret".toCharArray());
            // The first two registrations from the same context succeed; the third is refused.
            AuthApiException refused = assertThrows(AuthApiException.class,
                    () -> auth.register("eve_3", "eve3@cymeza.test", "secretsecret".toCharArray()));
            assertEquals(AuthErrorCode.ACCOUNT_LIMIT_REACHED, refused.code());
            // The user message is the API's own text, passed through unchanged.
            assertEquals("Vous avez atteint la limite de 2 comptes CymeZa.", refused.userMessage());
            context.shutdown();
        }
    }

    @Test
    void invalidPngIsRefusedBeforeAnyRequest(@TempDir Path directory) throws Exception {
        // No server is started, so the refusal can only come from the local check of the file.
        Path file = Files.write(directory.resolve("ancien.png"), png(64, 32));
        SkinPngValidator.InvalidSkinFileException refused = assertThrows(SkinPngValidator.InvalidSkinFileException.class,
                () -> SkinPngValidator.readAndValidate(file));
        // The message names the image's actual dimensions.
        assertTrue(refused.getMessage().contains("64×32"));
    }
}
