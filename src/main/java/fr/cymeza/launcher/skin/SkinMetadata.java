/*
 * Immutable description of a player's current skin. The compact constructor rejects a null uuid or
 * model and any hash that isn't exactly 64 lowercase hex characters, so every instance carries a
 * hash usable in the png download path.
 */
package fr.cymeza.launcher.skin;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Métadonnées du skin d'un joueur. Le champ {@code hash} est l'empreinte SHA-256
 * (64 minuscules hexadécimales) de l'image servie par l'URL publique versionnée
 * {@code {uuid}/{hash}.png}.
 *
 * @param uuid  identifiant du joueur
 * @param model modèle du skin (bras classiques ou fins)
 * @param hash  empreinte hexadécimale minuscule (64 caractères) de l'image du skin actuel
 */
public record SkinMetadata(UUID uuid, SkinModel model, String hash) {

    /**
     * Package-visible so SkinApiClient applies the same rule before building URLs; uppercase hex
     * or a 63-character value does not match.
     */
    static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    public SkinMetadata {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(model, "model");
        if (hash == null || !HASH.matcher(hash).matches()) {
            throw new IllegalArgumentException("hash invalide");
        }
    }
}
