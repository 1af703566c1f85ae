// Stand-in for Paper's API (org.bukkit.Registry), used because the real API is not served here.
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Keyed values looked up by their key; iteration follows registration order. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = of(Arrays.asList(Enchantment.values()));
    Registry<Sound> SOUNDS = of(Arrays.asList(Sound.values()));
    Registry<PotionEffectType> EFFECT = of(Arrays.asList(PotionEffectType.values()));

    // Null when nothing is registered under the key.
    T get(NamespacedKey key);

    // Builds an unmodifiable registry from the given values.
    static <T extends Keyed> Registry<T> of(Collection<? extends T> values) {
        Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        for (T value : values) {
            byKey.put(value.getKey(), value);
        }
        Collection<T> view = Collections.unmodifiableCollection(byKey.values());
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) {
                return key == null ? null : byKey.get(key);
            }

            @Override
            public Iterator<T> iterator() {
                return view.iterator();
            }
        };
    }
}
