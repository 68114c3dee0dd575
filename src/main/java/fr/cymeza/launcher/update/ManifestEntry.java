/*
 * Holds one downloadable file of the pack. Through validate it requires four things: a relative,
 * normalized path under the game directory that Windows can also create, a URL accepted by the
 * given UrlPolicy, a well-formed SHA-256 and a size that is not negative. validatePath is static
 * and package-visible so ManagedFilesStore applies the same path rules to paths read back from
 * disk. validate overwrites path with its normalized form, so it must run before resolveAgainst,
 * equals or any duplicate check relies on the path.
 */
package fr.cymeza.launcher.update;

import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.util.HashUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Une ligne du manifest : où récupérer un fichier, et comment vérifier qu'il est sain.
 *
 * <p>Deux garanties sont imposées ici, avant tout téléchargement :</p>
 * <ul>
 *   <li>le chemin reste sous le dossier de jeu (pas de {@code ../} ni d'absolu) ;</li>
 *   <li>l'empreinte SHA-256 est valide.</li>
 * </ul>
 */
public final class ManifestEntry {

    /** Chemin relatif au dossier de jeu, ex. "mods/fabric-api.jar". */
    private String path;

    /** URL de téléchargement directe. */
    private String url;

    /** Empreinte SHA-256 en hexadécimal. */
    private String sha256;

    /** Taille attendue en octets. */
    private long size;

    /**
     * Fichier indispensable au fonctionnement du pack. Absent du JSON (donc
     * {@code null}), il est considéré requis.
     */
    private Boolean required;

    /** Constructeur réservé à Gson. */
    private ManifestEntry() {}

    public ManifestEntry(String path, String url, String sha256, long size) {
        // Entries built without the flag are marked required.
        this(path, url, sha256, size, true);
    }

    public ManifestEntry(String path, String url, String sha256, long size, boolean required) {
        this.path = path;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.required = required;
    }

    public String path() {
        return path;
    }

    public String url() {
        return url;
    }

    public String sha256() {
        return sha256;
    }

    public long size() {
        return size;
    }

    /** Indique si le fichier est requis ; vrai par défaut. */
    public boolean required() {
        // The boxed Boolean tells an absent key from false: null and TRUE both give true, and only
        // an explicit false gives false.
        return required == null || required;
    }

    /** Chemin résolu et normalisé depuis le dossier de jeu. */
    public Path resolveAgainst(Path gameDirectory) {
        // Once validatePath has refused absolute forms and ".." segments, resolving and
        // normalizing keeps the result under gameDirectory.
        return gameDirectory.resolve(path).normalize();
    }

    /**
     * Rejette les contenus dangereux ou malformés avant tout téléchargement.
     * Les sources doivent être en HTTPS ({@link UrlPolicy#HTTPS_ONLY}).
     */
    public void validate() {
        validate(UrlPolicy.HTTPS_ONLY);
    }

    /**
     * @param policy politique de sécurité appliquée à {@link #url()}
     */
    public void validate(UrlPolicy policy) {
        // The path is normalized and stored first, so the policy check and the messages below use
        // its normalized form.
        path = validatePath(path);
        policy.require(url, path);
        if (!HashUtils.isValidSha256(sha256)) {
            throw new IllegalArgumentException("Empreinte SHA-256 invalide pour " + path);
        }
        // A size of zero is accepted; only negative values are rejected.
        if (size < 0) {
            throw new IllegalArgumentException("Taille négative pour " + path);
        }
    }

    /**
     * Valide un chemin relatif du manifest et renvoie sa forme normalisée.
     * Sert aussi pour les chemins relus depuis la mémoire des fichiers gérés.
     */
    static String validatePath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            throw new IllegalArgumentException("Entrée de manifest sans chemin");
        }
        // Backslashes become slashes before any check, so Windows-style separators follow the same
        // rules, and surrounding spaces go: " mods\\a.jar " becomes "mods/a.jar".
        String normalized = rawPath.replace('\\', '/').trim();
        if (normalized.startsWith("/") || normalized.startsWith("//")) {
            throw new IllegalArgumentException("Chemin absolu refusé : " + rawPath);
        }
        if (normalized.contains(":")) {
            // Couvre "C:x" qui ne commence pas par "/" mais n'en reste pas moins hors du dossier.
            throw new IllegalArgumentException("Chemin avec lettre de lecteur refusé : " + rawPath);
        }

        // Each segment is checked on its own, so "a//b" fails on its empty middle segment and
        // "mods/../x" fails on "..".
        for (String segment : normalized.split("/")) {
            // Segments vides ou pointés : refusés avec un message direct.
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Chemin refusé (segment « " + segment + " ») : " + rawPath);
            }
            // Ces caractères passent sur Linux mais cassent l'écriture sous
            // Windows (NTFS refuse < > : " | ? *). Un fichier au nom réservé (CON, NUL...)
            // bloque pareillement l'installation Windows.
            if (!isSafeWindowsSegment(segment)) {
                throw new IllegalArgumentException(
                        "Nom de fichier refusé par Windows (« " + segment + " ») : " + rawPath);
            }
        }

        try {
            // Path.of is parsed by the running platform; its InvalidPathException is turned into
            // IllegalArgumentException, the one type callers such as ManagedFilesStore.sanitize
            // catch.
            Path candidate = Path.of(normalized);
            if (candidate.isAbsolute()) {
                throw new IllegalArgumentException("Chemin absolu refusé : " + rawPath);
            }
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException("Chemin invalide : " + rawPath);
        }
        return normalized;
    }

    /** Noms de périphériques Windows : refusés quel que soit leur suffixe d'extension. */
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private static boolean isSafeWindowsSegment(String segment) {
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // Inclut les caractères de contrôle, invisibles à l'œil.
            if (c < 0x20 || "<>\"|?*".indexOf(c) >= 0) {
                return false;
            }
        }
        // NTFS supprime silencieusement les points et espaces de fin : "mod.jar." et
        // "mod.jar" désignent le même fichier. On l'interdit donc partout.
        char last = segment.charAt(segment.length() - 1);
        // The segment is never empty here, because validatePath refuses empty segments before
        // calling, so length - 1 is at least 0.
        if (last == '.' || last == ' ') {
            return false;
        }
        // Le nom de périphérique est tout ce qui précède le premier point :
        // "CON.properties" référence le même périphérique que "CON".
        int dot = segment.indexOf('.');
        // The base is cut at the first dot, then trimmed and lowercased. "Com1.Log" gives "com1"
        // and is refused, "nul .txt" gives "nul" and is refused, and "console.txt" gives "console"
        // and passes.
        String base = (dot < 0 ? segment : segment.substring(0, dot)).trim().toLowerCase(Locale.ROOT);
        return !WINDOWS_RESERVED_NAMES.contains(base);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ManifestEntry other)) return false;
        // required() is compared rather than the raw field, so null and true count as equal, in
        // line with hashCode.
        return size == other.size
                && required() == other.required()
                && Objects.equals(path, other.path)
                && Objects.equals(url, other.url)
                && Objects.equals(sha256, other.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, url, sha256, size, required());
    }

    @Override
    public String toString() {
        return path + " (" + size + " o)";
    }
}
