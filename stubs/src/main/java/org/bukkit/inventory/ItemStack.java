// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // Returns the stored meta itself once set; Bukkit hands out a copy, so edits there need
        // setItemMeta.
        if (meta != null) {
            return meta;
        }
        return type != Material.FILLED_MAP ? new ItemMeta() {
        } : new MapMeta() {
            private MapView view;

            @Override
            public MapView getMapView() {
                return view;
            }

            @Override
            public void setMapView(MapView view) {
                this.view = view;
            }
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
