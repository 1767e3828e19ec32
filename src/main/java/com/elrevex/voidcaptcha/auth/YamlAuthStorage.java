/*
 * Stores authentication users in users.yml under the plugin's data folder, keyed by each user's
 * UUID string, with username, password, lastIp, sessionExpiry and registrationDate beneath it. The
 * file is read once into an in-memory configuration when the object is built. Every load, save and
 * delete then runs on CompletableFuture's default asynchronous executor and synchronizes on this
 * instance, so work on that shared configuration happens one call at a time. Saves and deletes
 * change the in-memory tree first and then write the whole file back.
 */
package com.elrevex.voidcaptcha.auth;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML file storage implementation.
 */
public class YamlAuthStorage implements AuthStorage {

    private final JavaPlugin plugin;
    private final File dataFile;
    /**
     * Not final because reloadConfig assigns it, and only the constructor calls reloadConfig.
     */
    private FileConfiguration dataConfig;

    public YamlAuthStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "users.yml");
        reloadConfig();
    }

    private void reloadConfig() {
        // An absent file is created empty. If creation fails, the error is only logged and loading
        // still goes ahead.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create users.yml!");
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * I/O errors are logged and swallowed here, so the futures from saveUser and deleteUser still
     * complete normally when the write fails.
     */
    private void saveConfig() {
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save users.yml!");
        }
    }

    @Override
    public CompletableFuture<AuthUser> loadUser(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                String path = uuid.toString();
                // A UUID with no section yields null. AuthManager treats that as a player who has
                // not registered.
                if (!dataConfig.contains(path)) {
                    return null;
                }

                String username = dataConfig.getString(path + ".username");
                String hashedPassword = dataConfig.getString(path + ".password");
                String lastIp = dataConfig.getString(path + ".lastIp");
                // A missing sessionExpiry defaults to 0, which reads as an already expired
                // session. A missing registrationDate falls back to the time of loading.
                long sessionExpiry = dataConfig.getLong(path + ".sessionExpiry", 0);
                long registrationDate = dataConfig.getLong(path + ".registrationDate", System.currentTimeMillis());

                return new AuthUser(uuid, username, hashedPassword, lastIp, sessionExpiry, registrationDate);
            }
        });
    }

    @Override
    public CompletableFuture<AuthUser> loadUserByUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                // Scans every top-level key in order. The username match ignores case and the
                // first hit wins. A key that is not a UUID makes fromString throw, which completes
                // the future exceptionally.
                for (String key : dataConfig.getKeys(false)) {
                    String storedUsername = dataConfig.getString(key + ".username");
                    if (storedUsername != null && storedUsername.equalsIgnoreCase(username)) {
                        UUID uuid = UUID.fromString(key);
                        String hashedPassword = dataConfig.getString(key + ".password");
                        String lastIp = dataConfig.getString(key + ".lastIp");
                        long sessionExpiry = dataConfig.getLong(key + ".sessionExpiry", 0);
                        long registrationDate = dataConfig.getLong(key + ".registrationDate", System.currentTimeMillis());

                        return new AuthUser(uuid, storedUsername, hashedPassword, lastIp, sessionExpiry, registrationDate);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveUser(AuthUser user) {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                String path = user.getUuid().toString();
                dataConfig.set(path + ".username", user.getUsername());
                dataConfig.set(path + ".password", user.getHashedPassword());
                dataConfig.set(path + ".lastIp", user.getLastIp());
                dataConfig.set(path + ".sessionExpiry", user.getSessionExpiry());
                dataConfig.set(path + ".registrationDate", user.getRegistrationDate());
                saveConfig();
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteUser(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                // Setting the UUID path to null removes that user's whole section.
                dataConfig.set(uuid.toString(), null);
                saveConfig();
            }
        });
    }

    @Override
    public void close() {
        // No cleanup needed for YAML
    }
}
