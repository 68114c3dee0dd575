/*
 * Offers a main entry for the distributed JAR that only forwards its arguments, unchanged, to
 * CymeZaLauncher.main, which starts the JavaFX lifecycle.
 */
package fr.cymeza.launcher.app;

/**
 * Point d'entrée léger utilisé par le JAR distribué.
 *
 * <p>Cette classe n'étend pas {@link javafx.application.Application} et délègue simplement au
 * launcher JavaFX existant.</p>
 */
public final class LauncherBootstrap {

    private LauncherBootstrap() {
    }

    /**
     * Délègue au point d'entrée JavaFX du launcher.
     *
     * @param args arguments transmis par la commande de lancement
     */
    public static void main(String[] args) {
        CymeZaLauncher.main(args);
    }
}
