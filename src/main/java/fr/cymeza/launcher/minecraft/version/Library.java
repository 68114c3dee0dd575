/*
 * Describes one library entry of a version profile and works out where its files come from and
 * where they go on disk. Gson fills the fields, and the getters turn absent lists and maps into
 * empty ones. Callers first check `isAllowed` against a `RuleContext`. They then take
 * `mainArtifact` for the classpath and `nativeArtifact` for natives. Both methods prefer the
 * profile's `downloads` block and otherwise build a Maven path from `name`, via `MavenCoordinate`,
 * under `url` or the Mojang repository. `resolveIn` maps the same main artifact to a local file
 * under `libraries/`.
 */
package fr.cymeza.launcher.minecraft.version;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Une librairie du profil de version, telle qu'elle apparaît dans
 * {@code libraries}. Sans {@code downloads}, on déduit le chemin et l'URL
 * depuis le nom Maven ({@code group:artifact:version}).
 */
public final class Library {

    /** Dépôt Maven utilisé quand le profil ne donne pas d'URL. */
    public static final String MOJANG_LIBRARIES_URL = "https://libraries.minecraft.net/";

    /**
     * Maven name of the library; `coordinate()` parses it again on every call and throws
     * `IllegalArgumentException` when it is blank or has fewer than three `:` parts.
     */
    private String name;
    /**
     * When present, this block alone decides the main artifact, even if it declares none.
     */
    private LibraryDownloads downloads;
    /**
     * Maps a Mojang OS name to a natives classifier template that may contain `${arch}`.
     */
    private Map<String, String> natives;
    /**
     * Evaluated by `Rule.allows`; null is treated as "no restriction".
     */
    private List<Rule> rules;
    /**
     * Returned as is and may be null, unlike the list and map getters.
     */
    private ExtractRule extract;
    /** URL de base du dépôt Maven. */
    private String url;

    private Library() {
    }

    /**
     * Stores the arguments without copying, so later changes by the caller show through.
     */
    Library(final String name, final LibraryDownloads downloads, final Map<String, String> natives,
            final List<Rule> rules, final ExtractRule extract, final String url) {
        this.name = name;
        this.downloads = downloads;
        this.natives = natives;
        this.rules = rules;
        this.extract = extract;
        this.url = url;
    }

    /** Artefact téléchargeable : chemin {@code libraries/} + URL + hash. */
    public static final class Artifact {
        private String path;
        private String url;
        private String sha1;
        private long size;

        private Artifact() {
        }

        public Artifact(final String path, final String url, final String sha1, final long size) {
            this.path = path;
            this.url = url;
            this.sha1 = sha1;
            this.size = size;
        }

        public String path() {
            return path;
        }

        public String url() {
            return url;
        }

        public String sha1() {
            return sha1;
        }

        public long size() {
            return size;
        }

        /** Vrai si une URL est connue. */
        public boolean hasUrl() {
            // Entries built by the Maven fallback always have a URL; entries from `downloads` may
            // carry a null or blank one.
            return url != null && !url.isBlank();
        }
    }

    /** Bloc {@code downloads} : artefact principal + classifiers (natives). */
    public static final class LibraryDownloads {
        private Artifact artifact;
        private Map<String, Artifact> classifiers;

        private LibraryDownloads() {
        }

        public LibraryDownloads(final Artifact artifact, final Map<String, Artifact> classifiers) {
            this.artifact = artifact;
            this.classifiers = classifiers;
        }

        public Artifact artifact() {
            return artifact;
        }

        public Map<String, Artifact> classifiers() {
            // An absent `classifiers` object reads as an empty map, so `nativeArtifact` can look
            // up a key without a null check.
            return classifiers == null ? Map.of() : classifiers;
        }
    }

    /** Règles d'extraction des natives (clause {@code extract.exclude}). */
    public static final class ExtractRule {
        private List<String> exclude;

        private ExtractRule() {
        }

        public ExtractRule(final List<String> exclude) {
            this.exclude = exclude;
        }

        public List<String> exclude() {
            return exclude == null ? List.of() : exclude;
        }
    }

    /** Nom Maven complet ou abrégé. */
    public String name() {
        return name;
    }

    public MavenCoordinate coordinate() {
        return MavenCoordinate.parse(name);
    }

    public List<Rule> rules() {
        return rules == null ? List.of() : rules;
    }

    public ExtractRule extract() {
        return extract;
    }

    /** Vrai si la librairie doit être utilisée sur la machine courante. */
    public boolean isAllowed(final RuleContext context) {
        return Rule.allows(rules, context);
    }

