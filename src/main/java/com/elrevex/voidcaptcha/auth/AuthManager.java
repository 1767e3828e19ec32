package com.elrevex.voidcaptcha.auth;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.manager.InventoryManager;
import com.elrevex.voidcaptcha.util.MessageUtil;
import com.elrevex.voidcaptcha.util.PasswordUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Manager for authentication system.
 * Handles registration, login, password change, and session management.
 */
public class AuthManager {

    private final VoidCaptcha plugin;
    private final AuthStorage storage;
    private final Map<UUID, AuthState> playerStates = new HashMap<>();
    private final Map<UUID, AuthUser> userCache = new HashMap<>();
    private final Map<UUID, Integer> loginTimeouts = new HashMap<>();
    private final Map<UUID, Integer> loginAttempts = new HashMap<>();
    private final Map<UUID, String> pendingPasswords = new HashMap<>(); // For repeat password
    
    // For password change flow
    private final Map<UUID, Integer> passwordChangeState = new HashMap<>(); // 0=none, 1=waiting old pw, 2=waiting new pw, 3=waiting confirm
    private final Map<UUID, String> pendingOldPassword = new HashMap<>();
    private final Map<UUID, String> pendingNewPassword = new HashMap<>();

    public AuthManager(VoidCaptcha plugin) {
        this.plugin = plugin;
        this.storage = new YamlAuthStorage(plugin);
    }

    /**
     * Called when a player joins the server.
     * Marks the player verified if a valid IP session exists.
     */
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();

        // Check if auth is enabled
        if (!plugin.getConfig().getBoolean("authentication.enabled", true)) {
            // Auth disabled, allow through without verification
            playerStates.put(uuid, AuthState.VERIFIED);
            return;
        }

