// Stand-in for Paper's API (org.bukkit.entity.Entity), used because the real API is not served here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private Location location;
    private boolean valid = true;

    public Entity(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        if (valid) {
            valid = false;
            getWorld().print("[world] " + getClass().getSimpleName() + " removed");
        }
    }

    /**
     * This and the next three setters are ignored here, unlike Paper, where each changes the
     * entity.
     */
    public void setGravity(boolean gravity) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setPersistent(boolean persistent) {
    }

    public void setSilent(boolean silent) {
    }

    public void setVisibleByDefault(boolean visible) {
    }
}
