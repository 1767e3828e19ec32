/*
 * On quit, a player with a captcha session gets their state restored from that session before the
 * session and their captcha-visibility entry are removed; auth cleanup runs for every quitting
 * player.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.captcha.CaptchaSession;
import com.elrevex.voidcaptcha.manager.InventoryManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener implements Listener {

    private final VoidCaptcha plugin;

    public QuitListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        CaptchaSession session = plugin.getCaptchaManager().getSession(event.getPlayer().getUniqueId());
        if (session != null) {
            // Restoring uses the session, so it must run before removeSession drops it.
            InventoryManager.restorePlayerState(event.getPlayer(), session);
            plugin.getCaptchaManager().removeSession(event.getPlayer().getUniqueId());
            plugin.getVisibilityManager().removeCaptchaPlayer(event.getPlayer());
        }
        plugin.getAuthManager().onPlayerQuit(event.getPlayer());
    }
}
