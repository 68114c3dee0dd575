/*
 * How the updater program treats the installer's outcome, with a fake elevated runner: success
 * deletes the package and relaunches, 3010 deletes it without relaunching, a declined elevation
 * keeps it.
 */
package fr.cymeza.launcher.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each case runs UpdaterMain.apply in its own temporary folder, with a package and a relaunch
 * script that creates a file named "relaunched". Whether that file appears shows whether a
 * relaunch took place. The relaunch can happen after apply returns, which is why the test polls
 * for it in one case and waits a fixed time in another.
 */
class UpdaterMainTest {

    private static UpdaterMain.Result apply(Path directory, ElevatedLaunch launch) throws Exception {
        Path installer = Files.writeString(directory.resolve("setup.exe"), "paquet");
        // The test looks for "relaunched" in this folder, so it expects the script to run with
        // this folder as its working directory.
        Path relaunch = Files.writeString(directory.resolve("launcher.sh"), "#!/bin/sh\ntouch relaunched\n");
        Files.setPosixFilePermissions(relaunch, PosixFilePermissions.fromString("rwx------"));
        UpdaterMain.Options options = new UpdaterMain.Options(Long.MAX_VALUE, installer, Optional.of(relaunch),
                directory.resolve("logs"));
        // Every path gets the given fake launch, log lines are discarded, and the lookup reports
        // no running process for any installation.
        return UpdaterMain.apply(options, path -> launch, line -> { }, installation -> List.of());
    }

    @Test
    void outcomeOfTheInstallerDecidesPackageAndRelaunch(@TempDir Path success, @TempDir Path pending,
                                                        @TempDir Path declined) throws Exception {
        assertEquals(UpdaterMain.Result.SUCCESS, apply(success, ElevatedLaunch.completed(0)));
        assertFalse(Files.exists(success.resolve("setup.exe")));
        // Polls up to 100 times, 50 ms apart (about 5 seconds), for the relaunch to finish.
        for (int i = 0; i < 100 && !Files.exists(success.resolve("relaunched")); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.exists(success.resolve("relaunched")));

        assertEquals(UpdaterMain.Result.INSTALLED_RESTART_PENDING, apply(pending, ElevatedLaunch.completed(3010)));
        assertFalse(Files.exists(pending.resolve("setup.exe")));
        // A fixed 300 ms wait gives a relaunch time to appear before the test asserts that none
        // happened.
        Thread.sleep(300);
        assertFalse(Files.exists(pending.resolve("relaunched")));

        assertEquals(UpdaterMain.Result.UAC_DECLINED, apply(declined, ElevatedLaunch.declined()));
        // Unlike the two other outcomes, a declined elevation leaves the package in place.
        assertTrue(Files.exists(declined.resolve("setup.exe")));
    }
}
