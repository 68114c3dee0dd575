/*
 * Describes one Java runtime, with separate executables for normal and console launches.
 */
package fr.cymeza.launcher.minecraft;

import java.nio.file.Path;

/**
 * Un exécutable Java prêt à lancer Minecraft.
 *
 * @param launcherExecutable exécutable utilisé par défaut pour lancer le jeu
 * @param consoleExecutable  exécutable utilisé quand une console est demandée
 * @param majorVersion       version majeure de Java (17, 21, ...)
 * @param source             d'où elle vient, pour le diagnostic
 * @param bundled            {@code true} si fournie avec le launcher
 */
public record JavaInstallation(
        Path launcherExecutable,
        Path consoleExecutable,
        int majorVersion,
        String source,
        boolean bundled) {

    public boolean isCompatible(int requiredMajorVersion) {
        // Any newer major version counts: 21 meets a requirement of 17, but 17 fails a requirement
        // of 21.
        return majorVersion >= requiredMajorVersion;
    }

    public Path executable(boolean withConsole) {
        return withConsole ? consoleExecutable : launcherExecutable;
    }

    @Override
    public String toString() {
        // Only the default executable is shown, even when launches use the console one.
        return "Java " + majorVersion + " (" + source + ") : " + launcherExecutable;
    }
}