        // Load user from storage
        storage.loadUser(uuid).thenAccept(user -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Check if IP session is still valid
                if (user != null && isValidIpSession(user, ip)) {
                    // Skip auth, player is verified
                    playerStates.put(uuid, AuthState.VERIFIED);
                }
            });
        });
    }

    /**
     * Called when a player joins the server after passing CAPTCHA.
     * Always shows password prompt if not already verified.
     */
    public void onPlayerJoinAfterCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();

        plugin.getLogger().info("AuthManager.onPlayerJoinAfterCaptcha called for " + player.getName());

        // Check if auth is enabled
        if (!plugin.getConfig().getBoolean("authentication.enabled", true)) {
            // Auth disabled, complete authentication immediately
            playerStates.put(uuid, AuthState.VERIFIED);
            completeAuth(player, ip);
            return;
        }

        // Load user from storage
        storage.loadUser(uuid).thenAccept(user -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A player who quit before the load answered was already cleaned up.
                if (!player.isOnline()) {
                    return;
                }
                plugin.getLogger().info("AuthManager.onPlayerJoinAfterCaptcha loaded user: " + (user != null ? "exists" : "not exists"));
                
                // ALWAYS require password after CAPTCHA, even if IP session is valid
                if (user != null) {
                    // Registered player - show login prompt
                    userCache.put(uuid, user);
                    playerStates.put(uuid, AuthState.REGISTERED);
                    showAuthPrompt(player, true);
                } else {
                    // New player - show register prompt
                    playerStates.put(uuid, AuthState.UNREGISTERED);
                    showAuthPrompt(player, false);
                }
                startLoginTimeout(player);
            });
        });
    }

    /**
     * Called when a player quits the server.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        playerStates.remove(uuid);
        userCache.remove(uuid);
        // Clean up timeout task
        Integer timeoutId = loginTimeouts.remove(uuid);
        if (timeoutId != null) {
            Bukkit.getScheduler().cancelTask(timeoutId);
        }
        loginAttempts.remove(uuid);
        pendingPasswords.remove(uuid);
        clearPasswordChangeState(uuid);
    }

    /**
     * Handles chat input for authentication.
     */
    public void handleChatInput(Player player, String message) {
        UUID uuid = player.getUniqueId();
        AuthState state = playerStates.get(uuid);

        String input = message.trim();
        
        // Check if in password change flow
        Integer changeState = passwordChangeState.getOrDefault(uuid, 0);
        if (changeState > 0) {
            handlePasswordChangeChat(player, input);
            return;
        }

        if (state == AuthState.REGISTERED) {
            // Login
            login(player, input);
        } else if (state == AuthState.UNREGISTERED) {
            // Registration
            boolean requireRepeat = plugin.getConfig().getBoolean("authentication.require-repeat-password", true);

            if (!pendingPasswords.containsKey(uuid)) {
                // First password entry
                pendingPasswords.put(uuid, input);
                if (requireRepeat) {
                    player.sendMessage(MessageUtil.color("&ePlease retype your password to confirm:"));
                } else {
                    // No repeat required - register immediately
                    register(player, input, input);
                    pendingPasswords.remove(uuid);
                }
            } else {
                // Repeat password entry
                String firstPassword = pendingPasswords.get(uuid);
                register(player, firstPassword, input);
                pendingPasswords.remove(uuid);
            }
        }
    }

    /**
     * Starts the password change flow for a player.
     * Player must be logged in.
     */
    public void startPasswordChange(Player player) {
        UUID uuid = player.getUniqueId();
        
        if (!isVerified(uuid)) {
            player.sendMessage(MessageUtil.color("&cYou must be logged in to change your password!"));
            return;
        }
        
        AuthUser user = userCache.get(uuid);
        if (user == null) {
            // Load user if not in cache
            storage.loadUser(uuid).thenAccept(loadedUser -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (loadedUser != null) {
                        userCache.put(uuid, loadedUser);
                        initiatePasswordChange(player);
                    } else {
                        player.sendMessage(MessageUtil.color("&cYou need to register first!"));
                    }
                });
            });
        } else {
            initiatePasswordChange(player);
        }
    }
    
    private void initiatePasswordChange(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Start password change flow - step 1: ask for old password
        passwordChangeState.put(uuid, 1);
        
        player.sendMessage(MessageUtil.color("&6&lChange Password"));
        player.sendMessage(MessageUtil.color("&ePlease type your old password in chat:"));
    }
    
    /**
     * Handles chat input during password change flow.
     */
    private void handlePasswordChangeChat(Player player, String input) {
        UUID uuid = player.getUniqueId();
        Integer state = passwordChangeState.getOrDefault(uuid, 0);
        boolean requireRepeat = plugin.getConfig().getBoolean("authentication.require-repeat-password", true);
        
        if (state == 1) {
            // Waiting for old password
            AuthUser user = userCache.get(uuid);
            if (user == null) {
                // User not in cache, should not happen
                clearPasswordChangeState(uuid);
                player.sendMessage(MessageUtil.color("&cError! Please try again later!"));
                return;
            }
            
            if (PasswordUtil.verifyPassword(input, user.getHashedPassword())) {
                // Correct old password, proceed to step 2
                pendingOldPassword.put(uuid, input);
                passwordChangeState.put(uuid, 2);
                player.sendMessage(MessageUtil.color("&ePlease type your new password in chat:"));
            } else {
                player.sendMessage(MessageUtil.color("&cWrong password!"));
                // Stay in same state, let them try again
            }
        } else if (state == 2) {
            // Waiting for new password
            pendingNewPassword.put(uuid, input);
            
            if (requireRepeat) {
                passwordChangeState.put(uuid, 3);
                player.sendMessage(MessageUtil.color("&ePlease retype your new password to confirm:"));
            } else {
                // No repeat required - complete the change
                completePasswordChange(player, input, input);
            }
        } else if (state == 3) {
            // Waiting for confirmation of new password
            String firstNewPassword = pendingNewPassword.get(uuid);
            completePasswordChange(player, firstNewPassword, input);
        }
    }
    
    private void completePasswordChange(Player player, String newPassword, String confirmNewPassword) {
        UUID uuid = player.getUniqueId();
        boolean requireRepeat = plugin.getConfig().getBoolean("authentication.require-repeat-password", true);
        
        // Check if passwords match
        if (requireRepeat && !newPassword.equals(confirmNewPassword)) {
            player.sendMessage(MessageUtil.color("&cPasswords do not match!"));
            clearPasswordChangeState(uuid);
            player.sendMessage(MessageUtil.color("&ePassword change cancelled!"));
            return;
        }
        
        // Validate new password
        int minLen = plugin.getConfig().getInt("authentication.min-password-length", 4);
        int maxLen = plugin.getConfig().getInt("authentication.max-password-length", 32);
        
        if (newPassword.length() < minLen) {
            player.sendMessage(MessageUtil.color("&cPassword is too short!"));
            clearPasswordChangeState(uuid);
            return;
        }
        
        if (newPassword.length() > maxLen) {
            player.sendMessage(MessageUtil.color("&cPassword is too long!"));
            clearPasswordChangeState(uuid);
            return;
        }
        
        // Update password
        AuthUser user = userCache.get(uuid);
        if (user == null) {
            // User not in cache, should not happen
            clearPasswordChangeState(uuid);
            player.sendMessage(MessageUtil.color("&cError! Please try again later!"));
            return;
        }
        
        String hashedPassword = PasswordUtil.hashPassword(newPassword);
        user.setHashedPassword(hashedPassword);
        storage.saveUser(user);
        
        player.sendMessage(MessageUtil.color("&aPassword changed successfully!"));
        clearPasswordChangeState(uuid);
    }
    
    private void clearPasswordChangeState(UUID uuid) {
        passwordChangeState.remove(uuid);
        pendingOldPassword.remove(uuid);
        pendingNewPassword.remove(uuid);
    }

    /**
     * Checks if a player is verified.
     */
    public boolean isVerified(UUID uuid) {
        // If not in states map, they're treated as verified
        AuthState state = playerStates.getOrDefault(uuid, AuthState.VERIFIED);
        return state == AuthState.VERIFIED;
    }

    /**
     * Registers a new user.
     */
    public void register(Player player, String password, String repeatPassword) {
        UUID uuid = player.getUniqueId();
        plugin.getLogger().info("AuthManager.register called for " + player.getName());

        // Check if already registered
        AuthState state = playerStates.get(uuid);
        if (state != AuthState.UNREGISTERED) {
            player.sendMessage(MessageUtil.color("&cYou are already registered!"));
            return;
        }

        // Check if passwords match (if repeat is required)
        boolean requireRepeat = plugin.getConfig().getBoolean("authentication.require-repeat-password", true);
        if (requireRepeat && !password.equals(repeatPassword)) {
            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.passwords-not-match", "&cPasswords do not match!")));
            pendingPasswords.remove(uuid);
            player.sendMessage(MessageUtil.color("&ePlease re-enter your first password:"));
            return;
        }

        // Validate password
        int minLen = plugin.getConfig().getInt("authentication.min-password-length", 4);
        int maxLen = plugin.getConfig().getInt("authentication.max-password-length", 32);

        if (password.length() < minLen) {
            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.password-short", "&cPassword is too short!")));
            pendingPasswords.remove(uuid);
            player.sendMessage(MessageUtil.color("&ePlease enter a new password:"));
            return;
        }

        if (password.length() > maxLen) {
            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.password-long", "&cPassword is too long!")));
            pendingPasswords.remove(uuid);
            player.sendMessage(MessageUtil.color("&ePlease enter a new password:"));
            return;
        }

        // Create user
        String ip = player.getAddress().getAddress().getHostAddress();
        String hashedPassword = PasswordUtil.hashPassword(password);
        long now = System.currentTimeMillis();

        AuthUser user = new AuthUser(uuid, player.getName(), hashedPassword, ip, 0L, now);

        // Save user (asynchronously)
        storage.saveUser(user);
        plugin.getLogger().info("Registration successful for " + player.getName());

        // Cache user for later use in this session
        userCache.put(uuid, user);
        playerStates.put(uuid, AuthState.VERIFIED);

        player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.register-success", "&aRegistration successful!")));

        // Cancel login timeout
        Integer timeoutId = loginTimeouts.remove(uuid);
        if (timeoutId != null) {
            Bukkit.getScheduler().cancelTask(timeoutId);
        }

        // Complete authentication
        completeAuth(player, ip);
    }

    /**
     * Logs in an existing user.
     */
    public void login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        plugin.getLogger().info("AuthManager.login called for " + player.getName());

        // Check if already authenticated
        AuthState state = playerStates.get(uuid);
        if (state != AuthState.REGISTERED) {
            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.already-authenticated", "&aYou are already authenticated!")));
            return;
        }

        // Get cached user
        AuthUser user = userCache.get(uuid);
        if (user == null) {
            player.sendMessage(MessageUtil.color("&cError! Please try again later!"));
            return;
        }

        // Check login attempts
        int attempts = loginAttempts.getOrDefault(uuid, 0);
        int maxAttempts = plugin.getConfig().getInt("authentication.max-login-attempts", 5);

        if (attempts >= maxAttempts) {
            player.kick(MessageUtil.color(plugin.getConfig().getString("chat-messages.max-login-attempts", "&cToo many login attempts!")));
            return;
        }

        // Verify password
        boolean valid = PasswordUtil.verifyPassword(password, user.getHashedPassword());

        if (valid) {
            plugin.getLogger().info("Login successful for " + player.getName());

            // Login successful
            String ip = player.getAddress().getAddress().getHostAddress();

            // Create session
            user.setLastIp(ip);
            user.resetFailedAttempts();

            if (plugin.getConfig().getBoolean("authentication.ip-sessions", true)) {
                long sessionHours = plugin.getConfig().getInt("authentication.session-hours", 24);
                user.setSessionExpiry(System.currentTimeMillis() + sessionHours * 3600L * 1000L);
            }

            storage.saveUser(user);
            loginAttempts.remove(uuid);

            // Cancel login timeout
            Integer timeoutId = loginTimeouts.remove(uuid);
            if (timeoutId != null) {
                Bukkit.getScheduler().cancelTask(timeoutId);
            }

            // Set state VERIFIED before completing auth
            playerStates.put(uuid, AuthState.VERIFIED);

            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.login-success", "&aLogin successful!")));

            // Complete authentication
            completeAuth(player, ip);

        } else {
            // Login failed
            user.incrementFailedAttempts();
            loginAttempts.put(uuid, user.getFailedAttempts());

            if (user.getFailedAttempts() >= maxAttempts) {
                player.kick(MessageUtil.color(plugin.getConfig().getString("chat-messages.max-login-attempts", "&cToo many login attempts!")));
            } else {
                player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.login-failed", "&cWrong password! " + (maxAttempts - user.getFailedAttempts()) + " attempts left!")));
            }
        }
    }

    /**
     * Completes the authentication process and teleports player.
     */
    private void completeAuth(Player player, String ip) {
        plugin.getLogger().info("AuthManager.completeAuth called for " + player.getName());

        // Create full session in session manager
        long sessionHours = plugin.getConfig().getLong("session-duration", 24L);
        long sessionMillis = sessionHours * 3600L * 1000L;
        plugin.getSessionManager().createFullSession(player.getUniqueId(), ip, sessionMillis);

        // Set state to VERIFIED
        playerStates.put(player.getUniqueId(), AuthState.VERIFIED);

        // Remove CAPTCHA session from CaptchaManager
        plugin.getCaptchaManager().removeSession(player.getUniqueId());

        // Run the teleport and state restoration on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Get target location from join listener
            Location loc = plugin.getJoinListener().getTargetLocation();
            player.teleport(loc);

            // Restore player state
            InventoryManager.restorePlayerState(player);

            // Remove filled map
            player.getInventory().remove(Material.FILLED_MAP);

            // Reset movement modifiers
            player.setWalkSpeed(0.2F);
            player.setFlySpeed(0.1F);
            player.setAllowFlight(false);
            player.setFlying(false);
            player.setVelocity(player.getVelocity().zero());

            // Restore visibility
            plugin.getVisibilityManager().removeCaptchaPlayer(player);

            // Send success message
            player.sendMessage(MessageUtil.color(plugin.getConfig().getString("chat-messages.auth-success", "&aAuthentication successful!")));

            plugin.getLogger().info("AuthManager.completeAuth done for " + player.getName());
        });
    }

    /**
     * Checks if an IP session is still valid for a user.
     */
    private boolean isValidIpSession(AuthUser user, String ip) {
        if (!plugin.getConfig().getBoolean("authentication.ip-sessions", true)) {
            return false;
        }

        // Check if IP matches
        if (!ip.equals(user.getLastIp())) {
            return false;
        }

        // Check if session hasn't expired
        return System.currentTimeMillis() < user.getSessionExpiry();
    }

    /**
     * Starts a login timeout for a player.
     */
    private void startLoginTimeout(Player player) {
        int timeoutSeconds = plugin.getConfig().getInt("authentication.login-timeout-seconds", 60);

        int taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.kick(MessageUtil.color("&cLogin timeout!"));
            }
        }, timeoutSeconds * 20L).getTaskId();

        loginTimeouts.put(player.getUniqueId(), taskId);
    }

    /**
     * Shows authentication prompt to a player.
     */
    private void showAuthPrompt(Player player, boolean isLogin) {
        // Use config paths from existing title-messages section
        String titleKey = isLogin ? "title-messages.login-title" : "title-messages.register-title";
        String subtitleKey = isLogin ? "title-messages.login-subtitle" : "title-messages.register-subtitle";
        
        String message = plugin.getConfig().getString(titleKey, isLogin ? "&6&lLogin" : "&6&lRegister");
        String subtitle = plugin.getConfig().getString(subtitleKey, "&7Type your password in chat");

        // Send message instead of title
        player.sendMessage(MessageUtil.color(message));
        player.sendMessage(MessageUtil.color(subtitle));
    }

    /**
     * Gets a player's auth state.
     */
    public AuthState getState(Player player) {
        return playerStates.getOrDefault(player.getUniqueId(), AuthState.VERIFIED);
    }

    /**
     * Sets a player's auth state.
     */
    public void setState(Player player, AuthState state) {
        playerStates.put(player.getUniqueId(), state);
    }

    /**
     * Checks if a player is currently authenticating.
     */
    public boolean isAuthenticating(UUID uuid) {
        AuthState state = playerStates.getOrDefault(uuid, AuthState.VERIFIED);
        return state == AuthState.UNREGISTERED || state == AuthState.REGISTERED || 
               passwordChangeState.getOrDefault(uuid, 0) > 0;
    }

    /**
     * Cleans up auth state for a player.
     */
    public void cleanupPlayer(UUID uuid) {
        playerStates.remove(uuid);
        userCache.remove(uuid);
        Integer timeoutId = loginTimeouts.remove(uuid);
        if (timeoutId != null) {
            Bukkit.getScheduler().cancelTask(timeoutId);
        }
        loginAttempts.remove(uuid);
        pendingPasswords.remove(uuid);
        clearPasswordChangeState(uuid);
    }

    /**
     * Shuts down the auth manager.
     */
    public void close() {
        storage.close();
    }
}
