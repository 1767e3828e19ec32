/*
 * Cancels commands from players who have not finished verification, letting through only /login,
 * /register and anything sent by holders of voidcaptcha.admin.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.auth.AuthState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final VoidCaptcha plugin;

    public CommandListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        AuthState state = plugin.getAuthManager().getState(player);

        // Only the first space-separated token is compared, lowercased: "/Login pass123" yields
        // "/login", so arguments and letter case do not affect the match.
        String cmd = event.getMessage().toLowerCase().split(" ")[0];

        // /login and /register are always allowed; admins bypass the block,
        // everyone else needs to be verified to run other commands.
        if (cmd.equals("/login") || cmd.equals("/register")) {
            return;
        }

        if (player.hasPermission("voidcaptcha.admin")) {
            return;
        }

        // Any state other than VERIFIED, including null, cancels the command.
        if (state != AuthState.VERIFIED) {
            event.setCancelled(true);
        }
    }
}
