/*
 * Mutable bean of user choices that SettingsManager reads and writes as JSON with Gson. Its string
 * getters and setters never expose null: setters trim and map null to "", and getters also map
 * null to "" because deserialization writes fields directly. The defaults are 0 for ramMb, meaning
 * "not chosen", true for keepLauncherOpen, and false or empty for the rest. copy() gives the
 * interface a separate instance to edit until the user confirms.
 */
package fr.cymeza.launcher.settings;

/**
 * Réglages modifiables depuis l'interface, mémorisés sur disque entre les
 * sessions (mémoire allouée, dossier d'installation, maintien de la session,
 * journalisation détaillée).
 * <p>
 * Modèle de données mutable, pour faciliter la (dé)sérialisation JSON.
 * {@code ramMb} vaut 0 tant qu'aucune valeur n'a été choisie ; le
 * {@link SettingsManager} applique alors la recommandation de la
 * configuration serveur, rebornée au matériel réellement disponible.
 * </p>
 */
public final class LauncherSettings
{
    /**
     * Values of 0 or below are replaced by the recommended amount in SettingsManager.normalize,
     * which then aligns and bounds the result.
     */
    private int ramMb;

    /**
     * The class has an implicit no-arg constructor, so Gson runs these initializers and a field
     * absent from the file keeps its default; an explicit JSON null still overwrites it, hence the
     * null checks in the getters.
     */
    private String gameDirectory = "";

    private boolean keepSignedIn;

    /**
     * Defaults to true, unlike the other flags, and keeps that value when the saved file lacks it.
     */
    private boolean keepLauncherOpen = true;

    private boolean debugLogging;

    private String extraJvmArguments = "";

    /** @return mémoire allouée en Mo (0 = valeur par défaut déterminée par le manager) */
    public int getRamMb()
    {
        return ramMb;
    }

    /**
     * Définit la mémoire allouée.
     *
     * @param ramMb mémoire en Mo
     */
    public void setRamMb(int ramMb)
    {
        // No check here; the value is aligned and bounded only when SettingsManager normalizes the
        // settings.
        this.ramMb = ramMb;
    }

    /** @return dossier d'installation du jeu ("" = dossier par défaut du launcher) */
    public String getGameDirectory()
    {
        return gameDirectory == null ? "" : gameDirectory;
    }

    /**
     * Définit le dossier d'installation du jeu.
     *
     * @param gameDirectory chemin absolu, ou vide pour le défaut
     */
    public void setGameDirectory(String gameDirectory)
    {
        // Surrounding spaces are trimmed, so "  " is stored as "" and means the default directory.
        this.gameDirectory = gameDirectory == null ? "" : gameDirectory.trim();
    }

    /** @return {@code true} si les comptes choisis sont retenus d'un lancement à l'autre */
    public boolean isKeepSignedIn()
    {
        return keepSignedIn;
    }

    /**
     * Active ou non la mémorisation permanente des comptes.
     *
     * @param keepSignedIn état du réglage
     */
    public void setKeepSignedIn(boolean keepSignedIn)
    {
        this.keepSignedIn = keepSignedIn;
    }

    /** @return {@code true} si la fenêtre reste ouverte pendant que le jeu tourne */
    public boolean isKeepLauncherOpen()
    {
        return keepLauncherOpen;
    }

    /**
     * Active ou non le maintien de la fenêtre pendant l'exécution du jeu.
     *
     * @param keepLauncherOpen état du réglage
     */
    public void setKeepLauncherOpen(boolean keepLauncherOpen)
    {
        this.keepLauncherOpen = keepLauncherOpen;
    }

    /** @return {@code true} si la journalisation détaillée (DEBUG) est activée */
    public boolean isDebugLogging()
    {
        return debugLogging;
    }

    /**
     * Active ou non la journalisation détaillée (DEBUG).
     *
     * @param debugLogging état du réglage
     */
    public void setDebugLogging(boolean debugLogging)
    {
        this.debugLogging = debugLogging;
    }

    /**
     * @return arguments JVM supplémentaires réservés aux réglages avancés
     *         ("" = aucun)
     */
    public String getExtraJvmArguments()
    {
        return extraJvmArguments == null ? "" : extraJvmArguments;
    }

    /**
     * Définit les arguments JVM supplémentaires.
     *
     * @param extraJvmArguments arguments bruts, ou vide
     */
    public void setExtraJvmArguments(String extraJvmArguments)
    {
        // Stored trimmed; an all-blank input becomes "", meaning no extra arguments.
        this.extraJvmArguments = extraJvmArguments == null ? "" : extraJvmArguments.trim();
    }

    /**
     * Copie défensive, pour permettre à l'interface d'éditer sans risque une
     * version séparée tant que l'utilisateur n'a pas validé.
     *
     * @return copie indépendante des réglages courants
     */
    public LauncherSettings copy()
    {
        // Fields are primitives or strings, so the copy shares nothing mutable with the original;
        // reading through the getters also turns any null into "".
        LauncherSettings copy = new LauncherSettings();
        copy.ramMb = ramMb;
        copy.gameDirectory = getGameDirectory();
        copy.keepSignedIn = keepSignedIn;
        copy.keepLauncherOpen = keepLauncherOpen;
        copy.debugLogging = debugLogging;
        copy.extraJvmArguments = getExtraJvmArguments();
        return copy;
    }

    @Override
    public String toString()
    {
        // Only RAM, the directory and keepSignedIn are printed, and a blank directory shows as
        // "(défaut)".
        return "LauncherSettings{ram=" + ramMb + " Mo, gameDirectory="
                + (getGameDirectory().isBlank() ? "(défaut)" : gameDirectory)
                + ", keepSignedIn=" + keepSignedIn + "}";
    }
}
