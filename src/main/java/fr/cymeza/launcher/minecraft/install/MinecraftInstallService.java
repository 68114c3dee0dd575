/*
 * Installs what a Minecraft version needs under the game directory: the version profile, the
 * client jar, the libraries with their natives, the logging configuration, and the asset index
 * with its objects. Each ensure method builds download tasks from a URL, a target path, an
 * expected SHA-1 and a size. These go to the shared ParallelDownloader through one private helper,
 * which turns UpdateException into LaunchException with a message chosen by stage. The profile
 * comes first because later steps read their URLs and hashes from the parsed version. Asset
 * objects can only be listed once their index has been downloaded and parsed.
 */
package fr.cymeza.launcher.minecraft.install;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.minecraft.LaunchException;
import fr.cymeza.launcher.minecraft.version.Library;
import fr.cymeza.launcher.minecraft.version.ResolvedVersion;
import fr.cymeza.launcher.minecraft.version.RuleContext;
import fr.cymeza.launcher.minecraft.version.VersionJson;
import fr.cymeza.launcher.minecraft.version.VersionProfileResolver;
import fr.cymeza.launcher.update.ParallelDownloader;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.update.UpdateException;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Installation incrémentale des éléments Minecraft.
 *
 * <p>Les téléchargements passent par le {@link ParallelDownloader}.</p>
 */
public final class MinecraftInstallService {

  /**
   * Stage labels are sent to the progress listener and also compared by messageFor to pick the
   * failure message, so they must stay distinct strings.
   */
  public static final String STAGE_VERSION = "Vérification de Minecraft...";
  public static final String STAGE_LIBRARIES = "Téléchargement des libraries...";
  public static final String STAGE_ASSETS = "Téléchargement des assets...";

  /**
   * A 32 MiB ceiling checked before the asset index is read whole into memory.
   */
  private static final int MAX_INDEX_BYTES = 32 * 1024 * 1024;
  private static final Logger LOG = Logger.of(MinecraftInstallService.class);
  private static final Gson GSON = new Gson();

  private final Path gameDirectory;
  private final ParallelDownloader downloader;
  private final MojangMetadataService metadata;
  /**
   * Decides which libraries are allowed and which native artifact each library yields.
   */
  private final RuleContext rules;

  public MinecraftInstallService(Path gameDirectory, ParallelDownloader downloader,
      MojangMetadataService metadata, RuleContext rules) {
    this.gameDirectory = gameDirectory;
    this.downloader = downloader;
    this.metadata = metadata;
    this.rules = rules;
  }

  /**
   * Garantit le profil de version {@code <version>.json}.
   *
   * <p>Source de vérité : le manifeste des versions de Mojang
   * ({@link MojangMetadataService}). Le fichier est téléchargé s'il est absent,
   * puis relu depuis le disque.</p>
   */
  public VersionJson ensureVersionProfile(String minecraftVersion,
      ProgressListener listener) throws LaunchException {
    // An existing profile file is used as is; the manifest is consulted, and the file downloaded,
    // only when nothing is at this path.
    Path target = VersionProfileResolver.versionJsonPath(gameDirectory, minecraftVersion);

    if (!Files.isRegularFile(target)) {
      MojangMetadataService.VersionEntry entry = metadata.findVersion(minecraftVersion);
      LOG.info("Téléchargement du profil Minecraft %s", minecraftVersion);
      // The manifest entry carries no size, so 0 is passed; the expected SHA-1 comes from the
      // manifest.
      download(List.of(ParallelDownloader.Task.of(
          entry.url(), target, entry.sha1(), 0L)), STAGE_VERSION, listener);
    }

    // The profile is always reread from disk, whether it was just downloaded or already present,
    // so both paths return the same parsed form.
    VersionJson version = new VersionProfileResolver().load(target);
    LOG.info("Profil Minecraft %s prêt", version.id());
    return version;
  }

  /** Télécharge le client officiel de la version si nécessaire. */
  public void ensureClient(VersionJson version, ProgressListener listener) throws LaunchException {
    VersionJson.Download client = version.download("client");
    if (client == null || client.url() == null) {
      throw new LaunchException("Le profil " + version.id()
          + " ne référence aucun client Minecraft.");
    }
    // The jar goes to versions/<id>/<id>.jar and is always handed to the downloader along with the
    // profile's expected hash and size.
    Path target = gameDirectory.resolve("versions").resolve(version.id())
        .resolve(version.id() + ".jar");
    download(List.of(ParallelDownloader.Task.of(
        client.url(), target, client.sha1(), client.size())), STAGE_VERSION, listener);
  }

