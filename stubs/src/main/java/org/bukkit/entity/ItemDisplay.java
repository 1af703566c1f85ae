// Stand-in for Paper's API (org.bukkit.entity.ItemDisplay), used because the real API is not served here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack itemStack;

    public ItemDisplay(Location location) {
        super(location);
    }

    public enum ItemDisplayTransform { NONE, GUI, GROUND, FIXED, HEAD }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
    }
}
