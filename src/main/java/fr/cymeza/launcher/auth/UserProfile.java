/*
 * Account profile returned by the API. uuid and username are mandatory, while email and status may
 * be null. isActive and toAuthenticatedUser derive the launch state and session identity from it.
 */
package fr.cymeza.launcher.auth;

import java.util.Objects;
import java.util.UUID;

/**
 * Profil du compte connecté.
 *
 * @param uuid identifiant du joueur
 * @param username pseudonyme affiché
 * @param email adresse e-mail du compte, si l'API la retourne
 * @param status statut du compte côté API (ex. {@code ACTIVE})
 */
public record UserProfile(UUID uuid, String username, String email, String status) {

    public UserProfile {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
    }

    /**
     * Indique si le compte est actif.
     *
     * @return vrai si le statut est {@code ACTIVE}
     */
    public boolean isActive() {
        // The comparison runs from the constant side, so a null status simply counts as inactive
        // instead of throwing.
        return "ACTIVE".equalsIgnoreCase(status);
    }

    /**
     * Convertit le profil en identité de session.
     *
     * @return identité prête à l'emploi pour le lancement
     */
    public AuthenticatedUser toAuthenticatedUser() {
        // Only uuid and username are carried into the session identity; email and status are
        // dropped.
        return new AuthenticatedUser(uuid, username);
    }
}
