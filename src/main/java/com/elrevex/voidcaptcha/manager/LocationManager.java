package com.elrevex.voidcaptcha.manager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;

/**
 * The empty world that holds players during the captcha.
 */
public final class LocationManager {

    private LocationManager() {
    }

    /**
     * Returns the loaded world of that name, else creates it with a generator that generates nothing.
     */
    public static World createCaptchaWorld(String name) {
        World world = Bukkit.getWorld(name);
        if (world != null) {
            return world;
        }
        return new WorldCreator(name).generator(new ChunkGenerator() {
        }).createWorld();
    }

    public static Location getCaptchaSpawn(World world) {
        return new Location(world, 0.5, 100.0, 0.5);
    }
}
