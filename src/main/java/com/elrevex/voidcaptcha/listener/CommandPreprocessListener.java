/*
 * Holds the plugin reference but declares no handler methods, so registering it has no effect.
 */
package com.elrevex.voidcaptcha.listener;

import com.elrevex.voidcaptcha.VoidCaptcha;

import org.bukkit.event.Listener;

public class CommandPreprocessListener implements Listener {

    private final VoidCaptcha plugin;

    public CommandPreprocessListener(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

}
