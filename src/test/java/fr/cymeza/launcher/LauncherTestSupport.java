/*
 * Test helpers: a LauncherContext on a temporary data folder (user.home pointed at it, with an
 * optional configuration override, or with the stand-in API as its DEV API), and the JavaFX
 * thread for the screens' tests.
 */
package fr.cymeza.launcher;

import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.stubs.CymezaStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class LauncherTestSupport {

    private static boolean fxStarted;

    private LauncherTestSupport() {
    }

    /** Démarre le contexte du launcher sur {@code home}, avec la surcharge de configuration donnée. */
    public static LauncherContext boot(Path home, String overrideJson) throws Exception {
        System.setProperty("user.home", home.toString());
        if (overrideJson != null) {
            Path config = home.resolve(".cymeza-dev/config/launcher.json");
            Files.createDirectories(config.getParent());
            Files.writeString(config, overrideJson);
        }
        return LauncherContext.bootstrap();
    }

    /** Démarre le contexte du launcher sur {@code home}, l'API de DEV pointée sur le serveur de remplacement. */
    public static LauncherContext bootAgainst(Path home, CymezaStubServer server) throws Exception {
        return boot(home, "{\"devApiUrl\":\"" + server.baseUrl() + "\"}");
    }

    /** Exécute sur le fil JavaFX et attend le résultat. */
    public static <T> T onFx(Callable<T> action) throws Exception {
        synchronized (LauncherTestSupport.class) {
            if (!fxStarted) {
                Platform.startup(() -> { });
                Platform.setImplicitExit(false);
                fxStarted = true;
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
