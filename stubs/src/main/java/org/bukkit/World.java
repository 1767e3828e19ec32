// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit;

public interface World {

    String getName();

    Environment getEnvironment();

    Location getSpawnLocation();

    enum Environment {
        NORMAL
    }
}
