/*
 * Immutable value for one launch ticket, built by the client from the session reply with an
 * absolute expiry; all four components are required.
 */
package fr.cymeza.launcher.auth;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * billet de session de jeu delivre par le hub : {@code ticket} est le token
 * brut, {@code uuid}/{@code username} l'identite du joueur, {@code expiresAt}
 * l'echeance du billet.
 */
public record GameTicket(
        String ticket,
        UUID uuid,
        String username,
        Instant expiresAt) {

    public GameTicket {
        // The compact constructor rejects any null component, backing the client's own checks in
        // toTicket.
        Objects.requireNonNull(ticket, "ticket");
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /** uuid sans tirets (32 caracteres hexadecimaux). */
    public String uuidWithoutDashes() {
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        return uuid.toString().replace("-", "");
    }

    /** toString masque : le token n'y apparait pas. */
    @Override
    public String toString() {
        // The ticket is left out so that logging a ticket never prints the token.
        return "GameTicket{username=" + username + ", uuid=" + uuid + ", expiresAt=" + expiresAt + "}";
    }
}
