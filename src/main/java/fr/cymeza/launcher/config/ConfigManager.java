/*
 * Builds the launcher configuration from a base that is read and validated once, then puts an
 * optional JSON override file on top of it on demand. The base comes from the jar resource through
 * loadEmbeddedConfig or from the caller. It is never modified, and each load starts again from it.
 * get caches the merged result until reload replaces it, so edits to the override file only take
 * effect through reload. Merging and URL checks are left to LauncherConfig.
 */
package fr.cymeza.launcher.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Charge la configuration du launcher.
 *
 * <p>Ordre d'application :
 * <ol>
 *   <li><b>Configuration embarquée</b> : {@value #EMBEDDED_CONFIG_RESOURCE}, intégrée au jar. C'est la
 *       source principale de la configuration.</li>
 *   <li><b>Surcharge externe</b> : {@code config/launcher.json} (optionnelle). Elle est fusionnée avec
 *       la configuration embarquée puis validée ; l'environnement et les audiences de preuve ne
 *       peuvent pas être surchargés.</li>
 * </ol>
 *
 * <p>Une surcharge externe absente ou illisible n'est pas fatale (l'embarquée est utilisée), mais la
 * configuration embarquée elle-même doit être valide, sinon l'installation est mal packagée.
 */
public final class ConfigManager {

    /** Ressource de configuration embarquée dans le jar du launcher. */
    public static final String EMBEDDED_CONFIG_RESOURCE = "/fr/cymeza/launcher/config/launcher.json";

    private static final Logger LOG = Logger.of(ConfigManager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final LauncherPaths paths;
    /**
     * Kept apart from config so every load merges against the untouched base rather than against
     * an earlier merged result.
     */
    private final LauncherConfig embedded;

    /**
     * Null until the first get, then holds the result of the last load.
     */
    private LauncherConfig config;

    /** Usage nominal : utilise la configuration embarquée dans le jar. */
    public ConfigManager(LauncherPaths paths) {
        // The resource is read here, so a missing or invalid embedded configuration makes
        // construction fail with IllegalStateException or IllegalArgumentException.
        this(paths, loadEmbeddedConfig());
    }

    /** Usage test / avancé : injecte une configuration de base déjà validée. */
    public ConfigManager(LauncherPaths paths, LauncherConfig embedded) {
        // The injected base is not validated here; load only checks merged candidates built from
        // it, and only when an override file exists.
        this.paths = paths;
        this.embedded = embedded;
    }

    /** Retourne la configuration courante, la charge si nécessaire. */
    public LauncherConfig get() {
        if (config == null) {
            config = load();
        }
        return config;
    }

    /** Recharge la configuration (embarquée + éventuelle surcharge externe). */
    public LauncherConfig reload() {
        config = load();
        return config;
    }

    private LauncherConfig load() {
        LauncherConfig base = embedded;
        LauncherConfig merged = base;

        Path override = paths.externalConfigFile();
        // A missing file, or a directory at that path, skips the override without any log line.
        if (Files.isRegularFile(override)) {
            try (Reader reader = Files.newBufferedReader(override, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file; mergedWith then returns the base itself,
                // which is validated again below.
                LauncherConfig.Overrides local = GSON.fromJson(reader, LauncherConfig.Overrides.class);
                LauncherConfig candidate = base.mergedWith(local);
                // Une surcharge invalide est ignorée plutôt que de casser le démarrage : ses URL doivent
                // respecter la politique de l'environnement.
                candidate.validate();
                // Assigned only after validate succeeds; validate may also have raised the
                // candidate's recommendedRamMb up to minimumRamMb.
                merged = candidate;
                LOG.info("Surcharge de configuration appliquée depuis %s", override);
            } catch (IOException | JsonSyntaxException | IllegalArgumentException e) {
                // Une surcharge cassée ne doit pas bloquer le joueur : on garde la configuration embarquée.
                LOG.warn("Surcharge de configuration ignorée (%s) : %s", override, e.getMessage());
            }
        }

        LOG.info("Configuration chargée : %s", merged);
        return merged;
    }

    /** Lit et valide la configuration intégrée au jar. */
    public static LauncherConfig loadEmbeddedConfig() {
        try (InputStream in = ConfigManager.class.getResourceAsStream(EMBEDDED_CONFIG_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(
                        "Ressource de configuration introuvable : " + EMBEDDED_CONFIG_RESOURCE);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Keys absent from the JSON keep the field initializer defaults of LauncherConfig.
                LauncherConfig loaded = GSON.fromJson(reader, LauncherConfig.class);
                if (loaded == null) {
                    throw new IllegalStateException("Configuration embarquée vide");
                }
                // A validation failure escapes as an unwrapped IllegalArgumentException, because
                // the catch below only handles I/O and syntax errors.
                loaded.validate();
                return loaded;
            }
        } catch (IOException | JsonSyntaxException e) {
            throw new IllegalStateException("Configuration embarquée illisible", e);
        }
    }

    public LauncherPaths paths() {
        return paths;
    }
}
