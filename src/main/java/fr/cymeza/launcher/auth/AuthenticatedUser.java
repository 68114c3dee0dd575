/*
 * Immutable CymeZa identity made of a UUID and a username, neither of which may be null; it can
 * also render the UUID without dashes.
 */
package fr.cymeza.launcher.auth;

import java.util.Objects;
import java.util.UUID;

/**
 * Identité CymeZa authentifiée.
 *
 * @param uuid UUID CymeZa
 * @param username pseudo
 */
public record AuthenticatedUser(UUID uuid, String username) {

    public AuthenticatedUser {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
    }

    /** UUID CymeZa au format nu (sans tirets). */
    public String uuidWithoutDashes() {
        // For example, 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        return uuid.toString().replace("-", "");
    }
}
