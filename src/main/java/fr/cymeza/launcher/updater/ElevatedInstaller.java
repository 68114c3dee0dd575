/*
 * Runs an installer elevated through ShellExecuteEx with the runas verb and the silent arguments,
 * then blocks until it exits and maps the outcome to an ElevatedLaunch. request builds the exact
 * ShellExecuteEx fields from the installer path. run wraps execute so that missing JNA classes or
 * libraries surface as an IOException. execute fills the native structure, launches the installer,
 * and hands the returned process handle to awaitExitCode before closing it. A cancelled prompt or
 * an access-denied code becomes a declined result; every other failure, including a wait longer
 * than the constructor's timeout, is thrown as IOException.
 */
package fr.cymeza.launcher.updater;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

/**
 * Exécution d'un installateur avec élévation via le verbe {@code runas} de
 * {@code ShellExecuteEx}, en mode silencieux ({@code /qn /norestart}).
 *
 * <p>Le processus élevé est attendu jusqu'à sa fin (ou jusqu'au délai) et son code de sortie
 * est renvoyé. Un refus de l'invite UAC est rapporté comme {@link ElevatedLaunch#declined()}.</p>
 */
final class ElevatedInstaller implements UpdaterMain.ElevatedRunner {

    /** Verbe d'élévation de {@code ShellExecuteEx}. */
    static final String VERB = "runas";

    /** Arguments d'exécution silencieuse, sans redémarrage. */
    static final String SILENT_ARGUMENT = "/qn /norestart";

    /**
     * Combined in request, these flags make ShellExecuteEx return the process handle in hProcess,
     * finish synchronously, show no error UI of its own and start no new console. Without the
     * first flag execute would get no handle and would throw.
     */
    private static final int SEE_MASK_NOCLOSEPROCESS = 0x00000040;
    private static final int SEE_MASK_NOASYNC = 0x00000100;
    private static final int SEE_MASK_FLAG_NO_UI = 0x00000400;
    private static final int SEE_MASK_NO_CONSOLE = 0x00008000;
    private static final int SW_HIDE = 0;

    /** {@code SE_ERR_ACCESSDENIED} : l'utilisateur a refusé l'invite (annulation) de l'élévation. */
    private static final int SE_ERR_ACCESSDENIED = 5;

    private final Duration timeout;

    ElevatedInstaller(Duration timeout) {
        this.timeout = Objects.requireNonNull(timeout, "timeout");
    }

    /**
     * Retourne les champs exacts passés à {@code ShellExecuteEx}, décomposés pour être
     * vérifiables sans dériver dans la librairie native.
     */
    record Request(
            String verb,
            String file,
            String parameters,
            String directory,
            int fMask,
            int show) {
    }

    /** Demande canonique pour l'installateur donné. */
    static Request request(Path installer) {
        // The absolute path keeps the launch independent of the current working directory. Its
        // parent becomes the installer's working directory, or null for a root path that has no
        // parent.
        Path absolute = installer.toAbsolutePath();
        Path parent = absolute.getParent();
        return new Request(
                VERB,
                absolute.toString(),
                SILENT_ARGUMENT,
                parent == null ? null : parent.toString(),
                SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC | SEE_MASK_NO_CONSOLE
                        | SEE_MASK_FLAG_NO_UI,
                SW_HIDE);
    }

    @Override
    public ElevatedLaunch run(Path installer) throws IOException {
        Objects.requireNonNull(installer, "installer");
        try {
            // Uses the timeout given at construction. A declined prompt returns normally; every
            // other failure reaches the caller as an IOException.
            return execute(request(installer), timeout);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError jnaAbsent) {
            // JNA indisponible : échec propre plutôt qu'une erreur non contrôlée.
            throw new IOException("Élévation native indisponible : " + jnaAbsent, jnaAbsent);
        }
    }

    private static ElevatedLaunch execute(Request request, Duration timeout) throws IOException {
        Shell32 shell = Shell32.INSTANCE;
        Kernel32 kernel = Kernel32.INSTANCE;

        ShellAPI.SHELLEXECUTEINFO info = new ShellAPI.SHELLEXECUTEINFO();
        info.cbSize = info.size();
        info.fMask = request.fMask();
        info.lpVerb = request.verb();
        info.lpFile = request.file();
        info.lpParameters = request.parameters();
        info.lpDirectory = request.directory();
        info.nShow = request.show();

        // The Windows error is read right after the failed call. ERROR_CANCELLED and an hInstApp
        // equal to SE_ERR_ACCESSDENIED are both reported as a refusal rather than an error.
        if (!shell.ShellExecuteEx(info)) {
            int error = Native.getLastError();
            if (error == WinError.ERROR_CANCELLED || isAccessDenied(info)) {
                return ElevatedLaunch.declined();
            }
            throw new IOException("ShellExecuteEx a échoué (erreur Windows " + error + ")");
        }
        // A launch that started no process leaves this handle null, and that case is reported as
        // an error.
        WinNT.HANDLE process = info.hProcess;
        if (process == null || WinBase.INVALID_HANDLE_VALUE.equals(process)) {
            throw new IOException("Windows n'a rendu aucun processus élevé à attendre");
        }
        // The finally block closes the handle whether the wait succeeds, times out or cannot read
        // the exit code.
        try {
            return ElevatedLaunch.completed(awaitExitCode(process, timeout));
        } finally {
            kernel.CloseHandle(process);
        }
    }

    private static int awaitExitCode(WinNT.HANDLE process, Duration timeout) throws IOException {
        Kernel32 kernel = Kernel32.INSTANCE;
        // Le délai est borné à la plus grande valeur positive acceptée en int par l'API.
        int waitMillis = (int) Math.min(timeout.toMillis(), Integer.MAX_VALUE);
        // For a 30-minute timeout this waits 1,800,000 ms. Any Duration beyond about 24.8 days is
        // clamped to the int maximum.
        int waited = kernel.WaitForSingleObject(process, waitMillis);
        if (waited == WinError.WAIT_TIMEOUT) {
            throw new IOException("installateur toujours actif après " + timeout.toMinutes() + " minutes");
        }
        if (waited != WinBase.WAIT_OBJECT_0) {
            throw new IOException("attente du processus élevé impossible (code " + waited + ")");
        }
        // GetExitCodeProcess writes into this reference. After WAIT_OBJECT_0 the process has
        // ended, so the value is its final exit code.
        IntByReference exitCode = new IntByReference();
        if (!kernel.GetExitCodeProcess(process, exitCode)) {
            throw new IOException("code de sortie de l'installateur illisible (erreur Windows "
                    + Native.getLastError() + ")");
        }
        return exitCode.getValue();
    }

    /**
     * Vrai si le code d'erreur renvoyé par {@code ShellExecuteEx} dans {@code hInstApp}
     * vaut {@code SE_ERR_ACCESSDENIED}. Ce n'est pas un vrai handle et rien n'est fermé.
     */
    private static boolean isAccessDenied(ShellAPI.SHELLEXECUTEINFO info) {
        if (info.hInstApp == null) {
            return false;
        }
        Pointer value = info.hInstApp.getPointer();
        // The pointer's raw address is the error code itself, so an address of 5 reads as a
        // refusal. A null hInstApp never counts as a refusal.
        return value != null && Pointer.nativeValue(value) == SE_ERR_ACCESSDENIED;
    }
}
