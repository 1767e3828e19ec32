/*
 * Keeps per-player sessions keyed by UUID in two in-memory maps, one for captcha-only passes and
 * one for full sessions, and mirrors both to sessions.yml in the plugin data folder. The
 * constructor loads the file, drops expired entries and rewrites it. Each method that changes a
 * map then rewrites the whole file at once. A session counts as valid only while the stored IP
 * matches exactly and the expiry time has not passed.
 */
package com.elrevex.voidcaptcha.session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SessionManager {
    private final JavaPlugin plugin;
    private final Map<UUID, Session> fullSessions = new HashMap<>();
    private final Map<UUID, CaptchaPassedSession> captchaPassedSessions = new HashMap<>();
    private File sessionFile;
    private FileConfiguration sessionConfig;

    public SessionManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadSessions();
    }

    public void loadSessions() {
        // The file is created empty on first run, so the load below reads zero keys rather than
        // failing.
        sessionFile = new File(plugin.getDataFolder(), "sessions.yml");
        if (!sessionFile.exists()) {
            try {
                sessionFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sessionConfig = YamlConfiguration.loadConfiguration(sessionFile);
        // Only top-level keys are read, each expected to be a UUID string; a key that does not
        // parse makes UUID.fromString throw and ends the load.
        for (String key : sessionConfig.getKeys(false)) {
            UUID uuid = UUID.fromString(key);
            String ip = sessionConfig.getString(key + ".ip");
            // A missing expires reads as 0, which is always in the past, so the cleanup at the end
            // of the load drops that entry.
            long expires = sessionConfig.getLong(key + ".expires");
            // Entries without the flag default to full sessions.
            boolean isCaptchaOnly = sessionConfig.getBoolean(key + ".captchaOnly", false);
            if (isCaptchaOnly) {
                captchaPassedSessions.put(uuid, new CaptchaPassedSession(uuid, ip, expires));
            } else {
                fullSessions.put(uuid, new Session(uuid, ip, expires));
            }
        }
        cleanupExpiredSessions();
    }

    public void saveSessions() {
        // Clearing every top-level key first means sessions removed from the maps also vanish from
        // the file instead of being reloaded on the next start.
        for (String key : sessionConfig.getKeys(false)) {
            sessionConfig.set(key, null);
        }
        for (Map.Entry<UUID, Session> entry : fullSessions.entrySet()) {
            sessionConfig.set(entry.getKey().toString() + ".ip", entry.getValue().getIp());
            sessionConfig.set(entry.getKey().toString() + ".expires", entry.getValue().getExpires());
            sessionConfig.set(entry.getKey().toString() + ".captchaOnly", false);
        }
        // A UUID present in both maps keeps its full session on disk; one key cannot hold both.
        for (Map.Entry<UUID, CaptchaPassedSession> entry : captchaPassedSessions.entrySet()) {
            if (fullSessions.containsKey(entry.getKey())) continue;
            sessionConfig.set(entry.getKey().toString() + ".ip", entry.getValue().getIp());
            sessionConfig.set(entry.getKey().toString() + ".expires", entry.getValue().getExpires());
            sessionConfig.set(entry.getKey().toString() + ".captchaOnly", true);
        }
        try {
            sessionConfig.save(sessionFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void createCaptchaPassedSession(UUID uuid, String ip, long durationMillis) {
        // Expiry is an absolute epoch time: for example, now 1,000,000 plus a duration of 600,000
        // gives 1,600,000.
        long expires = System.currentTimeMillis() + durationMillis;
        captchaPassedSessions.put(uuid, new CaptchaPassedSession(uuid, ip, expires));
        saveSessions();
    }

    public void createFullSession(UUID uuid, String ip, long durationMillis) {
        long expires = System.currentTimeMillis() + durationMillis;
        fullSessions.put(uuid, new Session(uuid, ip, expires));
        // Upgrading drops the captcha-only entry so the player holds just one kind of session.
        captchaPassedSessions.remove(uuid);
        saveSessions();
    }

    public boolean hasValidFullSession(UUID uuid, String ip) {
        Session session = fullSessions.get(uuid);
        if (session == null) return false;
        // An IP mismatch rejects the check but keeps the session, so the same player can still
        // pass later from the original address.
        if (!session.getIp().equals(ip)) return false;
        // The comparison is strict, so a session is still valid at its exact expiry millisecond;
        // only entries found expired here are removed and saved.
        if (System.currentTimeMillis() > session.getExpires()) {
            fullSessions.remove(uuid);
            saveSessions();
            return false;
        }
        return true;
    }

    public boolean hasValidCaptchaPassedSession(UUID uuid, String ip) {
        CaptchaPassedSession session = captchaPassedSessions.get(uuid);
        if (session == null) return false;
        if (!session.getIp().equals(ip)) return false;
        if (System.currentTimeMillis() > session.getExpires()) {
            captchaPassedSessions.remove(uuid);
            saveSessions();
            return false;
        }
        return true;
    }

    public void removeCaptchaPassedSession(UUID uuid) {
        captchaPassedSessions.remove(uuid);
        saveSessions();
    }

    public void cleanupExpiredSessions() {
        // Both maps are pruned before a single save, so the file is written once for the whole
        // cleanup.
        fullSessions.entrySet().removeIf(entry -> System.currentTimeMillis() > entry.getValue().getExpires());
        captchaPassedSessions.entrySet().removeIf(entry -> System.currentTimeMillis() > entry.getValue().getExpires());
        saveSessions();
    }

    /**
     * Session and CaptchaPassedSession have the same fields; which map an instance sits in decides
     * its kind and the captchaOnly flag written for it.
     */
    private static class Session {
        private final UUID uuid;
        private final String ip;
        private final long expires;
        public Session(UUID uuid, String ip, long expires) {
            this.uuid = uuid;
            this.ip = ip;
            this.expires = expires;
        }
        public UUID getUuid() { return uuid; }
        public String getIp() { return ip; }
        public long getExpires() { return expires; }
    }

    private static class CaptchaPassedSession {
        private final UUID uuid;
        private final String ip;
        private final long expires;
        public CaptchaPassedSession(UUID uuid, String ip, long expires) {
            this.uuid = uuid;
            this.ip = ip;
            this.expires = expires;
        }
        public UUID getUuid() { return uuid; }
        public String getIp() { return ip; }
        public long getExpires() { return expires; }
    }
}
