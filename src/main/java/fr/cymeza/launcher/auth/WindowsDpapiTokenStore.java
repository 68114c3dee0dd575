/*
 * Persists the refresh token in one file encrypted with Windows DPAPI for the current user, using
 * a fixed application entropy. isAvailable doubles as the platform probe that SecureTokenStores
 * and InstallationIdStore call before building a DPAPI-backed store. Loading decrypts the file,
 * and saving encrypts and then writes through a temporary file. Both wipe the plaintext byte array
 * after use. An unreadable file is deleted so the next login starts from a clean state.
 */
package fr.cymeza.launcher.auth;

import com.sun.jna.platform.win32.Crypt32Util;

import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;

/**
 * Stocke le refresh token chiffré via DPAPI (Windows Crypt32).
 *
 * <p>DPAPI chiffre avec une clé liée à l'utilisateur Windows courant :
 * les données restent illisibles hors de ce compte, sans mot de passe maître à gérer.
 * Une entropie fixe au launcher s'ajoute en sel applicatif.</p>
 *
 * <p>Le refresh token n'est jamais écrit en clair sur disque : le fichier ne contient que des
 * octets chiffrés.</p>
 *
 * <p>Aucune méthode ne lève : un échec de stockage dégrade le confort (le joueur devra se
 * reconnecter au prochain lancement) jamais l'authentification du moment.</p>
 */
public final class WindowsDpapiTokenStore implements SecureTokenStore {

    /** {@code CryptProtectData} : interdiction de toute interface graphique. */
    private static final int CRYPTPROTECT_UI_FORBIDDEN = 0x1;

    /**
     * Entropie applicative : un blob volé ne se déchiffre pas via un autre applicatif
     * exécuté dans la même session Windows sans cette entropie.
     */
    private static final byte[] ENTROPY =
            "fr.cymeza.launcher/refresh-token/v1".getBytes(StandardCharsets.UTF_8);

    private static final Logger LOG = Logger.of(WindowsDpapiTokenStore.class);

    private final Path file;

    /**
     * Crée un magasin adossé à un fichier donné.
     *
     * @param file fichier chiffré, dans un répertoire accessible au launcher
     */
    public WindowsDpapiTokenStore(Path file) {
        this.file = file;
    }

    /**
     * Indique si DPAPI est utilisable sur cette machine.
     *
     * <p>Faux hors Windows ou si {@code Crypt32} ne répond pas.</p>
     *
     * @return vrai si le chiffrement DPAPI fonctionne
     */
    public static boolean isAvailable() {
        try {
            // Encrypts a throwaway value with the real entropy and flag; the result is discarded,
            // and only a non-empty blob counts as success.
            byte[] probe = Crypt32Util.cryptProtectData(
                    "probe".getBytes(StandardCharsets.UTF_8), ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null, null);
            return probe != null && probe.length > 0;
        } catch (Throwable e) {
            // Throwable, et non Exception : l'absence de JNA ou de Crypt32 doit dégrader
            // proprement plutôt que d'empêcher le launcher de démarrer.
            LOG.debug("DPAPI indisponible : %s", e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public Optional<String> loadRefreshToken() {
        // A missing file or a directory yields no token without calling DPAPI at all.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }

        // Declared outside the try so that the finally block can wipe it on every exit path.
        byte[] clear = null;
        try {
            byte[] encrypted = Files.readAllBytes(file);
            clear = Crypt32Util.cryptUnprotectData(encrypted, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null);
            // An empty decrypted value counts as no token, but unlike a decryption failure the
            // file is left in place.
            if (clear == null || clear.length == 0) {
                return Optional.empty();
            }
            // The String copy cannot be wiped; only the byte array is zeroed in the finally block.
            return Optional.of(new String(clear, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // Fichier illisible ou chiffré sous un autre compte Windows : on repart d'un état
            // vierge plutôt que de garder un fichier inutilisable.
            LOG.warn("Jeton conservé illisible, il sera redemandé (%s)", e.getClass().getSimpleName());
            // Deleting the file means later loads return empty at once instead of failing again; a
            // deletion failure is only logged by clear().
            clear();
            return Optional.empty();
        } finally {
            // Efface le jeton en clair de la mémoire.
            if (clear != null) {
                // Runs after the return value has been built, so the plaintext bytes are zeroed
                // even on the successful path.
                Arrays.fill(clear, (byte) 0);
            }
        }
    }

    @Override
    public boolean saveRefreshToken(String refreshToken) {
        // A null or blank token is treated as a logout: the file is removed and true is returned,
        // because having no stored token is then the intended state.
        if (refreshToken == null || refreshToken.isBlank()) {
            clear();
            return true;
        }

        byte[] clear = refreshToken.getBytes(StandardCharsets.UTF_8);
        try {
            // A null or empty blob returns false before any disk access, so the previously stored
            // token stays as it was.
            byte[] encrypted = Crypt32Util.cryptProtectData(clear, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null, null);
            if (encrypted == null || encrypted.length == 0) {
                return false;
            }

            Files.createDirectories(file.getParent());
            // Écriture dans un fichier temporaire puis déplacement, pour ne pas laisser de
            // fichier tronqué à la place du jeton précédent.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            // With the default name, the temporary file is "refresh-token.bin.tmp", next to the
            // target.
            Files.write(temporary, encrypted);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Impossible de conserver la session de façon sécurisée (%s)", e.getClass().getSimpleName());
            return false;
        } finally {
            // The encoded token is zeroed whether encryption and writing succeeded or failed.
            Arrays.fill(clear, (byte) 0);
        }
    }

    @Override
    public void clear() {
        try {
            // deleteIfExists makes this a no-op when there is no stored token, matching the
            // interface rule.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warn("Impossible d'effacer le jeton conservé (%s)", e.getClass().getSimpleName());
        }
    }

    @Override
    public boolean isPersistent() {
        // Always true, because the token is kept on disk and read back at the next launch.
        return true;
    }

    @Override
    public String name() {
        return "Windows DPAPI";
    }
}
