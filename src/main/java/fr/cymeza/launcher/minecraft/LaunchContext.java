/*
 * Immutable launch request. Its compact constructor checks and normalizes the inputs, so no reader
 * ever sees a null required path, a null argument list, a blank launcher name or a non-positive
 * memory size.
 */
package fr.cymeza.launcher.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Demande de lancement : tout ce qui décrit une session de jeu.
 *
 * @param session           session de jeu.
 * @param gameDirectory     répertoire du jeu : {@code libraries} et
 *                          {@code assets} y vivent.
 * @param nativesDirectory  répertoire d'extraction des natives.
 * @param ramMb             allocation mémoire en mégaoctets ; doit être
 *                          strictement positive.
 * @param extraJvmArgs      arguments JVM supplémentaires bruts ; {@code null}
 *                          devient une chaîne vide.
 * @param launcherJvmArgs   arguments JVM fournis par le launcher ;
 *                          {@code null} devient une liste vide.
 * @param launcherName      nom du launcher ; « CymeZa » par défaut.
 * @param launcherVersion   version du launcher ; « 0.0.0 » par défaut.
 * @param withConsole       {@code true} pour conserver la console Java.
 */
public record LaunchContext(
        GameSession session,
        Path gameDirectory,
        Path nativesDirectory,
        int ramMb,
        String extraJvmArgs,
        List<String> launcherJvmArgs,
        String launcherName,
        String launcherVersion,
        boolean withConsole) {

    public LaunchContext {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(nativesDirectory, "nativesDirectory");
        // Zero or a negative size is rejected; there is no upper limit here.
        if (ramMb <= 0) {
            throw new IllegalArgumentException("Allocation mémoire invalide : " + ramMb);
        }
        // Trimmed, so an input made only of spaces becomes empty.
        extraJvmArgs = extraJvmArgs == null ? "" : extraJvmArgs.trim();
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list are not
        // seen here; it also throws on a null element.
        launcherJvmArgs = launcherJvmArgs == null ? List.of() : List.copyOf(launcherJvmArgs);
        // A blank value falls back to the default, so "  " becomes "CymeZa"; an empty or blank
        // version becomes "0.0.0" in the same way.
        launcherName = launcherName == null || launcherName.isBlank() ? "CymeZa" : launcherName;
        launcherVersion =
                launcherVersion == null || launcherVersion.isBlank() ? "0.0.0" : launcherVersion;
    }

    /** Répertoire racine commun des {@code assets} (enfant du dossier du jeu). */
    public Path assetsDirectory() {
        // Worked out from gameDirectory on each call rather than stored; librariesDirectory()
        // works the same way.
        return gameDirectory.resolve("assets");
    }

    /** Répertoire racine commun des {@code libraries} (enfant du dossier du jeu). */
    public Path librariesDirectory() {
        return gameDirectory.resolve("libraries");
    }
}
