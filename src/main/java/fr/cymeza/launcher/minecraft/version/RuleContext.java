/*
 * Describes the machine that rules are evaluated against: OS name, OS version, architecture and
 * enabled feature flags. `current()` builds it from `SystemInfo` and the `os.version` and
 * `os.arch` system properties, using the names Mojang profiles use. `Rule` reads it through
 * `hasFeature` and the component accessors, and `Library` uses `nativesArchSuffix` to expand
 * `${arch}`.
 */
package fr.cymeza.launcher.minecraft.version;

import fr.cymeza.launcher.util.SystemInfo;

import java.util.Locale;
import java.util.Map;

/**
 * Contexte d'évaluation des règles Mojang : OS courant + feature flags. La
 * carte {@link #features} alimente les règles {@code features} des arguments.
 *
 * @param osName  nom d'OS au format Mojang ({@code windows}/{@code osx}/{@code linux})
 * @param osVersion version d'OS (pour les patterns {@code rule.os.version})
 * @param osArch  {@code x86}/{@code x64}/{@code arm64}
 * @param features feature flags activés (ex. {@code is_demo_user})
 */
public record RuleContext(String osName, String osVersion, String osArch,
                          Map<String, Boolean> features) {

    public RuleContext {
        // Null becomes an empty map, and any other map is copied into an immutable one.
        // `Map.copyOf` rejects null keys and values.
        features = features == null ? Map.of() : Map.copyOf(features);
    }

    /** Contexte de la machine courante, sans feature activée. */
    public static RuleContext current() {
        // A missing `os.version` becomes an empty string, so version patterns still run against
        // something non-null.
        return new RuleContext(currentOsName(), System.getProperty("os.version", ""),
                currentArch(), Map.of());
    }

    /** Copie avec un jeu de features différent (ex. {@code is_demo_user}). */
    public RuleContext withFeatures(final Map<String, Boolean> features) {
        // Returns a new instance with the same OS fields; the receiver is not changed.
        return new RuleContext(osName, osVersion, osArch, features);
    }

    public boolean hasFeature(final String name) {
        // Only an explicit `TRUE` counts, so missing and `FALSE` entries both read as disabled.
        return Boolean.TRUE.equals(features.get(name));
    }

    /**
     * Nom d'OS au format des manifestes Mojang, d'après
     * {@link SystemInfo} : {@code windows}, {@code osx}, {@code linux}.
     *
     * @return le nom d'OS courant
     */
    public static String currentOsName() {
        // Any OS that is neither Windows nor Mac is reported as `linux`.
        if (SystemInfo.isWindows()) {
            return "windows";
        }
        if (SystemInfo.isMac()) {
            return "osx";
        }
        return "linux";
    }

    /** Architecture au format des manifestes : {@code x86}/{@code x64}/{@code arm64}. */
    public static String currentArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Checked before the generic `64` test because `aarch64` also contains `64` and would
        // otherwise become `x64`.
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "arm64";
        }
        // For example `amd64` gives `x64`, while `x86`, `i386` or an empty property give `x86`.
        if (arch.contains("64")) {
            return "x64";
        }
        return "x86";
    }

    /**
     * Suffixe de classifier natives historique : {@code natives-windows-32/64}.
     *
     * @return {@code 32} ou {@code 64}
     */
    public String nativesArchSuffix() {
        // Only `x86` gives 32, so both `x64` and `arm64` give 64.
        return "x86".equals(osArch) ? "32" : "64";
    }
}