  /**
   * Garantit le client {@code <version>.jar}.
   *
   * <p>S'il est absent, le jar hérité de la version parente est copié sous le
   * nom de la version demandée.</p>
   */
  public void ensureVersionJar(ResolvedVersion version, ProgressListener listener)
      throws LaunchException {
    Path client = version.clientJar(gameDirectory);
    // When a jar already exists under the requested name, the method returns without emitting any
    // stage.
    if (Files.isRegularFile(client)) {
      return;
    }

    Path source = version.inheritedClientJar(gameDirectory);
    if (!Files.isRegularFile(source)) {
      throw new LaunchException("Client Minecraft introuvable : " + source.getFileName());
    }

    ProgressListener.orNoop(listener).onStage(STAGE_VERSION);
    try {
      Files.createDirectories(client.getParent());
      // Copying into a .part sibling and then moving it means the final name appears only after a
      // complete copy; a copy cut short would otherwise leave a partial jar that the isRegularFile
      // check above would accept on the next run.
      Path temporary = client.resolveSibling(client.getFileName() + ".part");
      Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temporary, client, StandardCopyOption.REPLACE_EXISTING);
      LOG.info("Client copié sous %s", client.getFileName());
    } catch (IOException e) {
      throw new LaunchException("Copie du client impossible : " + e.getMessage(), e);
    }
  }

  /** Télécharge toutes les libraries d'un scénario, natives comprises. */
  public int ensureLibraries(ResolvedVersion version, ProgressListener listener)
      throws LaunchException {
    Path libraries = gameDirectory.resolve("libraries");
    List<ParallelDownloader.Task> tasks = new ArrayList<>();

    // Each allowed library can add two tasks, its main jar and its native jar for the current
    // rules, and each only when it has a URL; a library with neither adds nothing.
    for (Library library : version.allowedLibraries(rules)) {
      library.mainArtifact().filter(Library.Artifact::hasUrl)
          .ifPresent(artifact -> tasks.add(task(artifact, libraries)));
      library.nativeArtifact(rules).filter(Library.Artifact::hasUrl)
          .ifPresent(artifact -> tasks.add(task(artifact, libraries)));
    }

    LOG.info("Vérification de %d library/libraries", tasks.size());
    return download(tasks, STAGE_LIBRARIES, listener);
  }

  /**
   * Télécharge la configuration console du client (log4j2) si la version en
   * déclare une.
   *
   * <p>Un profil qui n'en déclare pas ne coûte rien.</p>
   */
  public void ensureLoggingConfig(ResolvedVersion version, ProgressListener listener)
      throws LaunchException {
    // Each link of logging, client and file may be absent, and any gap means no configuration is
    // declared; the method then returns without touching the listener.
    if (version.logging() == null || version.logging().client() == null
        || version.logging().client().file() == null) {
      return;
    }
    VersionJson.Logging.LoggingFile file = version.logging().client().file();
    if (file.url() == null || file.id() == null) {
      return;
    }

    // Stored under assets/log_configs, using the file id directly as the file name.
    Path target = gameDirectory.resolve("assets").resolve("log_configs").resolve(file.id());
    download(List.of(ParallelDownloader.Task.of(
        file.url(), target, file.sha1(), file.size())), STAGE_VERSION, listener);
  }

  /** Télécharge l'index d'assets puis les objets qu'il référence. */
  public int ensureAssets(ResolvedVersion version, ProgressListener listener)
      throws LaunchException {
    VersionJson.AssetIndexInfo assetIndex = version.assetIndex();
    if (assetIndex == null || assetIndex.url() == null) {
      LOG.warn("Profil sans index d'assets : rien à télécharger");
      return 0;
    }

    // The index is downloaded or checked before it is read, under indexes/<index id>.json.
    Path indexFile = gameDirectory.resolve("assets").resolve("indexes")
        .resolve(assetIndex.id() + ".json");
    download(List.of(ParallelDownloader.Task.of(
        assetIndex.url(), indexFile, assetIndex.sha1(), assetIndex.size())),
        STAGE_ASSETS, listener);

    AssetIndexFile index = readAssetIndex(indexFile);
    Path objects = gameDirectory.resolve("assets").resolve("objects");

    List<ParallelDownloader.Task> tasks = new ArrayList<>(index.objects().size());
    for (AssetObject object : index.objects().values()) {
      // Skips null entries and hashes too short to give the two-character folder prefix.
      if (object == null || object.hash == null || object.hash.length() < 2) {
        continue;
      }
      // Objects are split by the first two hash characters: a hash starting with "ab" goes to
      // objects/ab/<hash> and is fetched from RESOURCES_URL + "ab/" + hash. The hash is also the
      // expected checksum, and these tasks are built with ofBulk rather than of.
      String prefix = object.hash.substring(0, 2);
      Path target = objects.resolve(prefix).resolve(object.hash);
      tasks.add(ParallelDownloader.Task.ofBulk(
          MojangMetadataService.RESOURCES_URL + prefix + "/" + object.hash,
          target, object.hash, object.size));
    }

    LOG.info("Vérification de %d asset(s)", tasks.size());
    return download(tasks, STAGE_ASSETS, listener);
  }

  private AssetIndexFile readAssetIndex(Path indexFile) throws LaunchException {
    try {
      // Size is checked first, so an oversized file is rejected without being loaded.
      if (Files.size(indexFile) > MAX_INDEX_BYTES) {
        throw new LaunchException("Index d'assets anormalement volumineux");
      }
      AssetIndexFile index = GSON.fromJson(Files.readString(indexFile, StandardCharsets.UTF_8),
          AssetIndexFile.class);
      // Gson returns null for empty input; that case and an index without objects are both
      // rejected, so callers never iterate an empty map.
      if (index == null || index.objects().isEmpty()) {
        throw new LaunchException("Index d'assets vide : " + indexFile.getFileName());
      }
      return index;
    } catch (IOException e) {
      throw new LaunchException("Index d'assets illisible : " + e.getMessage(), e);
    } catch (JsonSyntaxException e) {
      throw new LaunchException("Index d'assets invalide : " + e.getMessage(), e);
    }
  }

  /**
   * Rebuilds the slash-separated artifact path one segment at a time under the libraries folder,
   * so "a/b/c.jar" becomes libraries/a/b/c.jar with the platform's separator.
   */
  private static ParallelDownloader.Task task(Library.Artifact artifact, Path librariesDirectory) {
    Path target = librariesDirectory;
    for (String segment : artifact.path().split("/")) {
      target = target.resolve(segment);
    }
    return ParallelDownloader.Task.of(artifact.url(), target, artifact.sha1(), artifact.size());
  }

  /**
   * The single route to the downloader. It returns the count reported by downloadAll and wraps its
   * failures with a message picked from the stage.
   */
  private int download(List<ParallelDownloader.Task> tasks, String stage,
      ProgressListener listener) throws LaunchException {
    try {
      return downloader.downloadAll(tasks, stage, listener);
    } catch (UpdateException e) {
      throw new LaunchException(messageFor(stage) + " : " + e.getMessage(), e);
    }
  }

  /**
   * Any stage other than assets or libraries, STAGE_VERSION included, gets the generic message.
   */
  private static String messageFor(String stage) {
    if (STAGE_ASSETS.equals(stage)) {
      return "Échec du téléchargement des assets Minecraft";
    }
    if (STAGE_LIBRARIES.equals(stage)) {
      return "Échec du téléchargement des libraries Minecraft";
    }
    return "Échec du téléchargement de Minecraft";
  }

  /** Crée l'arborescence de jeu standard. */
  public void createGameLayout() throws LaunchException {
    try {
      // Creates each standard folder under the game directory; the loop stops at the first one
      // that throws.
      for (String directory : List.of("versions", "libraries", "assets", "mods", "config",
          "resourcepacks", "shaderpacks", "saves", "logs")) {
        FileUtils.ensureDirectory(gameDirectory.resolve(directory));
      }
    } catch (IOException e) {
      throw new LaunchException("Dossier de jeu inutilisable : " + e.getMessage(), e);
    }
  }

  public Path gameDirectory() {
    return gameDirectory;
  }

  /** Index d'assets de Minecraft : objets indexés par leur nom logique. */
  private static final class AssetIndexFile {

    /**
     * Filled by Gson from the "objects" key; the accessor maps a missing key to an empty map.
     */
    private Map<String, AssetObject> objects;

    private Map<String, AssetObject> objects() {
      return objects == null ? Map.of() : objects;
    }
  }

  /** Objet d'asset : identifié par son empreinte. */
  private static final class AssetObject {

    /**
     * The hash is both the stored file name and the expected checksum; size is passed on to the
     * download task.
     */
    private String hash;
    private long size;
  }
}
