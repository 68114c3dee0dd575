/*
 * Holds the effective launch profile produced by `VersionProfileResolver.merge`, together with the
 * queries a launcher needs. These return the filtered library lists, the native-bearing libraries
 * and the classpath. Each query calls `Library.isAllowed` with a `RuleContext`. The classpath
 * lists each allowed library's main artifact under `gameDirectory/libraries`, followed by the leaf
 * version's client jar. The list components are immutable copies, and every query returns a new
 * mutable list.
 */
package fr.cymeza.launcher.minecraft.version;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Profil de version fusionné : la chaîne d'héritage résolue en une vue unique.
 *
 * @param id                  identifiant de la version lancée (feuille)
 * @param rootId              racine de la chaîne
 * @param type                {@code release}/{@code snapshot}/etc.
 * @param mainClass           classe à exécuter (la plus dérivée non vide)
 * @param assetIndex          index d'assets (remonté depuis la racine si besoin)
 * @param clientDownload      téléchargement du client (le plus dérivé présent)
 * @param libraries           librairies de toute la chaîne, déduplications faites
 *                            (la plus dérivée l'emporte)
 * @param jvmArguments        arguments JVM concaténés (racine en premier)
 * @param gameArguments       arguments de jeu concaténés (racine en premier)
 * @param logging             configuration de log du client
 * @param requiredJavaMajor   version majeure de Java requise (0 si inconnue)
 */
public record ResolvedVersion(String id, String rootId, String type, String mainClass,
                              VersionJson.AssetIndexInfo assetIndex,
                              VersionJson.Download clientDownload,
                              List<Library> libraries,
                              List<ArgumentEntry> jvmArguments,
                              List<ArgumentEntry> gameArguments,
                              VersionJson.Logging logging,
                              int requiredJavaMajor) {

    /**
     * `List.copyOf` makes the record immune to later changes to the merged lists; it throws
     * `NullPointerException` on a null list or a null element.
     */
    public ResolvedVersion {
        libraries = List.copyOf(libraries);
        jvmArguments = List.copyOf(jvmArguments);
        gameArguments = List.copyOf(gameArguments);
    }

    /** IndexId d'assets, avec repli {@code legacy} si absent du profil. */
    public String assetIndexId() {
        // `assetIndex` is the merged object, which may come from a parent profile, so `legacy` is
        // used only when no profile in the chain declares one.
        return assetIndex == null ? "legacy" : assetIndex.id();
    }

    /** Jar client à placer/utiliser : propre à la version feuille. */
    public Path clientJar(final Path gameDirectory) {
        // Uses the leaf id, so a profile that inherits from `1.20.1` still expects
        // `versions/<leafId>/<leafId>.jar`.
        return gameDirectory.resolve("versions").resolve(id).resolve(id + ".jar");
    }

    /** Jar client de la version racine de la chaîne. */
    public Path inheritedClientJar(final Path gameDirectory) {
        // Gives the root's jar path so callers can reach the parent jar when the leaf has none of
        // its own.
        return gameDirectory.resolve("versions").resolve(rootId).resolve(rootId + ".jar");
    }

    /** Librairies autorisées pour le contexte donné (règles Mojang). */
    public List<Library> allowedLibraries(final RuleContext context) {
        // Keeps the merged order, which puts the most derived libraries first.
        List<Library> allowed = new ArrayList<>();
        for (Library library : libraries) {
            if (library.isAllowed(context)) {
                allowed.add(library);
            }
        }
        return allowed;
    }

    /** Librairies porteuses de natives pour le contexte (à extraire). */
    public List<Library> nativeLibraries(final RuleContext context) {
        List<Library> natives = new ArrayList<>();
        // Runs the allow rules first, so a library disallowed on this OS is never extracted even
        // if it lists natives for it.
        for (Library library : allowedLibraries(context)) {
            if (library.hasNativesFor(context)) {
                natives.add(library);
            }
        }
        return natives;
    }

    /**
     * Construit le classpath complet : librairies autorisées ayant un
     * artefact principal + jar client.
     *
     * @param gameDirectory racine du jeu
     * @param context       contexte OS appliqué pour filtrer les librairies
     * @return chemins dans l'ordre d'insertion, dédupliqués
     */
    public List<Path> classpath(final Path gameDirectory, final RuleContext context) {
        // Library paths are built under `libraries/` inside the given game directory.
        Path libraries = gameDirectory.resolve("libraries");
        List<Path> classpath = new ArrayList<>();
        for (Library library : allowedLibraries(context)) {
            // Natives-only libraries have no main artifact and are skipped here; they reach the
            // game through extraction instead.
            Optional<Library.Artifact> artifact = library.mainArtifact();
            if (artifact.isPresent()) {
                // `resolveIn` recomputes the main artifact; the `Optional` above is used only as
                // the presence test.
                Path path = library.resolveIn(libraries);
                // A plain list is kept for its order, and `contains` stops two entries that
                // resolve to the same file from being added twice.
                if (!classpath.contains(path)) {
                    classpath.add(path);
                }
            }
        }
        // The client jar always comes last, after every library, and it is the leaf's jar, not the
        // root's.
        Path client = clientJar(gameDirectory);
        if (!classpath.contains(client)) {
            classpath.add(client);
        }
        return classpath;
    }
}
