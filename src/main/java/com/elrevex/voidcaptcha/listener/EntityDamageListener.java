/*
 * Makes players immune to damage until their auth state is VERIFIED and while a captcha session is
 * active for them; damage to non-player entities is left alone.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.auth.AuthState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class EntityDamageListener implements Listener {

    private final VoidCaptcha plugin;

    public EntityDamageListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // The pattern match narrows to players, so mobs and other entities fall through untouched.
        if (event.getEntity() instanceof Player player) {
            AuthState state = plugin.getAuthManager().getState(player);

            // Disable all damage for unverified players
            // and for players in an active captcha session.
            if (state != AuthState.VERIFIED || plugin.getCaptchaManager().hasActiveSession(player.getUniqueId())) {
                // EntityDamageEvent covers every cause, so falls and void damage are cancelled
                // too.
                event.setCancelled(true);
            }
        }
    }
}
