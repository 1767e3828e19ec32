// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity {

    InetSocketAddress getAddress();

    boolean isOnline();

    void kick(Component message);

    PlayerInventory getInventory();

    void setWalkSpeed(float value);

    void setFlySpeed(float value);

    void setAllowFlight(boolean flight);

    void setFlying(boolean value);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);
}
