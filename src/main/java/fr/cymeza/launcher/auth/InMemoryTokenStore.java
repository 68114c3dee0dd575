/*
 * Token store whose only state is one volatile field, so the refresh token lives no longer than
 * the JVM. It reports itself as non-persistent and its save returns false;
 * CymezaAuthService.adopt reads these two together and logs no warning for it.
 */
package fr.cymeza.launcher.auth;

import java.util.Optional;

/**
 * stockage volatil : le refresh token vit le temps de la session jvm et
 * disparait avec le launcher.
 */
public final class InMemoryTokenStore implements SecureTokenStore {

    /**
     * Volatile so that a token saved on one thread is seen by a load on another.
     */
    private volatile String refreshToken;

    @Override
    public Optional<String> loadRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    @Override
    public boolean saveRefreshToken(String token) {
        this.refreshToken = token;
        // Returns false even though the token is kept. adopt warns only when the store is
        // persistent, so no warning results.
        return false; // session valable pour ce lancement seulement.
    }

    @Override
    public void clear() {
        this.refreshToken = null;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String name() {
        return "mémoire";
    }
}
