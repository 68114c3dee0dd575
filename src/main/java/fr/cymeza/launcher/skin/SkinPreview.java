/*
 * Builds a front view of a 64×64 skin as a 16×32 ARGB array. renderFront checks its input, then
 * part copies six rectangles from fixed texture coordinates into the view. Each overlay pixel is
 * combined with its base pixel by blend and mix. Finally upscale repeats every pixel scale times
 * in both directions. Nothing is kept between calls; each call allocates its own arrays.
 */
package fr.cymeza.launcher.skin;

import java.util.Objects;

/**
 * Aperçu 2D, de face, d'un skin Minecraft 64×64 moderne : tête, corps, deux bras et deux jambes,
 * avec la couche extérieure (chapeau, veste, manches, jambières) posée par-dessus la couche de
 * base. Le rendu est du pur calcul de raster, hors AWT. L'image sort en 16×32 pixels réels ; un
 * facteur entier l'agrandit.
 *
 * <p>Superposition selon l'alpha de la couche du dessus : transparent laisse la base, opaque la
 * remplace, semi-transparent se mélange proportionnellement. Une couche extérieure de pixels
 * nuls est transparente : la composition se réduit alors à la base.
 */
public final class SkinPreview {

    /** Largeur, en pixels réels, du rendu de face (deux bras en bordure). */
    public static final int WIDTH = 16;
    /** Hauteur, en pixels réels, du rendu. */
    public static final int HEIGHT = 32;

    /**
     * Side length of the input texture, used as the row stride when indexing skin.
     */
    private static final int SKIN_SIZE = 64;

    private SkinPreview() {
    }

    /**
     * Rend un skin 64×64 (ARGB compressé, {@code skin[y * 64 + x]}) de face pour le modèle
     * donné.
     *
     * @param skin  skin 64×64 décodé
     * @param model modèle de bras, qui fixe la largeur visible des bras
     * @param scale facteur d'agrandissement entier, au moins 1
     * @return pixels ARGB du rendu, {@code (WIDTH × scale) × (HEIGHT × scale)} valeurs en ligne
     */
    public static int[] renderFront(int[] skin, SkinModel model, int scale) {
        Objects.requireNonNull(skin, "skin");
        Objects.requireNonNull(model, "model");
        // Only the length is checked, so any array of 4096 ints is read as 64 rows of 64.
        if (skin.length != SKIN_SIZE * SKIN_SIZE) {
            throw new IllegalArgumentException("texture 64x64 attendue");
        }
        if (scale < 1) {
            throw new IllegalArgumentException("facteur invalide");
        }

        // 512 pixels; the ones no part covers, beside the head and legs and beside SLIM arms, stay
        // 0, fully transparent.
        int[] view = new int[WIDTH * HEIGHT];
        int arm = model.armWidth();

        // {origine de base x, y, origine surcouche x, y, largeur, hauteur, position x, y dans la vue}
        part(skin, view, 8, 8, 40, 8, 8, 8, 4, 0); // tête
        part(skin, view, 20, 20, 20, 36, 8, 12, 4, 8); // corps
        // The right arm is right-aligned against the body: CLASSIC fills view columns 0 to 3, SLIM
        // columns 1 to 3, leaving column 0 empty; the left arm always starts at column 12.
        part(skin, view, 44, 20, 44, 36, arm, 12, 4 - arm, 8); // bras droit (figure)
        part(skin, view, 36, 52, 52, 52, arm, 12, 12, 8); // bras gauche (figure)
        // Legs sit side by side under the body at columns 4 and 8, covering rows 20 to 31.
        part(skin, view, 4, 20, 4, 36, 4, 12, 4, 20); // jambe droite (figure)
        part(skin, view, 20, 52, 4, 52, 4, 12, 8, 20); // jambe gauche (figure)

        // With scale 1 the view itself is returned, without a copy.
        return scale == 1 ? view : upscale(view, scale);
    }

    private static void part(int[] skin, int[] view,
                             int baseX, int baseY, int overX, int overY,
                             int width, int height, int toX, int toY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // La couche de base est rendue opaque ; seul l'alpha de la surcouche compte
                // pour le mélange.
                int base = skin[(baseY + y) * SKIN_SIZE + baseX + x] | 0xFF000000;
                // The overlay keeps its own alpha; a pixel of 0 has alpha 0 and lets the base show
                // through.
                int over = skin[(overY + y) * SKIN_SIZE + overX + x];
                // WIDTH is the stride here, so each part's toX + width must stay within 16, as all
                // six placements above do.
                view[(toY + y) * WIDTH + toX + x] = blend(base, over);
            }
        }
    }

    /** Mélange de la surcouche sur le fond opaque selon son alpha. */
    private static int blend(int base, int over) {
        // The unsigned shift yields alpha in 0..255 even when the top bit is set.
        int alpha = over >>> 24;
        // Both extremes short-circuit: alpha 0 keeps the base and alpha 255 keeps the overlay
        // unchanged.
        if (alpha == 0) {
            return base;
        }
        if (alpha == 0xFF) {
            return over;
        }
        int red = mix(base >> 16 & 0xFF, over >> 16 & 0xFF, alpha);
        int green = mix(base >> 8 & 0xFF, over >> 8 & 0xFF, alpha);
        int blue = mix(base & 0xFF, over & 0xFF, alpha);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int mix(int base, int over, int alpha) {
        // Integer weighted average rounded down, always within 0..255: base 0, overlay 255, alpha
        // 128 gives (255 × 128 + 0 × 127) / 255 = 128.
        return (over * alpha + base * (255 - alpha)) / 255;
    }

    /** Répétition des pixels, net comme une grille de Minecraft. */
    private static int[] upscale(int[] view, int scale) {
        int width = WIDTH * scale;
        int[] scaled = new int[width * HEIGHT * scale];
        for (int y = 0; y < HEIGHT * scale; y++) {
            for (int x = 0; x < width; x++) {
                // Each output pixel reads the source at y / scale and x / scale: with scale 3,
                // output columns 0 to 2 all copy source column 0.
                scaled[y * width + x] = view[(y / scale) * WIDTH + x / scale];
            }
        }
        return scaled;
    }
}
