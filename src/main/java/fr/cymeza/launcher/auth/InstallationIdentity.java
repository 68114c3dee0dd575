/*
 * Contract between the authentication code and a source of installation identifiers. current()
 * gives the value to send, and renewAfterRejection() replaces it after the site refuses it. none()
 * provides a stateless variant for cases where no identity is sent.
 */
package fr.cymeza.launcher.auth;

/**
 * Source de l'identité d'installation transmise au site.
 */
public interface InstallationIdentity {

    /**
     * Identifiant à transmettre, ou {@code null} si aucun.
     */
    String current();

    /**
     * Génère un nouvel identifiant après un refus du site.
     */
    String renewAfterRejection();

    /** Implémentation sans identité : renvoie toujours {@code null}. */
    static InstallationIdentity none() {
        return new InstallationIdentity() {
            @Override
            public String current() {
                return null;
            }

            @Override
            public String renewAfterRejection() {
                return null;
            }
        };
    }
}
