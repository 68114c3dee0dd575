/*
 * Immutable holder for the access token, the refresh token and the absolute expiry instant of the
 * access token. The expiry is computed from a relative lifetime and an injectable Clock, which
 * keeps time-dependent logic testable. expiresWithin lets callers refresh ahead of expiry.
 * toString is overridden so that logging a pair prints only its expiry.
 */
package fr.cymeza.launcher.auth;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Paire de jetons retournée par l'API.
 *
 * <p>{@link #toString()} n'expose aucun jeton : le toString par défaut d'un record afficherait
 * tous ses composants, et un jeton dans un log est un jeton fuité.</p>
 *
 * @param accessToken jeton d'accès
 * @param refreshToken jeton long de restauration — à persister de façon sécurisée
 * @param expiresAt instant d'expiration de l'accessToken
 */
public record TokenPair(String accessToken, String refreshToken, Instant expiresAt) {

    public TokenPair {
        // These checks run for direct construction and for of() alike, so a pair never holds a
        // null component.
        Objects.requireNonNull(accessToken, "accessToken");
        Objects.requireNonNull(refreshToken, "refreshToken");
        Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /**
     * Construit une paire depuis une réponse d'authentification.
     *
     * @param accessToken jeton d'accès
     * @param refreshToken jeton de rafraîchissement
     * @param expiresInSeconds durée de validité de l'accessToken, telle que fournie par l'API
     * @param clock horloge de référence
     */
    public static TokenPair of(String accessToken, String refreshToken, long expiresInSeconds, Clock clock) {
        // Negative lifetimes are clamped to zero, which makes the token expire immediately.
        // Example: a clock at 12:00:00 and expiresInSeconds 900 give an expiresAt of 12:15:00.
        return new TokenPair(accessToken, refreshToken, clock.instant().plusSeconds(Math.max(0L, expiresInSeconds)));
    }

    /**
     * Indique si l'{@code accessToken} expire au plus tard dans {@code margin}.
     *
     * @param margin marge de sécurité
     * @param clock horloge de référence
     */
    public boolean expiresWithin(Duration margin, Clock clock) {
        // True once now plus margin reaches expiresAt. Example: with expiresAt 12:15:00 and a 60 s
        // margin, it becomes true at exactly 12:14:00 and stays true afterwards.
        return !clock.instant().plus(margin).isBefore(expiresAt);
    }

    @Override
    public String toString() {
        // Jamais de jetons ici : cette chaîne peut finir dans les logs.
        return "TokenPair{expiresAt=" + expiresAt + "}";
    }
}
