/*
 * The launcher's screens, each loaded through Navigator with its real controller on a real
 * LauncherContext: every view opens, the login screen signs in against the stand-in API on
 * 127.0.0.1 and reaches the main view (an empty password is refused before any request), and the
 * settings screen saves the RAM and game folder to config/settings.json.
 */
package fr.cymeza.launcher.ui;

import static fr.cymeza.launcher.LauncherTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.stubs.CymezaStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewsTest {

    /**
     * This is a static temporary folder, created once and shared by all tests as the home of the
     * shared context.
     */
    @TempDir
    static Path home;
    private static CymezaStubServer server;
    private static LauncherContext context;
    private static Navigator navigator;

    @BeforeAll
    static void start() throws Exception {
        server = CymezaStubServer.start(new CymezaStubServer.Options().port(0));
        context = LauncherTestSupport.boot(home, "{\"devApiUrl\":\"" + server.baseUrl()
                + "\",\"manifestUrl\":\"" + server.baseUrl() + "/pack/manifest.json\"}");
        // The Navigator and its Stage are created on the JavaFX thread, where JavaFX requires
        // windows to be built.
        navigator = onFx(() -> new Navigator(new Stage(), context));
    }

    @AfterAll
    static void stop() {
        // The context is shut down before the server it talks to is closed.
        context.shutdown();
        server.close();
    }

    private static Node lookup(String id) throws Exception {
        // The argument is a CSS selector such as "#playButton". Only the primary stage's current
        // scene is searched, and a missing node gives null.
        return onFx(() -> navigator.primaryStage().getScene().lookup(id));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), and runs each check on the FX
        // thread. The final assertTrue checks once more, so a timeout becomes an assertion
        // failure.
        for (int i = 0; i < 200 && !onFx(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(onFx(condition));
    }

    /** Ouvre une fenêtre modale (boucle imbriquée) et rend sa fenêtre. */
    private static Stage openModal(Runnable show, String title) throws Exception {
        // The show action is only posted to the FX thread and the test does not wait for it,
        // because that call does not return while the modal window is open.
        Platform.runLater(show);
        // Windows are matched by exact title, so the titles passed in must match the views' titles
        // character for character.
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())));
        return onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElseThrow());
    }

    @Test
    void everyViewOpensWithItsController() throws Exception {
        onFx(() -> {
            navigator.showRegister();
            return null;
        });
        // Each view is recognised by a node id that only that view contains.
        assertNotNull(lookup("#existingAccountLink"));
        onFx(() -> {
            navigator.showMain();
            return null;
        });
        assertNotNull(lookup("#logConsole"));
        // The skin view opens in its own modal Stage, not in the primary scene, so it is looked up
        // through that window.
        Stage skin = openModal(navigator::showSkin, "CymeZa — Mon skin");
        assertNotNull(onFx(() -> skin.getScene().lookup("#slimRadio")));
        onFx(() -> {
            skin.close();
            return null;
        });
    }

    @Test
    void loginSignsInAndOpensTheMainView() throws Exception {
        context.authService().register("alice", "alice@cymeza.test", "motdepasse".toCharArray());
        context.signOut();
        // The fields are filled and the button is fired in one FX call, so the click always sees
        // both values.
        onFx(() -> {
            navigator.showLogin();
            ((TextField) navigator.primaryStage().getScene().lookup("#identifierField")).setText("alice");
            ((TextField) navigator.primaryStage().getScene().lookup("#passwordField")).setText("");
            ((Button) navigator.primaryStage().getScene().lookup("#loginButton")).fire();
            return null;
        });
        // The empty password is rejected by the view itself, so the message is already set when
        // this call returns and no waiting is needed.
        assertEquals("Merci de renseigner votre identifiant et votre mot de passe.",
                ((Label) lookup("#errorLabel")).getText());
        assertFalse(context.authService().isAuthenticated());

        onFx(() -> {
            ((TextField) navigator.primaryStage().getScene().lookup("#passwordField")).setText("motdepasse");
            ((Button) navigator.primaryStage().getScene().lookup("#loginButton")).fire();
            return null;
        });
        // Signing in completes asynchronously, so the test waits for the main view's play button
        // to appear.
        await(() -> navigator.primaryStage().getScene().lookup("#playButton") != null);
        assertEquals("alice", ((Label) lookup("#usernameLabel")).getText());
        assertTrue(context.authService().isAuthenticated());
    }

    @Test
    void settingsAreSaved(@TempDir Path games) throws Exception {
        Stage settings = openModal(navigator::showSettings, "CymeZa — Paramètres");
        onFx(() -> {
            Slider ram = (Slider) settings.getScene().lookup("#ramSlider");
            // The slider is set 1024 MB above its minimum. The check against
            // ramBounds().minimumMb() + 1024 therefore also verifies that the slider starts at
            // that minimum.
            ram.setValue(ram.getMin() + 1024);
            ((TextField) settings.getScene().lookup("#gameDirectoryField")).setText(games.toString());
            // The save button has no id, so it is found by its text among all .button nodes; the
            // cast assumes that every such node is a Button.
            settings.getScene().getRoot().lookupAll(".button").stream()
                    .filter(node -> "Enregistrer".equals(((Button) node).getText()))
                    .forEach(node -> ((Button) node).fire());
            return null;
        });
        // The test treats the closing of the window as the sign that saving has finished, and only
        // then reads settings.json.
        await(() -> !settings.isShowing());
        JsonObject saved = new Gson().fromJson(Files.readString(context.paths().settingsFile()), JsonObject.class);
        assertEquals(context.settingsManager().ramBounds().minimumMb() + 1024, saved.get("ramMb").getAsInt());
        assertEquals(games.toString(), saved.get("gameDirectory").getAsString());
        // The new game folder must be visible from the context right away, without a restart.
        assertEquals(games, context.gameDirectory());
    }
}
