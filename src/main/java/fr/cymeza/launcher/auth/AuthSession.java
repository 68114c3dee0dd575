/*
 * Immutable record that pairs an identity with its current token pair; both parts are mandatory.
 * Refreshing the tokens produces a new session that keeps the same user.
 */
package fr.cymeza.launcher.auth;

import java.util.Objects;

/**
 * Session d'authentification complète : identité + jetons d'accès et de refresh.
 *
 * @param user identité CymeZa (UUID + pseudo)
 * @param tokens jetons courants
 */
public record AuthSession(AuthenticatedUser user, TokenPair tokens) {

    public AuthSession {
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(tokens, "tokens");
    }

    /** Crée une session avec de nouveaux jetons, en conservant l'identité. */
    public AuthSession withTokens(TokenPair newTokens) {
        // Because it goes through the compact constructor, a null newTokens throws a
        // NullPointerException.
        return new AuthSession(user, newTokens);
    }

    /** N'expose que les champs non sensibles, jamais les jetons. */
    @Override
    public String toString() {
        return "AuthSession{username=" + user.username() + ", uuid=" + user.uuid() + "}";
    }
}
