// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.plugin;

/** The plugin hands itself to the scheduler, the event registry and hidePlayer as this type. */
public interface Plugin {
}
