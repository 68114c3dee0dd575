/*
 * Keeps one random UUID v4 per installation on disk and hands it out through the
 * InstallationIdentity contract. forFile chooses the Protector: DpapiProtector when running on
 * Windows and the WindowsDpapiTokenStore probe succeeds, PlainProtector otherwise. Every byte
 * written or read passes through that protector. current() reads the file once, checks it against
 * the lowercase v4 pattern and caches it. A missing, unreadable or malformed file leads to a fresh
 * UUID, written through a temporary file and a move. Failures are only logged, so callers always
 * get an identifier even when nothing could be stored.
 */
package fr.cymeza.launcher.auth;

import com.sun.jna.platform.win32.Crypt32Util;

import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Persiste l'identité d'installation d'un lancement à l'autre.
 *
 * <p>L'identifiant est un UUID v4 aléatoire, conservé dans un fichier protégé par DPAPI sous
 * Windows lorsque DPAPI répond, et sans chiffrement sinon.</p>
 *
 * <p>Cette classe ne refuse jamais de répondre : si le fichier est absent, illisible ou ne peut
 * être écrit, un nouvel identifiant est généré et utilisé pour le processus en cours.</p>
 */
public final class InstallationIdStore implements InstallationIdentity {

    /** Format attendu : UUID v4 en minuscules. */
    private static final Pattern UUID_V4 = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    private static final Logger LOG = Logger.of(InstallationIdStore.class);

    /** Protection appliquée au contenu du fichier avant écriture et après lecture. */
    public interface Protector {
        /**
         * Turns the UTF-8 bytes of the identifier into the bytes written to disk; save treats a
         * null or empty result as a failed write.
         */
        byte[] protect(byte[] clear) throws IOException;

        /**
         * Reverses protect on the raw file content; read turns a null result into an empty string,
         * which then fails validation and triggers a replacement.
         */
        byte[] unprotect(byte[] protectedData) throws IOException;

        /**
         * Exposed through protection() for diagnostics only; it plays no part in reading or
         * writing.
         */
        String name();
    }

    /** Nom du fichier contenant l'identifiant. */
    public static final String FILE_NAME = "installation-id";

    /** DPAPI : identifiant d'installation chiffré pour le compte Windows courant. */
    public static final class DpapiProtector implements Protector {

        /**
         * Entropy distinct from the one WindowsDpapiTokenStore uses, so the identifier and the
         * refresh token are protected with different DPAPI parameters; decrypting requires the
         * same bytes as encrypting.
         */
        private static final byte[] ENTROPY =
                "fr.cymeza.launcher/installation-id/v1".getBytes(StandardCharsets.UTF_8);
        /**
         * Flag passed to both DPAPI calls so that they never try to show a prompt.
         */
        private static final int CRYPTPROTECT_UI_FORBIDDEN = 0x1;

        @Override
        public byte[] protect(byte[] clear) throws IOException {
            try {
                // JNA failures surface as RuntimeException; wrapping them in IOException fits the
                // Protector signature, and read and save catch both kinds anyway.
                return Crypt32Util.cryptProtectData(clear, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null, null);
            } catch (RuntimeException e) {
                throw new IOException("DPAPI : chiffrement impossible", e);
            }
        }

        @Override
        public byte[] unprotect(byte[] protectedData) throws IOException {
            try {
                return Crypt32Util.cryptUnprotectData(protectedData, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null);
            } catch (RuntimeException e) {
                throw new IOException("DPAPI : déchiffrement impossible", e);
            }
        }

        @Override
        public String name() {
            return "Windows DPAPI";
        }
    }

    /** Repli sans DPAPI : l'identifiant est conservé tel quel. */
    public static final class PlainProtector implements Protector {

        @Override
        public byte[] protect(byte[] clear) {
            // Returns a copy, so the caller and the returned array never share storage.
            return clear.clone();
        }

        @Override
        public byte[] unprotect(byte[] storedData) {
            return storedData.clone();
        }

        @Override
        public String name() {
            return "fichier non chiffré";
        }
    }

    private final Path file;
    private final Protector protector;

    /** Dernier identifiant lu ou généré. */
    private String cached;

    public InstallationIdStore(Path file, Protector protector) {
        this.file = Objects.requireNonNull(file, "file");
        this.protector = Objects.requireNonNull(protector, "protector");
    }

