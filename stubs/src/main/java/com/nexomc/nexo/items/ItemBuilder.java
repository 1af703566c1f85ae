// Stand-in for Nexo's API (ItemBuilder), used because the real one is not served here.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

public final class ItemBuilder {
    private final ItemStack item;

    public ItemBuilder(ItemStack item) {
        this.item = item;
    }

    public ItemStack build() {
        return item.clone();
    }
}
