// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.map;

import java.util.List;

public interface MapView {

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);
}
