// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final Entity entity;

    /**
     * Bukkit's constructors also need a damage cause and amount.
     */
    public EntityDamageEvent(Entity damagee) {
        entity = damagee;
    }

    public Entity getEntity() {
        return entity;
    }
}
