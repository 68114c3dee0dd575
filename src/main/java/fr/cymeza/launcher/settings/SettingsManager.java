/*
 * Owns the current LauncherSettings, loaded lazily on the first get(), and the RamBounds computed
 * once at construction from the server config and the detected total memory. Loading, normalizing
 * and saving all pass through normalize and applyLoggingLevel, so the global Logger level follows
 * the current debugLogging flag. save writes atomically through FileUtils and keeps the new
 * settings in memory even if the write fails. gameDirectory returns the custom folder when its
 * text forms a valid path, otherwise the default from LauncherPaths.
 */
package fr.cymeza.launcher.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.config.LauncherConfig;
import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.LogLevel;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Détient les réglages chargés, les enregistre sur disque et résout leurs
 * conséquences pratiques : bornes de RAM propres à la machine, niveau de
 * journalisation, dossier de jeu effectif.
 * <p>
 * Le fichier résiste aux corruptions : un JSON illisible est signalé et remplacé
 * par les valeurs par défaut, sans bloquer le lancement. Toute valeur lue est
 * réparée (RAM bornée au matériel, dossier invalide ignoré) avant usage.
 * </p>
 */
public final class SettingsManager
{
    /** Mémoire laissée au système, soustraite du matériel pour borner la RAM allouable. */
    private static final int SYSTEM_RESERVE_MB = 2048;

    private static final Logger LOG = Logger.of(SettingsManager.class);
    /**
     * Pretty printing keeps the settings file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final LauncherPaths paths;
    private final LauncherConfig config;
    private final RamBounds ramBounds;

    private LauncherSettings settings;

    /**
     * @param paths accès aux chemins de données locales
     * @param config configuration serveur (minimum/recommandation de RAM)
     */
    public SettingsManager(LauncherPaths paths, LauncherConfig config)
    {
        this.paths = paths;
        this.config = config;
        // Memory is detected once, so the bounds stay the same for the lifetime of this manager.
        this.ramBounds = computeRamBounds(config, SystemInfo.totalMemoryMb());
    }

    /**
     * Calcule les bornes de RAM pour un matériel donné (fonction pure,
     * testable sans détection système réelle).
     *
     * @param config configuration serveur
     * @param totalSystemMb mémoire physique totale, en Mo
     * @return bornes cohérentes (minimum ≤ maximum)
     */
    public static RamBounds computeRamBounds(LauncherConfig config, int totalSystemMb)
    {
        int minimum = config.getMinimumRamMb();
        // Example: 16384 MB total leaves 14336 usable, already aligned; 8000 MB leaves 5952,
        // aligned down to 5632. On a machine under 2048 MB the value is negative and the maximum
        // falls back to the minimum.
        int usable = totalSystemMb - SYSTEM_RESERVE_MB;
        int maximum = Math.max(minimum, alignDown(usable));
        return new RamBounds(minimum, maximum, config.getRecommendedRamMb(), totalSystemMb);
    }

    /** @return bornes de RAM propres à cette machine */
    public RamBounds ramBounds()
    {
        return ramBounds;
    }

    /**
     * Charge les réglages depuis le disque au premier appel, puis renvoie
     * l'instance partagée (jamais {@code null}).
     *
     * @return réglages courants (mutables)
     */
    public LauncherSettings get()
    {
        if (settings == null)
        {
            // Loading happens once; later calls return the same mutable instance until save
            // replaces it.
            settings = load();
        }
        return settings;
    }

    private LauncherSettings load()
    {
        Path file = paths.settingsFile();
        LauncherSettings loaded = null;
        if (Files.isRegularFile(file))
        {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
            {
                // Gson can also return null here, for an empty file for example, which falls into
                // the default branch below.
                loaded = GSON.fromJson(reader, LauncherSettings.class);
            }
            catch (IOException | JsonSyntaxException e)
            {
                // A read or syntax error is only logged; loaded stays null and defaults are used.
                LOG.warn("Paramètres illisibles (%s), retour aux valeurs par défaut : %s", file, e.getMessage());
            }
        }
        if (loaded == null)
        {
            loaded = new LauncherSettings();
            // Fresh defaults start from the recommendation, which normalize then aligns to the 512
            // MB step.
            loaded.setRamMb(ramBounds.recommendedMb());
            LOG.info("Paramètres par défaut appliqués (%d Mo de RAM)", loaded.getRamMb());
        }
        normalize(loaded);
        applyLoggingLevel(loaded);
        return loaded;
    }

