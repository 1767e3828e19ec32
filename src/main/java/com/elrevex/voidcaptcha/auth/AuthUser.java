/*
 * Holds one account's id, name, password hash, last IP, session expiry and registration date, with
 * setters only for the hash, IP and expiry; the rest are fixed at construction.
 */
package com.elrevex.voidcaptcha.auth;

import java.util.UUID;

/**
 * A registered account as users.yml holds it, with a failed-attempts counter kept in memory only.
 */
public class AuthUser {

    /**
     * uuid, username and registrationDate are final, so a different id or name means building a
     * new AuthUser.
     */
    private final UUID uuid;
    private final String username;
    private String hashedPassword;
    private String lastIp;
    private long sessionExpiry;
    private final long registrationDate;
    /**
     * Not a constructor argument, so it starts at 0 on every new instance and counts up until
     * resetFailedAttempts.
     */
    private int failedAttempts;

    public AuthUser(UUID uuid, String username, String hashedPassword, String lastIp, long sessionExpiry,
            long registrationDate) {
        this.uuid = uuid;
        this.username = username;
        this.hashedPassword = hashedPassword;
        this.lastIp = lastIp;
        this.sessionExpiry = sessionExpiry;
        this.registrationDate = registrationDate;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public void setSessionExpiry(long sessionExpiry) {
        this.sessionExpiry = sessionExpiry;
    }

    public long getRegistrationDate() {
        return registrationDate;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * There is no upper bound here; any limit on attempts is checked by the caller.
     */
    public void incrementFailedAttempts() {
        failedAttempts++;
    }

    public void resetFailedAttempts() {
        failedAttempts = 0;
    }
}
