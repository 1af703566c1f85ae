// Stand-in for Paper's API (org.bukkit.enchantments.Enchantment), used because the real API is not served here.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A few vanilla enchantments with their highest survival levels. */
public final class Enchantment implements Keyed {
    private static final List<Enchantment> VALUES = new ArrayList<>();

    /**
     * Only these twenty exist here, in this order for values(); Paper's registry holds every
     * vanilla enchantment.
     */
    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4);
    public static final Enchantment RESPIRATION = new Enchantment("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity", 1);
    public static final Enchantment THORNS = new Enchantment("thorns", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment SMITE = new Enchantment("smite", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2);
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2);
    public static final Enchantment LOOTING = new Enchantment("looting", 3);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3);
    public static final Enchantment POWER = new Enchantment("power", 5);
    public static final Enchantment INFINITY = new Enchantment("infinity", 1);
    public static final Enchantment LOYALTY = new Enchantment("loyalty", 3);
    public static final Enchantment CHANNELING = new Enchantment("channeling", 1);
    public static final Enchantment MENDING = new Enchantment("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        VALUES.add(this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static Enchantment[] values() {
        return VALUES.toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
