// Stand-in for MythicMobs' API (BukkitAdapter), used because the real one is not served here.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractItemStack;

import org.bukkit.inventory.ItemStack;

public final class BukkitAdapter {
    private record BukkitItemStack(ItemStack item) implements AbstractItemStack {
    }

    private BukkitAdapter() {
    }

    public static AbstractItemStack adapt(ItemStack item) {
        return new BukkitItemStack(item.clone());
    }

    public static ItemStack adapt(AbstractItemStack item) {
        return ((BukkitItemStack) item).item().clone();
    }
}
