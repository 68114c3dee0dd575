/*
 * Holds a Maven coordinate and turns it into the relative path used under `libraries/`. `parse`
 * accepts `group:artifact:version[:classifier][@ext]`, and the compact constructor enforces the
 * three required parts. It also defaults the extension to `jar`. `toPath` and `resolveIn` give the
 * same layout as a string and as a local `Path`. `groupArtifactClassifier` gives the version-free
 * identity used to remove duplicate libraries.
 */
package fr.cymeza.launcher.minecraft.version;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Coordonnée Maven d'une librairie ({@code group:artifact:version[:classifier]})
 * et son expansion en chemin relatif sous {@code libraries/}.
 *
 * @param group      identifiant de groupe (ex. {@code org.ow2.asm})
 * @param artifact   identifiant d'artefact
 * @param version    version
 * @param classifier classifier optionnel (ex. {@code natives-windows})
 * @param extension  extension, défaut {@code jar}
 */
public record MavenCoordinate(String group, String artifact, String version,
                              String classifier, String extension) {

    /**
     * Group, artifact and version must not be null, while the classifier may be.
     */
    public MavenCoordinate {
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(version, "version");
        // A null or blank extension becomes `jar`, so `a:b:1@` parses with extension `jar`.
        extension = (extension == null || extension.isBlank()) ? "jar" : extension;
    }

    /**
     * Analyse une coordonnée Maven.
     *
     * @param coordinate ex. {@code org.ow2.asm:asm:9.7} ou
     *                   {@code ca.weblite:java-objc-bridge:1.1:natives-osx@zip}
     * @return la coordonnée correspondante
     * @throws IllegalArgumentException si la coordonnée est invalide
     */
    public static MavenCoordinate parse(final String coordinate) {
        if (coordinate == null || coordinate.isBlank()) {
            throw new IllegalArgumentException("Coordonnée Maven vide");
        }
        String value = coordinate.trim();
        String extension = "jar";
        // The `@` suffix is removed before splitting on `:`, so
        // `ca.weblite:java-objc-bridge:1.1:natives-osx@zip` gives classifier `natives-osx` and
        // extension `zip`.
        int at = value.indexOf('@');
        if (at >= 0) {
            extension = value.substring(at + 1);
            value = value.substring(0, at);
        }
        // Any parts after the fourth are ignored.
        String[] parts = value.split(":");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Coordonnée Maven invalide : " + coordinate);
        }
        // A blank classifier such as in `a:b:1:` is dropped by `split`, which discards trailing
        // empty strings, so it reads as having no classifier.
        String classifier = parts.length > 3 ? parts[3] : null;
        return new MavenCoordinate(parts[0], parts[1], parts[2], classifier, extension);
    }

    /**
     * Chemin relatif conventionnel sous {@code libraries/} :
     * {@code group/path/artifact/version/artifact-version[-classifier].ext}.
     *
     * @return le chemin avec {@code /} comme séparateurs
     */
    public String toPath() {
        StringBuilder path = new StringBuilder();
        // Only the group's dots become directories, so `org.ow2.asm:asm:9.7` maps to
        // `org/ow2/asm/asm/9.7/asm-9.7.jar`.
        path.append(group.replace('.', '/')).append('/')
                .append(artifact).append('/')
                .append(version).append('/')
                .append(artifact).append('-').append(version);
        if (classifier != null && !classifier.isBlank()) {
            path.append('-').append(classifier);
        }
        path.append('.').append(extension);
        return path.toString();
    }

    /** Chemin local résolu sous le dossier {@code libraries/} de l'instance. */
    public Path resolveIn(final Path librariesDirectory) {
        Path resolved = librariesDirectory;
        for (String segment : toPath().split("/")) {
            resolved = resolved.resolve(segment);
        }
        return resolved;
    }

    /** Identité « logique » group:artifact + classifier (sans la version). */
    public String groupArtifactClassifier() {
        // `VersionProfileResolver.merge` uses this key, so two versions of the same artifact count
        // as one library while a natives classifier counts separately.
        return group + ":" + artifact + (classifier == null || classifier.isBlank()
                ? "" : ":" + classifier);
    }

    @Override
    public String toString() {
        String base = group + ":" + artifact + ":" + version;
        if (classifier != null && !classifier.isBlank()) {
            base += ":" + classifier;
        }
        // `@jar` is left out, so the result reads the same way `parse` accepts it.
        return "jar".equals(extension) ? base : base + "@" + extension;
    }
}
