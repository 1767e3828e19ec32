/*
 * Cancels item drops for every player whose auth state is not VERIFIED, so items cannot be thrown
 * away during captcha or login; unlike the command filter, admins get no exemption.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.auth.AuthState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

public class PlayerDropItemListener implements Listener {

    private final VoidCaptcha plugin;

    public PlayerDropItemListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        AuthState state = plugin.getAuthManager().getState(player);
        if (state != AuthState.VERIFIED) {
            event.setCancelled(true);
        }
    }
}
