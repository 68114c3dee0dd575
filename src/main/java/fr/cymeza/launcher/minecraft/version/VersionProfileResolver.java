/*
 * Turns a version id into a merged `ResolvedVersion` read from `versions/<id>/<id>.json` files
 * under the game directory. `resolve` first calls `loadChain`, which follows `inheritsFrom` from
 * the leaf to the root. It stops on a cycle or on too deep a chain. `merge` then combines that
 * leaf-first list. Single values come from the first profile that defines them, libraries are
 * deduplicated with the leaf taking priority, and arguments are concatenated starting from the
 * root, except that a legacy `minecraftArguments` string replaces the game arguments of the
 * parents. I/O and JSON errors are wrapped in `LaunchException`.
 */
package fr.cymeza.launcher.minecraft.version;

import com.google.gson.JsonParseException;

import fr.cymeza.launcher.minecraft.LaunchException;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Résolution des profils de version : parse les {@code version.json}, résout les
 * chaînes d'héritage ({@code inheritsFrom}) et fusionne en une
 * {@link ResolvedVersion} effective.
 *
 * <p>Règle de fusion : la version dérivée fait foi pour les champs propres
 * ({@code mainClass}, {@code assetIndex}, {@code downloads.client},
 * {@code logging}…) ; les librairies sont héritées et dédupliquées par
 * {@code group:artifact[:classifier]} (la dérivée l'emporte sur le parent).</p>
 */
public final class VersionProfileResolver {

    /** Profondeur maximale de la chaîne d'héritage. */
    private static final int MAX_INHERITANCE_DEPTH = 8;

    private static final Logger LOG = Logger.of(VersionProfileResolver.class);

    /** Chemin du {@code version.json} d'un profil : {@code versions/<id>/<id>.json}. */
    public static Path versionJsonPath(final Path gameDirectory, final String versionId) {
        // The id is used directly as both directory and file name.
        return gameDirectory.resolve("versions").resolve(versionId)
                .resolve(versionId + ".json");
    }

    /**
     * Résout un profil ({@code version.json} déjà présent sur disque) en
     * version effective.
     *
     * @param gameDirectory racine du jeu
     * @param versionId     id de la version à résoudre
     * @return la version fusionnée
     * @throws LaunchException profil manquant/invalide, héritage cassé ou cyclique
     */
    public ResolvedVersion resolve(final Path gameDirectory, final String versionId)
            throws LaunchException {
        // `merge` relies on the leaf-first order that `loadChain` produces.
        List<VersionJson> chain = loadChain(gameDirectory, versionId);
        ResolvedVersion resolved = merge(chain);
        LOG.info("Profil résolu : %s (hérite de %s, mainClass %s, %d libraries)",
                resolved.id(), resolved.rootId(), resolved.mainClass(),
                resolved.libraries().size());
        return resolved;
    }

    /**
     * Charge la chaîne d'héritage, feuille en premier, racine en dernier.
     *
     * @param gameDirectory racine de l'instance (contient {@code versions/})
     * @param versionId     id de la version feuille (lancée)
     * @return la chaîne de profils
     * @throws LaunchException profil introuvable, cycle {@code inheritsFrom} ou
     *                         chaîne trop longue
     */
    public List<VersionJson> loadChain(final Path gameDirectory, final String versionId)
            throws LaunchException {
        List<VersionJson> chain = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String current = versionId;
        // Ends when a profile has no parent; a blank `versionId` gives an empty chain, which
        // `merge` then rejects.
        while (current != null && !current.isBlank()) {
            // The cycle check comes before the depth check, so a loop such as `a -> b -> a`
            // reports a cycle and not a length error.
            if (!seen.add(current)) {
                throw new LaunchException("Héritage circulaire dans les profils de version : "
                        + current);
            }
            if (chain.size() >= MAX_INHERITANCE_DEPTH) {
                throw new LaunchException("Chaîne d'héritage trop longue depuis " + versionId);
            }
            // Each link must already be on disk; a missing parent fails the whole resolution.
            VersionJson profile = load(versionJsonPath(gameDirectory, current));
            chain.add(profile);
            current = profile.inheritsFrom();
        }
        return chain;
    }

    /** Lit et désérialise un {@code version.json}. */
    public VersionJson load(final Path file) throws LaunchException {
        // Checked before reading so that a missing profile gives a clear message and not an I/O
        // exception.
        if (!Files.isRegularFile(file)) {
            throw new LaunchException("Profil de version introuvable : "
                    + file.getFileName());
        }
        try {
            // Both read and parse failures are wrapped below with the file name; a blank file
            // comes back from `parse` as a `JsonParseException`.
            return VersionJsonCodec.parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new LaunchException("Profil de version illisible ("
                    + file.getFileName() + ") : " + exception.getMessage(), exception);
        } catch (JsonParseException exception) {
            throw new LaunchException("Profil de version invalide ("
                    + file.getFileName() + ") : " + exception.getMessage(), exception);
        }
    }

    /**
     * Fusionne une chaîne (feuille en premier) en une version effective.
     *
     * @param chain profils du plus dérivé au plus ancien
     * @return la version fusionnée
     * @throws LaunchException si la chaîne est vide ou la {@code mainClass} introuvable
     */
    public ResolvedVersion merge(final List<VersionJson> chain) throws LaunchException {
        if (chain == null || chain.isEmpty()) {
            throw new LaunchException("Aucun profil de version à fusionner");
        }
        // The leaf is first and the root last; for a single profile both are the same object.
        VersionJson child = chain.get(0);
        VersionJson root = chain.get(chain.size() - 1);

        // A blank `mainClass` in the leaf does not hide the parent's; the first non-blank value
        // wins.
        String mainClass = firstNonBlank(chain, VersionJson::mainClass);
        if (mainClass == null) {
            throw new LaunchException("Profil de version sans mainClass : " + child.id());
        }

        // The first profile with the object wins, and objects are never merged field by field.
        VersionJson.AssetIndexInfo assetIndex = firstNonNull(chain, VersionJson::assetIndex);
        VersionJson.Download client = firstNonNull(chain, version -> version.download("client"));
        VersionJson.Logging logging = firstNonNull(chain, VersionJson::logging);
        VersionJson.JavaVersion javaVersion = firstNonNull(chain, VersionJson::javaVersion);
        String type = firstNonBlank(chain, VersionJson::type);

        // Librairies : union ordonnée, déduplication par group:artifact[:classifier]
        // (le profil le plus dérivé gagne).
        List<Library> libraries = new ArrayList<>();
        Set<String> seenArtifacts = new LinkedHashSet<>();
        // Walking from the leaf first lets its libraries win. If the leaf has
        // `org.ow2.asm:asm:9.7` and the parent has `9.6`, only `9.7` is kept, at the leaf's
        // position.
        for (VersionJson version : chain) {
            for (Library library : version.libraries()) {
                // A library name that is not a valid coordinate throws `IllegalArgumentException`
                // here, and it is not wrapped.
                String key = library.coordinate().groupArtifactClassifier();
                if (seenArtifacts.add(key)) {
                    libraries.add(library);
                }
            }
        }

        // Arguments : on concatène de la racine vers la feuille.
        List<ArgumentEntry> jvmArguments = new ArrayList<>();
        List<ArgumentEntry> gameArguments = new ArrayList<>();
        // The loop runs backwards so that root arguments come first. A profile whose game
        // arguments come from its own `minecraftArguments` string replaces those of its parents,
        // as that string always holds the full list.
        for (int i = chain.size() - 1; i >= 0; i--) {
            VersionJson version = chain.get(i);
            jvmArguments.addAll(version.jvmArguments());
            if (version.hasLegacyGameArguments()) {
                gameArguments.clear();
            }
            gameArguments.addAll(version.gameArguments());
        }

        // Defaults apply when no profile has a value: the root id for a null leaf id, `release`
        // for the type and 0 for the Java version.
        return new ResolvedVersion(child.id() == null ? root.id() : child.id(),
                root.id(),
                type == null ? "release" : type,
                mainClass,
                assetIndex,
                client,
                libraries,
                jvmArguments,
                gameArguments,
                logging,
                javaVersion == null ? 0 : javaVersion.majorVersion());
    }

    /** Première valeur non nulle en parcourant chain de la feuille à la racine. */
    private static <T> T firstNonNull(final List<VersionJson> chain, final Extractor<T> extractor) {
        // Returns null only when every profile lacks the value.
        for (VersionJson version : chain) {
            T value = extractor.apply(version);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String firstNonBlank(final List<VersionJson> chain,
                                        final Extractor<String> extractor) {
        for (VersionJson version : chain) {
            String value = extractor.apply(version);
            // Blank strings are skipped as if absent, unlike in `firstNonNull`.
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /** Accesseur vers un champ d'un {@link VersionJson}. */
    private interface Extractor<T> {
        T apply(VersionJson version);
    }
}
