// Stand-in for Paper's API (org.bukkit.Keyed), used because the real API is not served here.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
