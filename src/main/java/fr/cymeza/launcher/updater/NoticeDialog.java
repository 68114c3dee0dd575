/*
 * Shows an updater notice as a blocking Windows message box with no owner window, called through
 * JNA. show loads user32 on each call and passes the notice's message and title with the flags
 * computed by style.
 */
package fr.cymeza.launcher.updater;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Fenêtre d'information de l'updater, affichée via {@code MessageBox} de {@code user32.dll}
 * par JNA, sans dépendance Swing. L'appel est bloquant jusqu'à la fermeture de la fenêtre.
 */
final class NoticeDialog {

    private static final int MB_OK = 0x00000000;
    private static final int MB_ICONERROR = 0x00000010;
    private static final int MB_ICONWARNING = 0x00000030;
    private static final int MB_SETFOREGROUND = 0x00010000;
    private static final int MB_TOPMOST = 0x00040000;

    private NoticeDialog() {
    }

    static void show(UpdaterNotice notice) {
        // Options Unicode : l'appel utilise la variante large de MessageBox.
        User32Messages user32 =
                Native.load("user32", User32Messages.class, W32APIOptions.UNICODE_OPTIONS);
        // A null owner leaves the box without a parent window. The returned button code is
        // ignored, since only OK is offered.
        user32.MessageBox(null, notice.message(), notice.title(), style(notice));
    }

    /**
     * Example: an error notice combines MB_OK, foreground, topmost and MB_ICONERROR. Any other
     * notice gets MB_ICONWARNING instead.
     */
    static int style(UpdaterNotice notice) {
        // Premier plan et au-dessus des autres fenêtres, icône selon la gravité.
        return MB_OK | MB_SETFOREGROUND | MB_TOPMOST
                | (notice.error() ? MB_ICONERROR : MB_ICONWARNING);
    }

    private interface User32Messages extends StdCallLibrary {
        int MessageBox(Pointer hWnd, String text, String caption, int type);
    }
}
