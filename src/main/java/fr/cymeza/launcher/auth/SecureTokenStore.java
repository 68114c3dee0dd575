package fr.cymeza.launcher.auth;

import java.util.Optional;

/**
 * Stocke le refresh token de session.
 *
 * <p>{@link #saveRefreshToken} et {@link #clear} ne lèvent jamais : un stockage indisponible ne
 * doit pas empêcher la connexion.</p>
 */
public interface SecureTokenStore {

    /** Jeton conservé, s'il y en a un. */
    Optional<String> loadRefreshToken();

    /** @return {@code true} si le jeton est effectivement conservé pour le prochain lancement. */
    boolean saveRefreshToken(String refreshToken);

    /** Efface le jeton conservé (déconnexion). Sans effet s'il n'y en a pas. */
    void clear();

    /**
     * Indique si la session survit au redémarrage du launcher.
     */
    boolean isPersistent();

    /** Nom court du stockage, pour les logs et le diagnostic. */
    String name();
}
