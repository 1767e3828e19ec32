/*
 * Executes the three auth commands for players only: /login and /register pass their arguments to
 * AuthManager, and any other command name starts the password change, whose passwords then come in
 * through chat.
 */
package com.elrevex.voidcaptcha.command;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.auth.AuthManager;
import com.elrevex.voidcaptcha.util.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /login, /register and /changepassword. Returning false makes the server send the usage line of
 * plugin.yml.
 */
public class AuthCommand implements CommandExecutor {

    private final VoidCaptcha plugin;

    public AuthCommand(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a message and true, so no usage line follows.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.color("&cOnly players can use this command!"));
            return true;
        }

        AuthManager authManager = plugin.getAuthManager();
        switch (command.getName()) {
            case "login" -> {
                if (args.length < 1) {
                    return false;
                }
                authManager.login(player, args[0]);
            }
            case "register" -> {
                boolean requireRepeat = plugin.getConfig().getBoolean("authentication.require-repeat-password", true);
                // With the repeat required (the default), two arguments are needed; without it one
                // suffices and the password is passed as its own repeat.
                if (args.length < (requireRepeat ? 2 : 1)) {
                    return false;
                }
                authManager.register(player, args[0], args.length > 1 ? args[1] : args[0]);
            }
            default -> authManager.startPasswordChange(player);
        }
        return true;
    }
}
