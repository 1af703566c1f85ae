// Stand-in for Paper's API (org.bukkit.persistence.PersistentDataContainer), used because the real API is not served here.
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/** Keyed values stored on an item, entity or similar holder, each remembered with its data type. */
public class PersistentDataContainer {
    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> entries = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("Key, type and value must not be null");
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " does not match " + type);
        }
        entries.put(key, new Entry(type, value));
    }

    // Null when the key is absent or was stored with an incompatible type.
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = key == null || type == null ? null : entries.get(key);
        if (entry == null
                || entry.type().getPrimitiveType() != type.getPrimitiveType()
                || !type.getComplexType().isInstance(entry.value())) {
            return null;
        }
        return type.getComplexType().cast(entry.value());
    }

    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
    }

    // Independent copy, used when item meta is cloned.
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.entries.putAll(entries);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "PersistentDataContainer" + entries;
    }
}
