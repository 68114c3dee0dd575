/*
 * Holds one published launcher release as read from the JSON descriptor: version text, installer
 * URL, expected SHA-256, mandatory flag, announced size and release notes. The accessors smooth
 * over values the JSON may omit, so a missing mandatory reads as false and missing notes read as
 * an empty string. validate must pass before the URL or hash is trusted. It checks that the
 * version parses, that the URL satisfies the given UrlPolicy, that the hash is well formed, that
 * the size is not negative and that the URL path ends in .exe or .msi.
 */
package fr.cymeza.launcher.selfupdate;

import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.util.HashUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * Descripteur d'une version du launcher lui-même, publié par le serveur. Il
 * désigne l'installateur de la dernière version, son empreinte SHA-256, et
 * s'il doit s'appliquer sans attendre.
 * <p>
 * Construit via GSON ; un champ {@code mandatory} absent vaut {@code false}.
 */
public final class LauncherUpdate
{
    /** Version publiée du launcher. */
    private String version;

    /** URL directe de l'installateur {@code .exe}/{@code .msi}. */
    private String url;

    /** Empreinte SHA-256 attendue de l'installateur. */
    private String sha256;

    /** Indique qu'une version plus récente est requise avant tout lancement. */
    private Boolean mandatory;

    /** Taille de l'installateur en octets (0 si non précisée). */
    private long size;

    /** Notes de version libres, affichées au joueur. */
    private String notes;

    /** Constructeur réservé à GSON. */
    private LauncherUpdate()
    {
    }

    /** Constructeur d'usage interne et de tests. */
    public LauncherUpdate(String version, String url, String sha256, boolean mandatory)
    {
        // Size 0 means "not announced" everywhere size is read, and the null notes come back as ""
        // through notes().
        this(version, url, sha256, mandatory, 0L, null);
    }

    /** Constructeur complet d'usage interne et de tests. */
    public LauncherUpdate(String version, String url, String sha256, boolean mandatory, long size, String notes)
    {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        // The primitive is boxed into the Boolean field, so instances built here never hold a null
        // flag; only a descriptor parsed without the field can.
        this.mandatory = mandatory;
        this.size = size;
        this.notes = notes;
    }

    /** @return la version publiée brute */
    public String version()
    {
        return version;
    }

    /** @return l'URL de l'installateur */
    public String url()
    {
        return url;
    }

    /** @return l'empreinte SHA-256 attendue */
    public String sha256()
    {
        return sha256;
    }

    /** @return {@code true} si la mise à jour bloque le lancement du launcher */
    public boolean mandatory()
    {
        // Boolean.TRUE.equals treats both null (field absent from the JSON) and FALSE as false,
        // without risking an unboxing NullPointerException.
        return Boolean.TRUE.equals(mandatory);
    }

    /** @return la taille annoncée (0 si non précisée) */
    public long size()
    {
        return size;
    }

    /** @return les notes de version (jamais {@code null}) */
    public String notes()
    {
        // The stored value is left as is; trimming happens on every call.
        return notes == null ? "" : notes.trim();
    }

    /** @return la version publiée interprétée */
    public LauncherVersion parsedVersion()
    {
        // This throws IllegalStateException, whereas validate reports the same problem as
        // IllegalArgumentException; after a passing validate this path cannot be reached.
        return LauncherVersion.parse(version)
                .orElseThrow(() -> new IllegalStateException("Version de mise à jour illisible : " + version));
    }

    /**
     * Vérifie la cohérence du descripteur : version lisible, URL autorisée,
     * empreinte SHA-256 bien formée, taille positive et extension reconnue
     * ({@code .exe} ou {@code .msi}).
     *
     * @param policy politique d'URL appliquée à l'URL
     * @throws IllegalArgumentException si une donnée est invalide
     */
    public void validate(UrlPolicy policy)
    {
        Objects.requireNonNull(policy, "policy");
        if (LauncherVersion.parse(version).isEmpty())
        {
            throw new IllegalArgumentException("Version de mise à jour illisible : " + version);
        }
        // The URL is checked by the policy before any of the string handling below.
        policy.require(url, "mise à jour du launcher");
        if (!HashUtils.isValidSha256(sha256))
        {
            throw new IllegalArgumentException("Empreinte SHA-256 invalide pour la mise à jour");
        }
        if (size < 0)
        {
            throw new IllegalArgumentException("Taille négative annoncée pour la mise à jour");
        }
        // Lowercasing with Locale.ROOT lets ".EXE" or ".Msi" pass regardless of the machine's
        // default locale.
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        if (!path.endsWith(".exe") && !path.endsWith(".msi"))
        {
            throw new IllegalArgumentException("La mise à jour doit être un .exe ou un .msi : " + url);
        }
    }

    @Override
    public String toString()
    {
        // Only the version, the flag and the size are printed; the URL, hash and notes stay out of
        // logs built from toString.
        return "LauncherUpdate{version=" + version + ", obligatoire=" + mandatory() + ", taille=" + size + "}";
    }
}
