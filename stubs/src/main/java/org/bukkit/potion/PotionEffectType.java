// Stand-in for Paper's API (org.bukkit.potion.PotionEffectType), used because the real API is not served here.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Vanilla status effects; each key is minecraft:<lower-case constant name>. */
public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> VALUES = new ArrayList<>();
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType SPEED = effect("SPEED"), SLOWNESS = effect("SLOWNESS");
    public static final PotionEffectType HASTE = effect("HASTE"), MINING_FATIGUE = effect("MINING_FATIGUE");
    public static final PotionEffectType STRENGTH = effect("STRENGTH"), INSTANT_HEALTH = effect("INSTANT_HEALTH");
    public static final PotionEffectType INSTANT_DAMAGE = effect("INSTANT_DAMAGE"), JUMP_BOOST = effect("JUMP_BOOST");
    public static final PotionEffectType NAUSEA = effect("NAUSEA"), REGENERATION = effect("REGENERATION");
    public static final PotionEffectType RESISTANCE = effect("RESISTANCE"), FIRE_RESISTANCE = effect("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = effect("WATER_BREATHING"), INVISIBILITY = effect("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = effect("BLINDNESS"), NIGHT_VISION = effect("NIGHT_VISION");
    public static final PotionEffectType HUNGER = effect("HUNGER"), WEAKNESS = effect("WEAKNESS");
    public static final PotionEffectType POISON = effect("POISON"), WITHER = effect("WITHER");
    public static final PotionEffectType HEALTH_BOOST = effect("HEALTH_BOOST"), ABSORPTION = effect("ABSORPTION");
    public static final PotionEffectType SATURATION = effect("SATURATION"), GLOWING = effect("GLOWING");
    public static final PotionEffectType LEVITATION = effect("LEVITATION"), LUCK = effect("LUCK");
    public static final PotionEffectType UNLUCK = effect("UNLUCK"), SLOW_FALLING = effect("SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = effect("CONDUIT_POWER"), DOLPHINS_GRACE = effect("DOLPHINS_GRACE");
    public static final PotionEffectType BAD_OMEN = effect("BAD_OMEN"), HERO_OF_THE_VILLAGE = effect("HERO_OF_THE_VILLAGE");
    public static final PotionEffectType DARKNESS = effect("DARKNESS"), TRIAL_OMEN = effect("TRIAL_OMEN");
    public static final PotionEffectType RAID_OMEN = effect("RAID_OMEN"), WIND_CHARGED = effect("WIND_CHARGED");
    public static final PotionEffectType WEAVING = effect("WEAVING"), OOZING = effect("OOZING");
    public static final PotionEffectType INFESTED = effect("INFESTED");

    static {
        // Names older plug-ins and configurations still use.
        BY_NAME.put("SLOW", SLOWNESS);
        BY_NAME.put("FAST_DIGGING", HASTE);
        BY_NAME.put("SLOW_DIGGING", MINING_FATIGUE);
        BY_NAME.put("INCREASE_DAMAGE", STRENGTH);
        BY_NAME.put("HEAL", INSTANT_HEALTH);
        BY_NAME.put("HARM", INSTANT_DAMAGE);
        BY_NAME.put("JUMP", JUMP_BOOST);
        BY_NAME.put("CONFUSION", NAUSEA);
        BY_NAME.put("DAMAGE_RESISTANCE", RESISTANCE);
    }

    private final String name;
    private final NamespacedKey key;

    private static PotionEffectType effect(String name) {
        return new PotionEffectType(name);
    }

    private PotionEffectType(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        VALUES.add(this);
        BY_NAME.put(name, this);
    }

    // Case-insensitive; accepts current and legacy constant names and an optional "minecraft:" prefix.
    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub, whereas Bukkit rejects it with an
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String text = name.trim().toUpperCase(Locale.ROOT);
        if (text.startsWith("MINECRAFT:")) {
            text = text.substring(10);
        }
        return BY_NAME.get(text);
    }

    public static PotionEffectType[] values() {
        return VALUES.toArray(new PotionEffectType[0]);
    }

    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
