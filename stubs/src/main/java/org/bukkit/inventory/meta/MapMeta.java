// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {

    MapView getMapView();

    void setMapView(MapView map);
}
