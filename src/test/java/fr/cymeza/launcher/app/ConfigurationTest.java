/*
 * The configuration job: the embedded configuration loads and validates, an override file is
 * merged over it, and an invalid override is ignored.
 */
package fr.cymeza.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.config.LauncherConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots a LauncherContext on a temporary home folder and checks the configuration it ends up with:
 * the embedded values alone, an override merged field by field over them, and a rejected override
 * that leaves the embedded values in place.
 */
class ConfigurationTest {

    @Test
    void embeddedConfigurationLoads(@TempDir Path home) throws Exception {
        // A null override writes no file, so every value here comes from the embedded
        // configuration.
        LauncherContext context = LauncherTestSupport.boot(home, null);
        LauncherConfig config = context.config();
        assertEquals("0.1.0", config.getLauncherVersion());
        assertEquals("1.20.1-forge-47.2.0", config.getVersionId());
        assertEquals("http://127.0.0.1:8081", config.apiBaseUrl(context.environment()));
        // The data root lands under the temporary home because boot points user.home at it first.
        assertEquals(home.resolve(".cymeza-dev"), context.paths().root());
        context.shutdown();
    }

    @Test
    void overrideIsMergedOverTheEmbeddedValues(@TempDir Path home) throws Exception {
        LauncherContext context = LauncherTestSupport.boot(home,
                "{\"manifestUrl\":\"http://127.0.0.1:9/manifest.json\",\"serverAddress\":\"local.test\"}");
        assertEquals("http://127.0.0.1:9/manifest.json", context.config().getManifestUrl());
        assertEquals("local.test", context.config().getServerAddress());
        // minecraftVersion is absent from the override yet keeps its embedded value, so merging
        // replaces only the fields the override names.
        assertEquals("1.20.1", context.config().getMinecraftVersion());
        context.shutdown();
    }

    @Test
    void invalidOverrideIsIgnored(@TempDir Path home) throws Exception {
        LauncherContext context = LauncherTestSupport.boot(home,
                "{\"manifestUrl\":\"http://cdn.elsewhere.example/manifest.json\",\"serverAddress\":\"x\"}");
        // Neither field of the rejected override is applied, serverAddress included, so one
        // refused value discards the whole file, not just that field.
        assertEquals("https://cdn.blockgame.example/manifest.json", context.config().getManifestUrl());
        assertEquals("play.blockgame.example", context.config().getServerAddress());
        context.shutdown();
    }
}
