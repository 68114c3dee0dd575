/*
 * Fetches the Minecraft version manifest and looks up version entries in it, giving
 * MinecraftInstallService the URL and SHA-1 of a version profile. The manifest is read as a string
 * through the ParallelDownloader with a byte cap and parsed with Gson. It is kept in memory only
 * when it lists at least one version, so an instance downloads it at most once after a successful
 * parse.
 */
package fr.cymeza.launcher.minecraft.install;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.minecraft.LaunchException;
import fr.cymeza.launcher.update.ParallelDownloader;
import fr.cymeza.launcher.update.UpdateException;
import fr.cymeza.launcher.util.Logger;

import java.net.URI;
import java.util.List;

/**
 * Accès au manifeste officiel des versions de Minecraft publié par Mojang.
 *
 * <p>Source de vérité pour tout profil de version vanilla : le lanceur peut
 * ainsi résoudre une version demandée, avec son URL et son empreinte
 * attendues.</p>
 *
 * <p>Le manifeste est conservé en mémoire : une instance ne le télécharge
 * qu'une fois.</p>
 */
public final class MojangMetadataService {

  public static final String VERSION_MANIFEST_URL =
      "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
  public static final String RESOURCES_URL = "https://resources.download.minecraft.net/";

  /**
   * The cap passed to readString bounds the manifest response at 8 MiB.
   */
  private static final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;
  private static final Logger LOG = Logger.of(MojangMetadataService.class);
  private static final Gson GSON = new Gson();

  private final ParallelDownloader downloader;
  /**
   * Set only after a successful, non-empty parse; a failed fetch leaves it null, so the next
   * lookup tries again.
   */
  private VersionManifest cached;

  public MojangMetadataService(ParallelDownloader downloader) {
    this.downloader = downloader;
  }

  /** Entrée du manifeste : une version Minecraft. */
  public static final class VersionEntry {

    /**
     * Fields are filled by Gson from the manifest JSON; the entry carries no size.
     */
    private String id;
    private String type;
    private String url;
    private String sha1;

    public String id() {
      return id;
    }

    public String type() {
      return type;
    }

    public String url() {
      return url;
    }

    public String sha1() {
      return sha1;
    }
  }

  /** Manifeste des versions de Minecraft. */
  public static final class VersionManifest {

    /**
     * A missing "versions" key reads as an empty list, which manifest() then rejects.
     */
    private List<VersionEntry> versions;

    public List<VersionEntry> versions() {
      return versions == null ? List.of() : versions;
    }
  }

  /**
   * Retourne l'entrée du manifeste pour l'identifiant demandé.
   *
   * @throws LaunchException si la version est inconnue de Mojang ou si le
   *     manifeste est injoignable.
   */
  public VersionEntry findVersion(String versionId) throws LaunchException {
    // A linear scan with exact, case-sensitive matching: the first entry whose id equals the
    // request wins, and having no match ends in a LaunchException.
    for (VersionEntry entry : manifest().versions()) {
      if (versionId.equals(entry.id())) {
        LOG.debug("Version %s trouvée dans le manifeste officiel", versionId);
        return entry;
      }
    }
    throw new LaunchException("Version Minecraft inconnue du manifeste officiel : " + versionId);
  }

  private VersionManifest manifest() throws LaunchException {
    if (cached != null) {
      return cached;
    }
    try {
      String json = downloader.readString(URI.create(VERSION_MANIFEST_URL), MAX_MANIFEST_BYTES);
      VersionManifest parsed = GSON.fromJson(json, VersionManifest.class);
      // An empty manifest is treated as an error and is not cached.
      if (parsed == null || parsed.versions().isEmpty()) {
        throw new LaunchException("Manifeste des versions Minecraft vide");
      }
      cached = parsed;
      return cached;
    } catch (UpdateException e) {
      // Network and size-limit failures from the downloader and malformed JSON each become a
      // LaunchException with their own message.
      throw new LaunchException("Métadonnées Minecraft injoignables : " + e.getMessage(), e);
    } catch (JsonSyntaxException e) {
      throw new LaunchException("Manifeste des versions Minecraft illisible : "
          + e.getMessage(), e);
    }
  }
}