    /** Choisit DPAPI sous Windows lorsqu'il répond, sinon un fichier non chiffré. */
    public static InstallationIdStore forFile(Path file) {
        // Reuses the token store's probe, which performs a real encryption call; the choice is
        // made once, when the store is built.
        if (SystemInfo.isWindows() && WindowsDpapiTokenStore.isAvailable()) {
            return new InstallationIdStore(file, new DpapiProtector());
        }
        LOG.warn("DPAPI indisponible : l'identifiant d'installation est conservé sans chiffrement.");
        return new InstallationIdStore(file, new PlainProtector());
    }

    public Path file() {
        return file;
    }

    /** Nom du protecteur effectif, pour le diagnostic. */
    public String protection() {
        return protector.name();
    }

    @Override
    public synchronized String current() {
        // Once set, the cache is returned without touching the disk again, so later edits to the
        // file are ignored for the rest of the process.
        if (cached != null) {
            return cached;
        }
        String stored = read();
        if (stored != null) {
            cached = stored;
            return cached;
        }
        // Files.exists separates a first run from a file that read() rejected; the distinction
        // only changes the log message.
        cached = generateAndSave(Files.exists(file) ? "fichier local illisible, remplacé" : "première exécution");
        return cached;
    }

    @Override
    public synchronized String renewAfterRejection() {
        // Always replaces the identifier and overwrites the file, even though the old value passed
        // local validation, because the site refused it.
        cached = generateAndSave("format refusé par l'API, fichier local considéré comme corrompu");
        return cached;
    }

    /**
     * Les quatre premiers caractères seulement : suffisent à comparer deux lancements,
     * pas à identifier le poste.
     */
    public static String mask(String installationId) {
        // Example: an identifier starting with "3f2a" becomes "3f2a…"; null or fewer than four
        // characters gives the ellipsis alone.
        if (installationId == null || installationId.length() < 4) {
            return "…";
        }
        return installationId.substring(0, 4) + "…";
    }

    static boolean isValid(String value) {
        // The pattern accepts only lowercase hex, version digit 4 and a variant digit of 8, 9, a
        // or b; callers must lower-case first, as read() does.
        return value != null && UUID_V4.matcher(value).matches();
    }

    private String read() {
        // Missing paths and directories both count as having no stored value.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            byte[] clear = protector.unprotect(Files.readAllBytes(file));
            // Trimming drops surrounding whitespace or a trailing newline, and lower-casing lets
            // an upper-case UUID still pass validation.
            String value = clear == null ? "" : new String(clear, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            if (isValid(value)) {
                return value;
            }
            LOG.warn("Identifiant d'installation au format inattendu : il sera remplacé.");
        } catch (IOException | RuntimeException e) {
            // Only the exception class is logged, never the file content.
            LOG.warn("Identifiant d'installation illisible (%s) : il sera remplacé.", e.getClass().getSimpleName());
        }
        return null;
    }

    private String generateAndSave(String reason) {
        // UUID.randomUUID produces a lowercase v4 string, so generated values always satisfy
        // isValid.
        String generated = UUID.randomUUID().toString();
        if (save(generated)) {
            LOG.info("Identifiant d'installation créé (%s) : %s", mask(generated), reason);
        } else {
            LOG.warn("Identifiant d'installation non enregistré (%s) : %s", mask(generated), reason);
        }
        // Returned even when saving failed; the caller caches it, so the process keeps one stable
        // identifier until it exits.
        return generated;
    }

    private boolean save(String value) {
        try {
            byte[] stored = protector.protect(value.getBytes(StandardCharsets.UTF_8));
            // An empty protected result counts as a failure and leaves any existing file
            // untouched.
            if (stored == null || stored.length == 0) {
                return false;
            }
            Files.createDirectories(file.getParent());
            // With the default name, the temporary file is "installation-id.tmp" in the same
            // directory, which keeps the final move on one file system.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temporary, stored);
            try {
                // An atomic move replaces the file in one step, so a reader never sees partial
                // content; the plain move is the fallback where atomic moves are not supported.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // Échec non bloquant : l'identifiant généré reste utilisé pour ce processus.
            LOG.warn("Écriture de l'identifiant d'installation impossible (%s)", e.getClass().getSimpleName());
            return false;
        }
    }
}