    /** Vrai si cette librairie fournit des natives pour le contexte donné. */
    public boolean hasNativesFor(final RuleContext context) {
        return nativesClassifier(context).isPresent();
    }

    /** Classifier natives résolu pour le contexte ({@code natives-<os>}). */
    public Optional<String> nativesClassifier(final RuleContext context) {
        if (natives == null) {
            return Optional.empty();
        }
        // The lookup is by exact key, so the map must use the lower-case names that
        // `RuleContext.currentOsName` produces.
        String key = natives.get(context.osName());
        if (key == null) {
            return Optional.empty();
        }
        // `${arch}` becomes 32 only for x86 and 64 otherwise; for example,
        // `natives-windows-${arch}` on an x86 context gives `natives-windows-32`.
        return Optional.of(key.replace("${arch}", context.nativesArchSuffix()));
    }

    /**
     * Artefact principal à télécharger, avec résolution de secours pour les
     * librairies sans {@code downloads} (l'URL de base est lue dans
     * {@code url}, sinon {@value #MOJANG_LIBRARIES_URL}).
     *
     * @return vide si {@code downloads} ne déclare pas d'artefact ou si la
     *         librairie ne porte que des natives
     */
    public Optional<Artifact> mainArtifact() {
        if (downloads != null) {
            // No Maven fallback here: a `downloads` block without an `artifact` yields empty, and
            // the library is then left out of the classpath.
            return Optional.ofNullable(downloads.artifact());
        }
        // Checked before the fallback, because a natives-only entry would otherwise produce a
        // non-existent plain jar path.
        if (natives != null && !natives.isEmpty()) {
            // Librairie « native pure » : gérée via nativeArtifact.
            return Optional.empty();
        }
        MavenCoordinate coordinate = coordinate();
        // A null or blank `url` falls back to the Mojang repository, so `org.ow2.asm:asm:9.7`
        // becomes that base plus `org/ow2/asm/asm/9.7/asm-9.7.jar`.
        String repository = (url == null || url.isBlank()) ? MOJANG_LIBRARIES_URL : url;

        // The trailing slash is added so that plain concatenation with the relative path gives a
        // valid URL.
        if (!repository.endsWith("/")) {
            repository += "/";
        }
        String path = coordinate.toPath();
        // The SHA-1 is null and the size is 0 because the fallback has no hash or size to check
        // against.
        return Optional.of(new Artifact(path, repository + path, null, 0L));
    }

    /**
     * Artefact « natives » à télécharger pour le contexte donné, ou vide.
     */
    public Optional<Artifact> nativeArtifact(final RuleContext context) {
        Optional<String> classifier = nativesClassifier(context);
        if (classifier.isEmpty()) {
            return Optional.empty();
        }
        if (downloads != null) {
            // A missing classifier entry does not mean the native is absent; the code falls
            // through to build it from the name.
            Artifact fromClassifiers = downloads.classifiers().get(classifier.get());
            if (fromClassifiers != null) {
                return Optional.of(fromClassifiers);
            }
        }
        // Sinon : coordonnées = nom de la librairie + classifier natives.
        MavenCoordinate base = coordinate();
        // Keeps the extension of the base name, so `a:b:1` with classifier `natives-linux`
        // resolves to `a/b/1/b-1-natives-linux.jar`.
        MavenCoordinate nativesCoordinate = new MavenCoordinate(
                base.group(), base.artifact(), base.version(), classifier.get(), base.extension());
        String repository = (url == null || url.isBlank()) ? MOJANG_LIBRARIES_URL : url;

        if (!repository.endsWith("/")) {
            repository += "/";
        }
        String path = nativesCoordinate.toPath();
        return Optional.of(new Artifact(path, repository + path, null, 0L));
    }

    /** Chemin local de l'artefact principal sous {@code libraries/}. */
    public Path resolveIn(final Path librariesDirectory) {
        Optional<Artifact> artifact = mainArtifact();
        if (artifact.isPresent() && artifact.get().path() != null) {
            Path resolved = librariesDirectory;
            // The path is resolved one segment at a time so that the platform separator is used
            // instead of a literal `/`.
            for (String segment : artifact.get().path().split("/")) {
                resolved = resolved.resolve(segment);
            }
            return resolved;
        }
        // Reached for natives-only entries and for `downloads` blocks without an artifact or path;
        // it uses the conventional Maven layout of `name`.
        return coordinate().resolveIn(librariesDirectory);
    }

    @Override
    public String toString() {
        return name;
    }
}
