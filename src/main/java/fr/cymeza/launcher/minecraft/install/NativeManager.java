/*
 * Extracts the native libraries of a resolved version into nativesRoot/<version id>, flattening
 * every archive so each file sits directly in that folder. prepare walks the native libraries
 * chosen by the rule context and finds each native jar under the game's libraries folder, which
 * must already have been downloaded. It calls extract for each jar; extract filters entries
 * through isExcluded and writes them via write. File-count progress goes to the listener after
 * each library.
 */
package fr.cymeza.launcher.minecraft.install;

import fr.cymeza.launcher.minecraft.LaunchException;
import fr.cymeza.launcher.minecraft.version.Library;
import fr.cymeza.launcher.minecraft.version.ResolvedVersion;
import fr.cymeza.launcher.minecraft.version.RuleContext;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.update.ProgressSnapshot;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extraction des bibliothèques natives dans un dossier isolé par version.
 *
 * <p>Les composants natifs doivent être présents sur le disque : la JVM ne
 * les charge pas depuis le classpath. Ils sont donc extraits de leurs
 * archives « natives » vers un sous-dossier par version, destiné au
 * {@code java.library.path}.</p>
 *
 * <p>L'extraction est incrémentale : un fichier déjà présent et de taille
 * identique à l'entrée de l'archive n'est pas réécrit.</p>
 */
public final class NativeManager {

  public static final String STAGE = "Préparation des natives...";

  private static final Logger LOG = Logger.of(NativeManager.class);

  /** Entrées toujours exclues, quelle que soit la demande du profil. */
  private static final List<String> ALWAYS_EXCLUDED = List.of("META-INF/", "module-info.class");

  /**
   * A root shared by all versions; each version gets its own subfolder through directoryFor.
   */
  private final Path nativesRoot;

  public NativeManager(Path nativesRoot) {
    this.nativesRoot = nativesRoot;
  }

  /** Dossier des natives d'une version. */
  public Path directoryFor(String versionId) {
    return nativesRoot.resolve(versionId);
  }

  /**
   * Extrait toutes les natives du scénario actif.
   *
   * @param version  version Minecraft résolue.
   * @param gameDirectory dossier de jeu contenant les libraries téléchargées.
   * @param rules    contexte du périphérique, pour le choix de l'architecture.
   * @return le dossier des natives, prêt à être passé au {@code java.library.path}.
   * @throws LaunchException si une archive est absente ou illisible.
   */
  public Path prepare(ResolvedVersion version, Path gameDirectory, RuleContext rules,
      ProgressListener listener) throws LaunchException {
    ProgressListener progress = ProgressListener.orNoop(listener);
    Path target = directoryFor(version.id());
    Path libraries = gameDirectory.resolve("libraries");
    List<Library> nativeLibraries = version.nativeLibraries(rules);

    try {
      Files.createDirectories(target);
    } catch (IOException e) {
      throw new LaunchException("Impossible de créer le dossier des natives : "
          + e.getMessage(), e);
    }

    LOG.info("Extraction de %d bibliothèque(s) native(s) vers %s", nativeLibraries.size(), target);
    // Progress starts at 0 of N; libraries with no native artifact for these rules are skipped and
    // do not advance the counter.
    progress.onProgress(ProgressSnapshot.files(STAGE, "", 0, nativeLibraries.size()));

    int processed = 0;
    for (Library library : nativeLibraries) {
      Optional<Library.Artifact> artifact = library.nativeArtifact(rules);
      if (artifact.isEmpty()) {
        continue;
      }
      Path jar = resolveArtifact(libraries, artifact.get());
      // Nothing is downloaded here, so a missing jar stops preparation with a hint to rerun the
      // installation check.
      if (!Files.isRegularFile(jar)) {
        throw new LaunchException("Bibliothèque native manquante : " + library.name()
            + ". Relancez une vérification de l'installation.");
      }
      extract(jar, target, library);
      progress.onProgress(ProgressSnapshot.files(
          STAGE, library.name(), ++processed, nativeLibraries.size()));
    }
    return target;
  }

  private static Path resolveArtifact(Path librariesDirectory, Library.Artifact artifact) {
    Path resolved = librariesDirectory;
    // Same segment-by-segment path building as the install service, so both resolve the same file.
    for (String segment : artifact.path().split("/")) {
      resolved = resolved.resolve(segment);
    }
    return resolved;
  }

  /**
   * Extrait les entrées utiles d'une archive native, à plat.
   *
   * <p>Seul le nom final de chaque entrée compte : les fichiers sont tous
   * écrits à la racine du dossier des natives, sans sous-dossier.</p>
   */
  private void extract(Path jar, Path target, Library library) throws LaunchException {
    // The profile's extract block is optional; without one, only the fixed exclusions apply.
    List<String> excluded = library.extract() == null ? List.of() : library.extract().exclude();

    try (ZipFile zip = new ZipFile(jar.toFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (entry.isDirectory() || isExcluded(entry.getName(), excluded)) {
          continue;
        }
        // Only the final name is kept: an entry "linux/x64/liba.so" lands at <target>/liba.so, and
        // entries sharing a final name write to the same file.
        String fileName = Path.of(entry.getName()).getFileName().toString();
        Path destination = target.resolve(fileName);

        // The check compares sizes only. ZipEntry.getSize returns -1 when the size is unknown,
        // which never matches, so such entries are always rewritten.
        if (Files.isRegularFile(destination) && Files.size(destination) == entry.getSize()) {
          continue;
        }
        write(zip, entry, destination);
      }
    } catch (IOException e) {
      throw new LaunchException("Extraction impossible de " + library.name()
          + " : " + e.getMessage(), e);
    }
  }

  private static void write(ZipFile zip, ZipEntry entry, Path destination) throws IOException {
    // Data is written to a .part sibling first, so an existing native is replaced only by a
    // complete file.
    Path temporary = destination.resolveSibling(destination.getFileName() + ".part");
    try (InputStream in = zip.getInputStream(entry);
        OutputStream out = Files.newOutputStream(temporary)) {
      in.transferTo(out);
    }
    try {
      Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // The leftover .part is removed, and the error propagates only when no file exists at the
      // destination.
      Files.deleteIfExists(temporary);
      // Une native déjà en place qui ne peut être remplacée est conservée.
      if (!Files.isRegularFile(destination)) {
        throw e;
      }
      LOG.debug("Native déjà en place, conservée : %s", destination.getFileName());
    }
  }

  /** {@code true} si l'entrée doit être ignorée. */
  static boolean isExcluded(String entryName, List<String> excluded) {
    // Backslashes are turned into slashes so prefixes written with "/" also match. The fixed
    // prefixes compare case-insensitively, so "meta-inf/x" is excluded; the profile's prefixes are
    // case-sensitive, and null entries are ignored.
    String normalized = entryName.replace('\\', '/');
    String lower = normalized.toLowerCase(Locale.ROOT);
    for (String prefix : ALWAYS_EXCLUDED) {
      if (lower.startsWith(prefix.toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    for (String prefix : excluded) {
      if (prefix != null && normalized.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
