/*
 * Factory that maps the running platform to a SecureTokenStore. The token file lives in the
 * launcher directory, and DPAPI storage is chosen only when running on Windows and a live DPAPI
 * probe succeeds.
 */
package fr.cymeza.launcher.auth;

import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;

import java.nio.file.Path;

/**
 * Sélectionne le stockage de jetons adapté à la plateforme courante.
 *
 * <p>Seul Windows a une implémentation persistante (DPAPI). Ailleurs, la session tient le temps du
 * processus et ne survit pas à un redémarrage.</p>
 */
public final class SecureTokenStores {

    /** Nom du fichier de jeton stocké dans le répertoire du launcher. */
    public static final String TOKEN_FILE_NAME = "refresh-token.bin";

    private static final Logger LOG = Logger.of(SecureTokenStores.class);

    private SecureTokenStores() {
    }

    /**
     * Construit le meilleur stockage possible pour la plateforme courante.
     *
     * @param paths répertoires du launcher
     * @return stockage persistant sous Windows (si DPAPI répond), sinon stockage en mémoire
     */
    public static SecureTokenStore forPaths(LauncherPaths paths) {
        // Resolved before the platform check but used only by the DPAPI store.
        Path file = paths.launcherDirectory().resolve(TOKEN_FILE_NAME);

        // isAvailable performs an actual encryption, so a Windows machine where Crypt32 fails also
        // takes the fallback path.
        if (SystemInfo.isWindows() && WindowsDpapiTokenStore.isAvailable()) {
            return new WindowsDpapiTokenStore(file);
        }

        // Logged on every call that falls back, so a session that will not survive a restart is
        // always visible in the logs.
        LOG.warn("Aucun magasin sécurisé disponible : la connexion ne sera pas conservée après la fermeture du launcher.");
        return new InMemoryTokenStore();
    }
}
