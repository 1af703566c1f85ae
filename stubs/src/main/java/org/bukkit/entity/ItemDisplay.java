// Stand-in for Paper's API (org.bukkit.entity.ItemDisplay), used because the real API is not served here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public ItemDisplay(Location location) {
        super(location);
    }

    public enum ItemDisplayTransform { GUI }

    public void setItemStack(ItemStack itemStack) {
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
    }
}
