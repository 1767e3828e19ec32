// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
