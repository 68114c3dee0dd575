/*
 * Fixes the RAM slider limits when built: a maximum below the minimum is raised to it, and the
 * recommendation is pulled into range. clamp rounds to the nearest 512 MB step and then bounds the
 * result, so an unaligned minimum stays reachable.
 */
package fr.cymeza.launcher.settings;

/**
 * Bornes de mémoire allouée proposées par les réglages, dérivées du matériel
 * (voir {@link SettingsManager#computeRamBounds}).
 *
 * @param minimumMb minimum absolu exigé par la configuration serveur
 * @param maximumMb maximum raisonnable sur cette machine (jamais inférieur à
 *                  {@link #minimumMb})
 * @param recommendedMb valeur conseillée par la configuration serveur
 * @param totalSystemMb mémoire physique totale détectée
 */
public record RamBounds(int minimumMb, int maximumMb, int recommendedMb, int totalSystemMb)
{
    /** Pas de graduation du curseur, en Mo. */
    public static final int STEP_MB = 512;

    public RamBounds
    {
        if (maximumMb < minimumMb)
        {
            maximumMb = minimumMb;
        }
        recommendedMb = clampTo(recommendedMb, minimumMb, maximumMb);
    }

    /**
     * Ramène une valeur dans l'intervalle autorisé, alignée sur
     * {@link #STEP_MB}.
     *
     * @param valueMb valeur souhaitée
     * @return valeur corrigée (arrondie au pas puis bornée)
     */
    public int clamp(int valueMb)
    {
        // Example: 3000 / 512 = 5.86 rounds to 6, giving 3072, which clampTo then keeps between
        // minimum and maximum.
        int aligned = Math.round(valueMb / (float) STEP_MB) * STEP_MB;
        return clampTo(aligned, minimumMb, maximumMb);
    }

    /** @return {@code true} si le maximum raisonnable ne dépasse pas le minimum requis */
    public boolean isTight()
    {
        return maximumMb <= minimumMb;
    }

    private static int clampTo(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