    /**
     * Répare une instance potentiellement aberrante (valeur chargée du disque
     * ou modifiée à la main) pour qu'elle respecte toujours les invariants :
     * RAM dans les bornes matérielles, dossier utilisable ou vide.
     *
     * @param target réglages à corriger, en place
     */
    public void normalize(LauncherSettings target)
    {
        // Example: 0 becomes the recommended amount; 5000 becomes 5120 after rounding to the step,
        // then bounded.
        int ram = target.getRamMb() <= 0 ? ramBounds.recommendedMb() : target.getRamMb();
        target.setRamMb(ramBounds.clamp(ram));
        String directory = target.getGameDirectory();
        // resolveDirectory fails only on text that is not a valid path; whether the folder exists
        // is not checked.
        if (!directory.isBlank() && resolveDirectory(directory) == null)
        {
            LOG.warn("Dossier d'installation invalide (%s), retour au dossier par défaut", directory);
            target.setGameDirectory("");
        }
    }

    /**
     * Persiste les réglages et les adopte comme courants.
     *
     * @param updated réglages à enregistrer (corrigés au passage)
     */
    public void save(LauncherSettings updated)
    {
        normalize(updated);
        // The new instance becomes current and takes effect before writing, so a failed write
        // still leaves it active for this session.
        settings = updated;
        applyLoggingLevel(updated);
        try
        {
            // Written atomically through FileUtils after normalize, so the file holds the
            // corrected values.
            FileUtils.writeAtomically(paths.settingsFile(), GSON.toJson(updated));
            LOG.info("Paramètres enregistrés : %s", updated);
        }
        catch (IOException e)
        {
            // Le réglage reste actif en mémoire même si l'écriture échoue.
            LOG.error("Impossible d'enregistrer les paramètres : " + e.getMessage(), e);
        }
    }

    /**
     * Dossier d'installation effectif de cette session : celui choisi dans les
     * réglages s'il est valide, sinon le dossier par défaut du launcher.
     *
     * @return répertoire racine du jeu
     */
    public Path gameDirectory()
    {
        String custom = get().getGameDirectory();
        if (!custom.isBlank())
        {
            // The same resolution as in normalize is repeated, so a text that cannot form a path
            // never reaches callers.
            Path resolved = resolveDirectory(custom);
            if (resolved != null)
            {
                return resolved;
            }
        }
        // Used for a blank setting as well as one whose text cannot form a path.
        return paths.gameDirectory();
    }

    /** @return configuration serveur associée */
    public LauncherConfig config()
    {
        return config;
    }

    /** @return gestionnaire de chemins associé */
    public LauncherPaths paths()
    {
        return paths;
    }

    private void applyLoggingLevel(LauncherSettings target)
    {
        // Sets the global Logger threshold, so the flag affects every logger in the process, not
        // just this class.
        Logger.setMinimumLevel(target.isDebugLogging() ? LogLevel.DEBUG : LogLevel.INFO);
    }

    private static Path resolveDirectory(String raw)
    {
        try
        {
            // A relative entry is resolved against the current working directory, and normalize
            // removes "." and ".." segments.
            return Paths.get(raw).toAbsolutePath().normalize();
        }
        catch (InvalidPathException e)
        {
            return null;
        }
    }

    private static int alignDown(int valueMb)
    {
        // Integer division truncates toward zero: 5952 gives 5632, and -500 gives 0.
        return (valueMb / RamBounds.STEP_MB) * RamBounds.STEP_MB;
    }
}
