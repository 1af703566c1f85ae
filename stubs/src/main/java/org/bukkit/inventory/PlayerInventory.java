// Stand-in for Paper's API (org.bukkit.inventory.PlayerInventory), used because the real API is not served here.
// 36 storage slots, the selected slot 0 as main hand, and an off hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public final class PlayerInventory {
    public static final int SIZE = 36;

    private final ItemStack[] slots = new ItemStack[SIZE];
    private ItemStack offHand;
    private int heldItemSlot;

    public ItemStack getItem(int slot) {
        // An empty slot gives an air stack here, while Bukkit's getItem gives null.
        return orAir(slots[slot]);
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = empty(item) ? null : item;
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldItemSlot);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = empty(item) ? null : item;
    }

    /** Adds the items, topping up similar stacks first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int slot = 0; slot < SIZE && remaining > 0; slot++) {
                ItemStack current = slots[slot];
                if (current != null && current.isSimilar(item)) {
                    int moved = Math.min(remaining, current.getMaxStackSize() - current.getAmount());
                    if (moved > 0) {
                        current.setAmount(current.getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            for (int slot = 0; slot < SIZE && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, item.getMaxStackSize()));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
