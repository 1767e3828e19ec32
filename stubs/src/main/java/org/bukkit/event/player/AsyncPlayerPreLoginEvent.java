// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    /**
     * Bukkit's constructor also takes the address and UUID; here only the name.
     */
    public AsyncPlayerPreLoginEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public enum Result {
        ALLOWED, KICK_OTHER
    }
}
