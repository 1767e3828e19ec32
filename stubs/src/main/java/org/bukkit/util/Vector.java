// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.util;

public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector zero() {
        x = 0;
        y = 0;
        z = 0;
        return this;
    }
}
