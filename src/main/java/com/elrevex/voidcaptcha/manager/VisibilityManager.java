package com.elrevex.voidcaptcha.manager;

import com.elrevex.voidcaptcha.VoidCaptcha;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks captcha players by UUID and hides them from every other online player and every other
 * player from them.
 */
public class VisibilityManager {

    private final VoidCaptcha plugin;
    /**
     * Keyed by UUID, so adding the same player twice leaves one entry.
     */
    private final Set<UUID> captchaPlayers = new HashSet<>();

    public VisibilityManager(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    public void addCaptchaPlayer(Player player) {
        captchaPlayers.add(player.getUniqueId());
        updateVisibility(player);
    }

    public void removeCaptchaPlayer(Player player) {
        captchaPlayers.remove(player.getUniqueId());
        // Shows the player to everyone and everyone to them, except players still in the set.
        restoreVisibility(player);
    }

    private void updateVisibility(Player captchaPlayer) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(captchaPlayer.getUniqueId()))
                continue;

            // Hidden from each other, whether or not the other player is in the captcha too
            captchaPlayer.hidePlayer(plugin, online);
            online.hidePlayer(plugin, captchaPlayer);
        }
    }

    private void restoreVisibility(Player player) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())
                    || captchaPlayers.contains(online.getUniqueId()))
                continue;
            player.showPlayer(plugin, online);
            online.showPlayer(plugin, player);
        }
    }

    /**
     * Players who join after someone was added are hidden only through this method. UUIDs with no
     * online player are skipped.
     */
    public void handleJoin(Player player) {
        // Hide all captcha players from the new player and vice versa
        for (UUID uuid : captchaPlayers) {
            Player captchaPlayer = Bukkit.getPlayer(uuid);
            if (captchaPlayer != null) {
                captchaPlayer.hidePlayer(plugin, player);
                player.hidePlayer(plugin, captchaPlayer);
            }
        }
    }
}
