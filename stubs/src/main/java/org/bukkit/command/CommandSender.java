// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Messages come through Audience.sendMessage(Component). */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);
}
