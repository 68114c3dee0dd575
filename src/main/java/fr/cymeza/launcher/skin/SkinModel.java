/*
 * Arm models for skins, each with a display label and an arm width used by SkinPreview; the
 * constant name is what goes to the API on upload and what parse accepts back.
 */
package fr.cymeza.launcher.skin;

import java.util.Optional;

/**
 * Modèle du skin choisi par le joueur : bras classiques (Steve, 4 px) ou bras fins (Alex, 3 px).
 * Le modèle se déclare à l'envoi ({@code model=CLASSIC|SLIM}) et voyage avec les métadonnées du
 * skin ; cette énumération reste le vocabulaire de l'API et de l'aperçu.
 */
public enum SkinModel {

    CLASSIC("Classique (Steve, bras de 4 px)", 4),
    SLIM("Fin (Alex, bras de 3 px)", 3);

    private final String label;
    /**
     * Visible arm width in pixels; SkinPreview copies that many columns and offsets the right arm
     * by 4 minus it, 0 for CLASSIC and 1 for SLIM.
     */
    private final int armWidth;

    SkinModel(String label, int armWidth) {
        this.label = label;
        this.armWidth = armWidth;
    }

    /** Libellé exploitable tel quel par l'interface. */
    public String label() {
        return label;
    }

    /** Largeur des bras en pixels du skin 64×64 (4 pour {@link #CLASSIC}, 3 pour {@link #SLIM}). */
    public int armWidth() {
        return armWidth;
    }

    /** Lecture d'un modèle de l'API par son nom exact ; inconnu renvoie {@link Optional#empty()}. */
    static Optional<SkinModel> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (SkinModel model : values()) {
            // Matching is exact and case-sensitive: "slim" or "Slim" give empty.
            if (model.name().equals(value)) {
                return Optional.of(model);
            }
        }
        return Optional.empty();
    }
}
