// Stand-in for Paper's API (org.bukkit.inventory.EquipmentSlot), used because the real API is not served here.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
