/*
 * The self-update job: the feed and package served by the stand-in on 127.0.0.1 are checked and
 * downloaded through LauncherUpdateService as LauncherContext builds it, then UpdateInstaller
 * starts the updater program, whose log names the launcher pid and the installer.
 */
package fr.cymeza.launcher.selfupdate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.stubs.CymezaStubServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfUpdateTest {

    @Test
    void checksDownloadsAndStartsTheUpdater(@TempDir Path home, @TempDir Path builds) throws Exception {
        Path installer = builds.resolve("CymeZa-Setup-0.2.0.exe");
        Files.write(installer, new byte[] {'M', 'Z', 1, 2, 3});
        // Port 0 lets the system choose a free port; the next line reads that port back so each
        // restart can reuse it.
        CymezaStubServer server = CymezaStubServer.start(
                new CymezaStubServer.Options().port(0).launcherBuild(installer, "0.2.0", false));
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        LauncherContext context = LauncherTestSupport.boot(home,
                "{\"launcherUpdateUrl\":\"" + server.baseUrl() + "/launcher/update.json\"}");

        LauncherUpdateService service = context.newLauncherUpdateService();
        LauncherUpdateService.Check check = service.check();
        assertEquals(LauncherUpdateService.CheckOutcome.UPDATE_AVAILABLE, check.outcome());
        Path verified = service.download(check.update().orElseThrow(), null);
        assertArrayEquals(Files.readAllBytes(installer), Files.readAllBytes(verified));

        Files.write(installer, new byte[] {'M', 'Z', 9, 9, 9});
        assertThrows(IOException.class, () -> service.download(check.update().orElseThrow(), null));
        server.close();
        // The version is still 0.2.0 but now mandatory, which must change the outcome from
        // UPDATE_AVAILABLE to UPDATE_REQUIRED.
        server = CymezaStubServer.start(
                new CymezaStubServer.Options().port(port).launcherBuild(installer, "0.2.0", true));
        assertEquals(LauncherUpdateService.CheckOutcome.UPDATE_REQUIRED,
                context.newLauncherUpdateService().check().outcome());
        server.close();
        server = CymezaStubServer.start(
                new CymezaStubServer.Options().port(port).launcherBuild(installer, "0.1", true));
        assertEquals(LauncherUpdateService.CheckOutcome.UP_TO_DATE,
                context.newLauncherUpdateService().check().outcome());
        server.close();

        Path logs = context.paths().updaterLogDirectory();
        new UpdateInstaller(context.paths().launcherUpdateDirectory(), logs).start(verified, Optional.empty());
        String log = "";
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until the combined logs name
        // both the package path and the launcher pid.
        for (int i = 0; i < 300 && !(log.contains(verified.toString()) && log.contains("launcher pid")); i++) {
            Thread.sleep(100);
            try (Stream<Path> files = Files.list(logs)) {
                // All files in the log folder are read and joined, because the test does not
                // depend on the updater's log file name.
                log = files.map(file -> {
                    try {
                        return Files.readString(file);
                    } catch (IOException e) {
                        // A file that cannot be read at this moment counts as empty, and the next
                        // round tries it again.
                        return "";
                    }
                }).reduce("", String::concat);
            }
        }
        // The updater is killed before the assertions run, so a failing assertion does not leave
        // it running; only the direct children of the test JVM are killed.
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
        assertTrue(log.contains("launcher pid " + ProcessHandle.current().pid()), log);
        assertTrue(log.contains(verified.toString()), log);
        context.shutdown();
    }

    @Test
    void refusesWhileAnotherProgramRunsFromTheInstallation(@TempDir Path installation, @TempDir Path update)
            throws Exception {
        Path program = Files.copy(Path.of("/bin/sleep"), installation.resolve("minecraft"));
        Files.setPosixFilePermissions(program, PosixFilePermissions.fromString("rwx------"));
        Process running = new ProcessBuilder(program.toString(), "30").start();
        try {
            UpdateInstaller.InstallationInUseException refused = assertThrows(
                    UpdateInstaller.InstallationInUseException.class,
                    () -> new UpdateInstaller(update, update.resolve("logs"))
                            .start(update.resolve("setup.exe"), Optional.of(installation.resolve("CymeZa"))));
            assertTrue(refused.processes().stream().anyMatch(process -> process.contains("minecraft")));
            assertFalse(Files.exists(update.resolve("runtime")));
        } finally {
            running.destroyForcibly();
        }
    }
}
