// Stand-in for Paper's API (org.bukkit.configuration.ConfigurationSection), used because the real API is not served here.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/** A section of values addressed by dotted paths such as "activation.health.amount". */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    Object get(String path, Object def);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
