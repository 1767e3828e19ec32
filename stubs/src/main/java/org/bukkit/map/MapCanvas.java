// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {

    void drawImage(int x, int y, Image image);
}
