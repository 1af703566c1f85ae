// Stand-in for Paper's API (org.bukkit.event.entity.EntityResurrectEvent), used because the real API is not served here.
// Fired already cancelled when no hand holds a totem.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;

public final class EntityResurrectEvent extends Event implements Cancellable {
    private final Entity entity;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public EntityResurrectEvent(Entity entity, EquipmentSlot hand) {
        this.entity = entity;
        this.hand = hand;
        this.cancelled = hand == null;
    }

    public Entity getEntity() {
        return entity;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
