// Stand-in for Paper's API (org.bukkit.Material), used because the real API is not served here.
package org.bukkit;

import java.util.Locale;

/** A small selection of real materials with their vanilla stack sizes. */
public enum Material implements Keyed {
    AIR(0, Kind.AIR), CAVE_AIR(0, Kind.AIR), VOID_AIR(0, Kind.AIR),

    // Blocks that are also items.
    STONE(64, Kind.BOTH), DIRT(64, Kind.BOTH), GRASS_BLOCK(64, Kind.BOTH),
    COBBLESTONE(64, Kind.BOTH), OAK_LOG(64, Kind.BOTH), OAK_PLANKS(64, Kind.BOTH),
    GLASS(64, Kind.BOTH), OBSIDIAN(64, Kind.BOTH), TORCH(64, Kind.BOTH),
    CHEST(64, Kind.BOTH), TNT(64, Kind.BOTH), DIAMOND_BLOCK(64, Kind.BOTH),
    GOLD_BLOCK(64, Kind.BOTH), AMETHYST_BLOCK(64, Kind.BOTH), BEACON(64, Kind.BOTH),
    CONDUIT(64, Kind.BOTH), LODESTONE(64, Kind.BOTH), RESPAWN_ANCHOR(64, Kind.BOTH),
    PLAYER_HEAD(64, Kind.BOTH),

    // Items only.
    TOTEM_OF_UNDYING(1, Kind.ITEM), DIAMOND(64, Kind.ITEM), EMERALD(64, Kind.ITEM),
    GOLD_INGOT(64, Kind.ITEM), IRON_INGOT(64, Kind.ITEM), NETHERITE_INGOT(64, Kind.ITEM),
    NETHER_STAR(64, Kind.ITEM), STICK(64, Kind.ITEM), BLAZE_ROD(64, Kind.ITEM),
    BONE(64, Kind.ITEM), FEATHER(64, Kind.ITEM), PAPER(64, Kind.ITEM), BOOK(64, Kind.ITEM),
    ENCHANTED_BOOK(1, Kind.ITEM), NAME_TAG(64, Kind.ITEM), APPLE(64, Kind.ITEM),
    GOLDEN_APPLE(64, Kind.ITEM), ENCHANTED_GOLDEN_APPLE(64, Kind.ITEM),
    ENDER_PEARL(16, Kind.ITEM), ENDER_EYE(64, Kind.ITEM), SNOWBALL(16, Kind.ITEM),
    EGG(16, Kind.ITEM), HEART_OF_THE_SEA(64, Kind.ITEM), CLOCK(64, Kind.ITEM),
    COMPASS(64, Kind.ITEM), RECOVERY_COMPASS(64, Kind.ITEM), AMETHYST_SHARD(64, Kind.ITEM),
    ECHO_SHARD(64, Kind.ITEM), EXPERIENCE_BOTTLE(64, Kind.ITEM),
    FIREWORK_ROCKET(64, Kind.ITEM), DIAMOND_SWORD(1, Kind.ITEM),
    NETHERITE_SWORD(1, Kind.ITEM), BOW(1, Kind.ITEM), TRIDENT(1, Kind.ITEM),
    SHIELD(1, Kind.ITEM), ELYTRA(1, Kind.ITEM), POTION(1, Kind.ITEM), BUCKET(16, Kind.ITEM),
    WATER_BUCKET(1, Kind.ITEM), ARMOR_STAND(16, Kind.ITEM),

    // Blocks that cannot be held.
    WATER(64, Kind.BLOCK), LAVA(64, Kind.BLOCK), FIRE(64, Kind.BLOCK),
    SOUL_FIRE(64, Kind.BLOCK);

    // Flag bits; kept in a nested class so the constants above may refer to them.
    private static final class Kind {
        static final int ITEM = 1;
        static final int BLOCK = 2;
        static final int BOTH = ITEM | BLOCK;
        static final int AIR_BIT = 4;
        static final int AIR = BLOCK | AIR_BIT;
    }

    private final int maxStackSize;
    private final int flags;
    private NamespacedKey key;

    Material(int maxStackSize, int flags) {
        this.maxStackSize = maxStackSize;
        this.flags = flags;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isItem() {
        return (flags & Kind.ITEM) != 0;
    }

    public boolean isBlock() {
        return (flags & Kind.BLOCK) != 0;
    }

    public boolean isAir() {
        return (flags & Kind.AIR_BIT) != 0;
    }

    @Override
    public NamespacedKey getKey() {
        if (key == null) {
            key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
        return key;
    }

    // Any case, surrounding blanks, an optional "minecraft:" prefix and spaces for underscores.
    public static Material matchMaterial(String name) {
        // Null gives null here, whereas Bukkit's matchMaterial throws IllegalArgumentException;
        // real materials missing from this short enum also give null.
        if (name == null) {
            return null;
        }
        String text = name.trim();
        if (text.regionMatches(true, 0, "minecraft:", 0, 10)) {
            text = text.substring(10).trim();
        }
        // Bukkit also strips other non-word characters; this stub keeps them, so such text matches
        // nothing here.
        text = text.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        for (Material material : values()) {
            if (material.name().equals(text)) {
                return material;
            }
        }
        return null;
    }
}
