/*
 * Rejects a login before the player joins when a player with exactly the same name is already
 * online, so the second connection is turned away instead of replacing the first; setting
 * authentication.block-duplicate-logins to false (default true) skips the check.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AsyncPlayerPreLoginListener implements Listener {

    private final VoidCaptcha plugin;

    public AsyncPlayerPreLoginListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this handler before other handlers of the same event, and they can
     * still read or override the result.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!plugin.getConfig().getBoolean("authentication.block-duplicate-logins", true)) {
            return;
        }

        String name = event.getName();
        // getPlayerExact matches the whole name only, so a name that is merely a prefix of an
        // online player's name is not blocked.
        if (Bukkit.getPlayerExact(name) != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    MessageUtil.color("&cThis player is already online."));
        }
    }
}
