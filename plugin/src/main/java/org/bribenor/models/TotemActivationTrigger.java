/*
 * Parses a configured totem trigger name without regard to case, falling back to AUTO, and
 * resolves AUTO by item: TOTEM_OF_UNDYING gets VANILLA, any other material FATAL_DAMAGE.
 */
package org.bribenor.models;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

public enum TotemActivationTrigger {
    AUTO,
    VANILLA,
    FATAL_DAMAGE;

    public static Optional<TotemActivationTrigger> find(final String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        try {
            // Trimming and uppercasing with Locale.ROOT lets " fatal_damage " match FATAL_DAMAGE;
            // unknown names make valueOf throw, which the catch turns into empty.
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static TotemActivationTrigger read(final String value) {
        return find(value).orElse(AUTO);
    }

    public TotemActivationTrigger resolve(final Material totemMaterial) {
        if (this != AUTO) return this;
        return totemMaterial == Material.TOTEM_OF_UNDYING ? VANILLA : FATAL_DAMAGE;
    }
}
