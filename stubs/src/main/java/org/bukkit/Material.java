// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit;

/** FILLED_MAP is the plugin's; the others are for the console's give verb. */
public enum Material {
    FILLED_MAP, DIAMOND, STONE, BREAD, IRON_SWORD
}
