// Stand-in for Paper's API (org.bukkit.NamespacedKey), used because the real API is not served here.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** A "namespace:key" identifier; both halves are lower-case and restricted to a small alphabet. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !isValidKey(key)) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        // Bukkit also rejects keys whose "namespace:key" text reaches 256 characters; this stub
        // has no length limit.
        this.namespace = namespace;
        this.key = key;
    }

    // The namespace is the plug-in's name in lower case.
    public NamespacedKey(Plugin plugin, String key) {
        this(Objects.requireNonNull(plugin, "plugin").getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    // "ns:key" or "key" (minecraft namespace); null when the text is not a valid key.
    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null here, whereas Bukkit's fromString throws
        // IllegalArgumentException.
        if (text == null || text.isEmpty()) {
            return null;
        }
        int colon = text.indexOf(':');
        if (colon >= 0 && text.indexOf(':', colon + 1) >= 0) {
            return null;
        }
        String namespace = colon <= 0 ? MINECRAFT : text.substring(0, colon);
        String key = colon < 0 ? text : text.substring(colon + 1);
        if (!isValidNamespace(namespace) || !isValidKey(key)) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    private static boolean isValidNamespace(String text) {
        return isValid(text, false);
    }

    private static boolean isValidKey(String text) {
        return isValid(text, true);
    }

    private static boolean isValid(String text, boolean allowSlash) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-' || (allowSlash && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
