/*
 * Builds the security attributes used to create the proof pipe. It reads the SID of the current
 * process user from its token and checks it against a SID pattern. It then places the SID in an
 * SDDL string that denies network users and grants read and write to that user only, and converts
 * the string into a native descriptor. Windows allocates the descriptor, so it comes back inside
 * an Attributes record whose close() frees it; the caller must close the record once
 * CreateNamedPipe has run.
 */
package fr.cymeza.launcher.launchproof;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.regex.Pattern;

/**
 * DACL du pipe de preuve : seul l'user effectif doit y accéder, en interdisant
 * les clients réseau.
 */
final class PipeSecurity {

    /**
     * Requires at least two numeric parts after "S-1-": "S-1-5-18" matches and "S-1-5" does not.
     * Only digits and dashes pass, so the value cannot close the ACE and add another.
     */
    private static final Pattern SID = Pattern.compile("S-1-[0-9]+(-[0-9]+)+");

    /** Révision 1 du format SDDL. */
    private static final int SDDL_REVISION_1 = 1;

    /**
     * Direct binding to the advapi32 conversion routine, loaded with Unicode options so the String
     * reaches the wide-character entry point.
     */
    private interface Advapi32Sddl extends StdCallLibrary {
        Advapi32Sddl INSTANCE = Native.load("advapi32", Advapi32Sddl.class, W32APIOptions.UNICODE_OPTIONS);

        boolean ConvertStringSecurityDescriptorToSecurityDescriptor(
                String stringSecurityDescriptor, int revision,
                PointerByReference securityDescriptor, IntByReference securityDescriptorSize);
    }

    private PipeSecurity() {
    }

    /**
     *   D:P(D;;GA;;;NU)(A;;FRFW;;;<sid>)
     *
     * - DACL protégé (n'hérite rien du parent)
     * - DENY GENERIC_ALL aux utilisateurs réseau (NU) : les clients distants ne passent pas
     * - ALLOW lecture + écriture : l'utilisateur donné
     **/
    static String sddlFor(String userSid) {
        if (userSid == null || !SID.matcher(userSid).matches()) {
            throw new IllegalArgumentException("SID utilisateur invalide");
        }
        return "D:P(D;;GA;;;NU)(A;;FRFW;;;" + userSid + ")";
    }

    /** SID de l'utilisateur du processus courant. */
    static String currentUserSid() {
        WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(),
                8 /* TOKEN_QUERY */, token)) {
            throw new IllegalStateException("Jeton du processus illisible (erreur " + Native.getLastError() + ")");
        }
        try {
            // The token handle is closed in finally, whether or not the account lookup throws.
            return Advapi32Util.getTokenAccount(token.getValue()).sidString;
        } finally {
            Kernel32.INSTANCE.CloseHandle(token.getValue());
        }
    }

    /**
     * Attributs de sécurité à passer à CreateNamedPipe.
     * L'appelant doit fermer l'instance après l'appel de CreateNamedPipe :
     * le descripteur est alloué par Windows et doit être libéré par close.
     */
    static Attributes forCurrentUser() {
        PointerByReference descriptor = new PointerByReference();
        // The size argument is null because only the descriptor pointer is kept.
        if (!Advapi32Sddl.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptor(
                sddlFor(currentUserSid()), SDDL_REVISION_1, descriptor, null)) {
            throw new IllegalStateException("DACL du pipe invalide (erreur " + Native.getLastError() + ")");
        }
        WinBase.SECURITY_ATTRIBUTES attributes = new WinBase.SECURITY_ATTRIBUTES();
        // dwLength must carry the structure's own size.
        attributes.dwLength = new WinDef.DWORD(attributes.size());
        attributes.lpSecurityDescriptor = descriptor.getValue();
        attributes.bInheritHandle = false;
        return new Attributes(attributes, descriptor.getValue());
    }

    /** Attributs de sécurité + descripteur alloué par le système, libérable en une fois. */
    record Attributes(WinBase.SECURITY_ATTRIBUTES value, Pointer descriptor) implements AutoCloseable {
        @Override
        public void close() {
            // Frees only the descriptor. After this call, value's lpSecurityDescriptor points to
            // released memory, so value must not be used again.
            Kernel32.INSTANCE.LocalFree(descriptor);
        }
    }
}
