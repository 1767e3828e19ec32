package com.elrevex.voidcaptcha.auth;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for authentication storage strategies.
 */
public interface AuthStorage {

    /**
     * Loads user data by UUID.
     */
    CompletableFuture<AuthUser> loadUser(UUID uuid);

    /**
     * Loads user data by username.
     */
    CompletableFuture<AuthUser> loadUserByUsername(String username);

    /**
     * Saves user data.
     */
    CompletableFuture<Void> saveUser(AuthUser user);

    /**
     * Deletes user data.
     */
    CompletableFuture<Void> deleteUser(UUID uuid);

    /**
     * Shuts down the storage strategy.
     */
    void close();
}
