package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class WorldChangeListener implements Listener {

    private final VoidCaptcha plugin;

    public WorldChangeListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();

        // This fires after the move, so a captcha player who left is sent to the spawn of the
        // world they came from.
        if (plugin.getCaptchaManager().hasActiveSession(player.getUniqueId())) {
            // If they are in the captcha session, they should ONLY be in the captcha world
            // If they managed to get out of the captcha world, send them back
            if (!player.getWorld().getName().equals(plugin.getCaptchaWorldName())) {
                player.teleport(event.getFrom().getSpawnLocation());
            }
        }
    }
}
