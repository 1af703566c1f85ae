// Stand-in for Paper's API (io.papermc.paper.datacomponent.DataComponentTypes), used because the real API is not served here.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.DeathProtection;
import org.bukkit.NamespacedKey;

/** The data component types this stand-in knows about. */
public final class DataComponentTypes {
    /**
     * Paper has many more types than this one.
     */
    public static final DataComponentType.Valued<DeathProtection> DEATH_PROTECTION = valued("death_protection");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new DataComponentType.Valued<>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return key.toString();
            }
        };
    }
}
