/*
 * Immutable player identity for the game. Username, uuid and token must be non-null, a null or
 * blank user type becomes "msa", and toString leaves the token out.
 */
package fr.cymeza.launcher.minecraft;

import java.util.Objects;
import java.util.UUID;

/**
 * Identité de session transmise au jeu lors du lancement.
 *
 * <p>Le jeton d'accès n'apparaît pas dans {@link #toString()}.
 */
public record GameSession(String username, String uuid, String accessToken, String userType) {

    public static final String DEFAULT_USER_TYPE = "msa";
    public static final String NO_ACCESS_TOKEN = "0";

    public GameSession {
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(accessToken, "accessToken");
        userType = userType == null || userType.isBlank() ? DEFAULT_USER_TYPE : userType;
    }

    /** Session sans jeton d'accès, avec l'UUID écrit sans tirets. */
    public static GameSession forPlayer(String username, UUID uuid) {
        // Dashes are stripped, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000, and the token is the constant "0".
        return new GameSession(username, uuid.toString().replace("-", ""),
                NO_ACCESS_TOKEN, DEFAULT_USER_TYPE);
    }

    /** Ne révèle jamais le jeton d'accès. */
    @Override
    public String toString() {
        return "GameSession{username=" + username + ", uuid=" + uuid + ", userType=" + userType + "}";
    }
}
