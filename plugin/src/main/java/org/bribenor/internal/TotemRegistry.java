package org.bribenor.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bribenor.models.LocalizedConfig;

/**
 * Stores the loaded custom totem definitions by normalized identifier.
 *
 * <p>The contents are replaced through {@link #clear()} and
 * {@link #register(LocalizedConfig)}.</p>
 */
public final class TotemRegistry {

    /**
     * Iteration follows registration order, which the loader makes the sorted file order.
     */
    private final Map<String, LocalizedConfig> totemsById = new LinkedHashMap<>();

    /**
     * Registers a custom totem under its normalized identifier.
     *
     * @param definition custom totem definition validated for loading
     */
    public void register(LocalizedConfig definition) {
        if (definition == null) {
            throw new IllegalArgumentException("The custom totem cannot be null.");
        }

        // " Fire " and "fire" both become the key "fire".
        String normalizedId = normalizeId(definition.getId());
        if (normalizedId.isBlank()) {
            throw new IllegalArgumentException("The custom totem ID cannot be empty.");
        }

        // The first definition for a key is kept. Later ones with the same normalized ID are
        // dropped without any error.
        totemsById.putIfAbsent(normalizedId, definition);
    }

    /**
     * Locates a totem from its normalized identifier.
     *
     * @param id requested identifier
     * @return found definition or an empty optional if the identifier is missing or unknown
     */
    public Optional<LocalizedConfig> find(String id) {
        // Null or blank lookups return empty without touching the map.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(totemsById.get(normalizeId(id)));
    }

    /**
     * Returns an unmodifiable view of the loaded definitions.
     *
     * @return loaded custom totems
     */
    public Collection<LocalizedConfig> getAll() {
        // The view is live: a later clear or register shows through it.
        return Collections.unmodifiableCollection(totemsById.values());
    }

    /**
     * Returns the number of loaded custom totems.
     *
     * @return number of records in the registry
     */
    public int size() {
        return totemsById.size();
    }

    /**
     * Empties the registry before starting a new load.
     */
    public void clear() {
        totemsById.clear();
    }

    private String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
