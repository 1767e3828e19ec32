/*
 * Picks one of three paths for a joining player, one tick after the join: a full session matching
 * UUID and IP sends them straight to the main world and unfreezes them, a captcha-passed session
 * freezes them and goes on to login, and anything else freezes them, saves and clears their
 * inventory and starts a captcha in the captcha world. Leftover auth, captcha and visibility state
 * for the UUID is cleared before the delay. getTargetLocation picks the destination from config,
 * avoiding the captcha world wherever another loaded world qualifies.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.manager.InventoryManager;
import com.elrevex.voidcaptcha.manager.LocationManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinListener implements Listener {

    private final VoidCaptcha plugin;

    public JoinListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs this after lower-priority join handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The IP is read at join time and reused inside the delayed task for both session checks.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Stale entries are cleared first; removeCaptchaPlayer briefly shows the player to
        // non-captcha players, then handleJoin hides existing captcha players from them and them
        // from captcha players.
        plugin.getAuthManager().cleanupPlayer(uuid);
        plugin.getCaptchaManager().removeSession(uuid);
        plugin.getVisibilityManager().removeCaptchaPlayer(player);
        plugin.getVisibilityManager().handleJoin(player);

        // runTaskLater runs this on the main server thread after a delay of one tick.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A player who quit within that tick was already cleaned up.
            if (!player.isOnline()) {
                return;
            }
            // Check if they have a persistent session (IP + UUID match)
            if (plugin.getSessionManager().hasValidFullSession(uuid, ip)) {
                // Instant login
                teleportToMainWorld(player);
                InventoryManager.restorePlayerState(player);
                unfreezePlayer(player);
                plugin.getVisibilityManager().removeCaptchaPlayer(player);
                return;
            }

            // Otherwise, check if they have a captcha-passed session
            if (plugin.getSessionManager().hasValidCaptchaPassedSession(uuid, ip)) {
                // Unlike the full captcha path below, the inventory is neither saved nor cleared
                // here.
                freezePlayer(player);
                plugin.getVisibilityManager().addCaptchaPlayer(player);
                // Skip the captcha and continue with the login phase
                plugin.getAuthManager().onPlayerJoinAfterCaptcha(player);
                return;
            }

            // Otherwise, fallback to full captcha
            freezePlayer(player);
            plugin.getVisibilityManager().addCaptchaPlayer(player);

            // Saving must precede clearing so the contents are stored before they are wiped.
            InventoryManager.savePlayerState(player);
            InventoryManager.clearPlayerInventory(player);

            // The captcha world is created or looked up by its configured name on every
            // full-captcha join.
            World captchaWorld = LocationManager.createCaptchaWorld(plugin.getCaptchaWorldName());
            Location captchaSpawn = LocationManager.getCaptchaSpawn(captchaWorld);

            player.teleport(captchaSpawn);
            plugin.getCaptchaManager().startCaptcha(player);
        }, 1L);
    }

    /**
     * Zero walk and fly speed plus forced flying keeps the player from moving or falling; zeroing
     * velocity cancels any momentum from the join.
     */
    private void freezePlayer(Player player) {
        player.setWalkSpeed(0);
        player.setFlySpeed(0);
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setVelocity(player.getVelocity().zero());
    }

    /**
     * Sets walk speed to 0.2 and fly speed to 0.1, the vanilla defaults, and turns flight off,
     * overwriting whatever speeds or flight the player had before.
     */
    public void unfreezePlayer(Player player) {
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setVelocity(player.getVelocity().zero());
    }

    /**
     * The target is computed now, but runTask moves the teleport to a later tick, so in the join
     * path the inventory restore and unfreeze happen before it.
     */
    public void teleportToMainWorld(Player player) {
        Location targetLocation = getTargetLocation();
        Bukkit.getScheduler().runTask(plugin, () -> player.teleport(targetLocation));
    }

    /**
     * Example: with use-specific-world true and world "lobby" not loaded, the auto-detected
     * overworld gets the configured coordinates (default 0.5, 65, 0.5); if none exists, the
     * auto-detect branch also finds nothing and the stream below returns the first loaded world's
     * spawn.
     */
    public Location getTargetLocation() {
        String captchaWorldName = plugin.getCaptchaWorldName();

        // Try to use specific world from config first
        if (plugin.getConfig().getBoolean("verification-success.use-specific-world", true)) {
            String worldName = plugin.getConfig().getString("verification-success.world", "world");
            World world = Bukkit.getWorld(worldName);

            // Make sure it's a valid world and not the captcha world
            if (world == null || world.getName().equalsIgnoreCase(captchaWorldName)) {
                world = getAutoDetectedOverworld();
            }

            if (world != null) {
                double x = plugin.getConfig().getDouble("verification-success.x", 0.5);
                double y = plugin.getConfig().getDouble("verification-success.y", 65.0);
                double z = plugin.getConfig().getDouble("verification-success.z", 0.5);
                float yaw = (float) plugin.getConfig().getDouble("verification-success.yaw", 0.0);
                float pitch = (float) plugin.getConfig().getDouble("verification-success.pitch", 0.0);
                return new Location(world, x, y, z, yaw, pitch);
            }
        }

        // Reached when the specific-world option is off or no world qualified; the world's own
        // spawn is used instead of configured coordinates.
        if (plugin.getConfig().getBoolean("verification-success.auto-detect-world", true)) {
            World world = getAutoDetectedOverworld();
            if (world != null) {
                return world.getSpawnLocation(); // Respect natural world spawn location
            }
        }

        // Fallback to the first overworld that is not the captcha world, else the first loaded world
        return Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == World.Environment.NORMAL)
                .filter(w -> !w.getName().equalsIgnoreCase(captchaWorldName))
                .findFirst()
                .orElse(Bukkit.getWorlds().get(0))
                .getSpawnLocation();
    }

    /**
     * Prefers the world named "world" if it is a normal overworld and not the captcha world,
     * otherwise the first such loaded world; returns null when none exists, which both callers
     * check.
     */
    private World getAutoDetectedOverworld() {
        String captchaWorldName = plugin.getCaptchaWorldName();

        World world = Bukkit.getWorld("world");
        if (world != null && world.getEnvironment() == World.Environment.NORMAL
                && !world.getName().equalsIgnoreCase(captchaWorldName)) {
            return world;
        }

        return Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == World.Environment.NORMAL)
                .filter(w -> !w.getName().equalsIgnoreCase(captchaWorldName))
                .findFirst()
                .orElse(null);
    }
}
