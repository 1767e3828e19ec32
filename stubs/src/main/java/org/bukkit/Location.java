// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit;

public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        // Space-separated world name, coordinates, yaw and pitch, unlike Bukkit's Location{...}
        // form.
        return world.getName() + " " + x + " " + y + " " + z + " yaw " + yaw + " pitch " + pitch;
    }
}
