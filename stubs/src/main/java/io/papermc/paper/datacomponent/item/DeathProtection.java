// Stand-in for Paper's API (io.papermc.paper.datacomponent.item.DeathProtection), used because the real API is not served here.
package io.papermc.paper.datacomponent.item;

import java.util.List;

/** Value of the death-protection component: the item saves its holder from death, then applies these effects. */
public final class DeathProtection {
    private final List<?> deathEffects;

    private DeathProtection(List<?> deathEffects) {
        this.deathEffects = List.copyOf(deathEffects);
    }

    public static DeathProtection deathProtection(List<?> deathEffects) {
        if (deathEffects == null) {
            throw new IllegalArgumentException("deathEffects must not be null");
        }
        return new DeathProtection(deathEffects);
    }

    public List<?> deathEffects() {
        return deathEffects;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeathProtection that && deathEffects.equals(that.deathEffects);
    }

    @Override
    public int hashCode() {
        return deathEffects.hashCode();
    }

    @Override
    public String toString() {
        return "DeathProtection" + deathEffects;
    }
}
