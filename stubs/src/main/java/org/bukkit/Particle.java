// Stand-in for Paper's API (org.bukkit.Particle), used because the real API is not served here.
package org.bukkit;

/** Vanilla particles; only DUST needs extra data (DustOptions), the rest take none (Void). */
public enum Particle {
    /**
     * This is a subset; Paper's Particle has many more constants.
     */
    TOTEM_OF_UNDYING, FLAME, SOUL_FIRE_FLAME, SOUL, HEART, END_ROD, ENCHANT, ENCHANTED_HIT, CRIT,
    PORTAL, REVERSE_PORTAL, SMOKE, LARGE_SMOKE, CAMPFIRE_COSY_SMOKE, CLOUD, POOF, HAPPY_VILLAGER,
    ANGRY_VILLAGER, FIREWORK, WITCH, NOTE, EXPLOSION, EXPLOSION_EMITTER, DRAGON_BREATH, GLOW,
    ELECTRIC_SPARK, SCRAPE, WAX_ON, WAX_OFF, BUBBLE, SPLASH, DRIPPING_WATER, LAVA, SNOWFLAKE,
    ASH, WHITE_ASH, CHERRY_LEAVES, SCULK_SOUL, SONIC_BOOM, EFFECT, INSTANT_EFFECT,
    DUST(DustOptions.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    // Void.class when the particle takes no data.
    public Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a DUST particle in Paper; here only the class is used, as DUST's data type. */
    public static final class DustOptions {
    }
}
