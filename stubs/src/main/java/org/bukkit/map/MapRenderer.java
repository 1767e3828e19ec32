// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
