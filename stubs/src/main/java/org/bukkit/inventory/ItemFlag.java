// Stand-in for Paper's API (org.bukkit.inventory.ItemFlag), used because the real API is not served here.
package org.bukkit.inventory;

/** Tooltip parts an item may hide. */
public enum ItemFlag {
    /**
     * Paper has more flags than these two.
     */
    HIDE_ENCHANTS,
    HIDE_UNBREAKABLE
}
