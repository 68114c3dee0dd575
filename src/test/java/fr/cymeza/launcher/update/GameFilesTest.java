/*
 * The game files job through UpdateService as LauncherContext builds it, against the pack served
 * by the stand-in on 127.0.0.1: missing files are downloaded, a corrupted one is repaired, a file
 * dropped from the manifest is removed, and a wrong SHA-256 leaves the installation invalid.
 */
package fr.cymeza.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.stubs.CymezaStubServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameFilesTest {

    @Test
    void updateRepairAndObsoleteFiles(@TempDir Path home, @TempDir Path pack) throws Exception {
        Files.createDirectories(pack.resolve("mods"));
        Files.writeString(pack.resolve("mods/a.jar"), "contenu du mod");
        Files.writeString(pack.resolve("b.cfg"), "option=1");
        CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0).pack(pack, "1.0"));
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        LauncherContext context = LauncherTestSupport.boot(home,
                "{\"manifestUrl\":\"" + server.baseUrl() + "/pack/manifest.json\"}");
        Path game = context.gameDirectory();

        // This check only reports: both pack files, mods/a.jar and b.cfg, are missing, so it
        // counts 2 files to download.
        UpdateService.UpdateOutcome check = context.newUpdateService().verifyOnly(null);
        assertEquals(2, check.report().fileCountToDownload());
        UpdateService.UpdateOutcome update = context.newUpdateService().update(null);
        assertTrue(update.isInstallationValid());
        assertEquals(2, update.downloadedFiles());
        assertEquals("contenu du mod", Files.readString(game.resolve("mods/a.jar")));
        // After a successful update, the installed version is the packVersion "1.0" from the
        // manifest.
        assertEquals("1.0", context.newUpdateService().installedPackVersion());

        Files.writeString(game.resolve("mods/a.jar"), "contenu abimé!");
        // The repair downloads only the file whose hash no longer matches, so it counts 1 and
        // leaves b.cfg untouched.
        UpdateService.UpdateOutcome repair = context.newUpdateService().repair(null);
        assertEquals(1, repair.downloadedFiles());
        assertEquals("contenu du mod", Files.readString(game.resolve("mods/a.jar")));

        server.close();
        // b.cfg is removed before the restart, so the 1.1 manifest lists only mods/a.jar and the
        // update must delete the local b.cfg.
        Files.delete(pack.resolve("b.cfg"));
        server = CymezaStubServer.start(new CymezaStubServer.Options().port(port).pack(pack, "1.1"));
        UpdateService.UpdateOutcome dropped = context.newUpdateService().update(null);
        assertEquals(1, dropped.deletedFiles());
        assertFalse(Files.exists(game.resolve("b.cfg")));

        Files.writeString(pack.resolve("mods/a.jar"), "autre contenu!");
        // The local copy is deleted so that the update has to download the file that no longer
        // matches.
        Files.delete(game.resolve("mods/a.jar"));
        assertThrows(UpdateException.class, () -> context.newUpdateService().update(null));
        assertFalse(context.newUpdateService().verifyOnly(null).report().isUpToDate());
        // The rejected download must not be left in the game folder.
        assertFalse(Files.exists(game.resolve("mods/a.jar")));
        server.close();
        context.shutdown();
    }

    @Test
    void refusesToWriteThroughALinkLeavingTheGameFolder(@TempDir Path home, @TempDir Path pack,
                                                        @TempDir Path outside) throws Exception {
        Files.createDirectories(pack.resolve("mods"));
        Files.writeString(pack.resolve("mods/a.jar"), "contenu du mod");
        try (CymezaStubServer server = CymezaStubServer.start(new CymezaStubServer.Options().port(0).pack(pack, "1"))) {
            LauncherContext context = LauncherTestSupport.boot(home,
                    "{\"manifestUrl\":\"" + server.baseUrl() + "/pack/manifest.json\"}");
            Files.createDirectories(context.gameDirectory());
            // The mods folder is replaced by a link to a folder outside the game folder, so
            // writing mods/a.jar through it would land outside.
            Files.createSymbolicLink(context.gameDirectory().resolve("mods"), outside);
            assertThrows(UpdateException.class, () -> context.newUpdateService().update(null));
            // Nothing may have been written through the link.
            assertFalse(Files.exists(outside.resolve("a.jar")));
            context.shutdown();
        }
    }
}
