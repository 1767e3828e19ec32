// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.generator;

/** Every generation step is off unless a subclass turns it on, so a bare subclass leaves a world empty. */
public abstract class ChunkGenerator {
}
