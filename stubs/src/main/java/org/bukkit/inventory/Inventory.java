// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public interface Inventory {

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    void remove(Material material);
}
