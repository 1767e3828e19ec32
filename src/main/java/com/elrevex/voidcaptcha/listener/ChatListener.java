/*
 * Intercepts chat from players who still have an unsolved captcha or are mid-authentication,
 * cancels it so it is never broadcast, and replays the text on the main thread to the captcha or
 * auth manager.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.captcha.CaptchaSession;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Takes captcha answers and passwords out of chat, so no other player sees them, and hands them to
 * their manager on the main thread.
 */
public class ChatListener implements Listener {

    private final VoidCaptcha plugin;

    public ChatListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before handlers at higher priorities, so the message is cancelled early.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        CaptchaSession session = plugin.getCaptchaManager().getSession(player.getUniqueId());
        boolean captchaAnswer = session != null && !session.isSolved();
        if (!captchaAnswer && !plugin.getAuthManager().isAuthenticating(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        String message = event.getMessage();
        // The chat event fires off the main thread; the scheduler moves the managers' work onto
        // the main thread, where Bukkit expects player changes such as kicks.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (captchaAnswer) {
                plugin.getCaptchaManager().handleAnswer(player, message);
            } else {
                plugin.getAuthManager().handleChatInput(player, message);
            }
        });
    }
}
