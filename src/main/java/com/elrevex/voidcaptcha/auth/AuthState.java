package com.elrevex.voidcaptcha.auth;

/**
 * Represents the authentication state of a player.
 */
public enum AuthState {
    /**
     * Player has never registered before.
     */
    UNREGISTERED,
    
    /**
     * Player is registered but not logged in yet.
     */
    REGISTERED,
    
    /**
     * Player is authenticated (logged in).
     */
    AUTHENTICATED,
    
    /**
     * Player is waiting for CAPTCHA verification.
     */
    CAPTCHA_PENDING,
    
    /**
     * Player has completed all verification steps.
     */
    VERIFIED
}
