/*
 * The catalogue of server identities a launch proof may be bound to, read from the configuration.
 * normalize trims and lower-cases a host name and gives empty for blank or unusable input;
 * isAllowed answers for normalized names.
 */
package fr.cymeza.launcher.launchproof;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Audiences autorisées pour la preuve de lancement. */
public final class Audiences {

    /** Nom d'hôte ou adresse : lettres, chiffres, points, tirets, deux-points (IPv6). */
    private static final Pattern HOST = Pattern.compile("[a-z0-9.:-]{1,253}");

    private final Set<String> allowed;

    public Audiences(List<String> audiences) {
        this.allowed = audiences.stream()
                .map(Audiences::normalize)
                .flatMap(Optional::stream)
                .collect(Collectors.toUnmodifiableSet());
    }

    /** Forme normalisée d'un nom d'hôte ; vide s'il est absent ou inutilisable. */
    public static Optional<String> normalize(String audience) {
        if (audience == null) {
            return Optional.empty();
        }
        String normalized = audience.trim().toLowerCase(Locale.ROOT);
        return HOST.matcher(normalized).matches() ? Optional.of(normalized) : Optional.empty();
    }

    /** Vrai si l'audience normalisée figure au catalogue. */
    public boolean isAllowed(String audience) {
        return audience != null && allowed.contains(audience);
    }
}
