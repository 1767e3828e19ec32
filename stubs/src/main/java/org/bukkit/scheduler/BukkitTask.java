// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();
}
