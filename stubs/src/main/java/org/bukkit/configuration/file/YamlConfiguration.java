// Stand-in for Paper's API (org.bukkit.configuration.file.YamlConfiguration), used because the real API is not served here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration stored as YAML via SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public void loadFromString(final String contents) throws InvalidConfigurationException {
        final Object input;
        try {
            // SafeConstructor leaves ==-tagged maps as plain maps, unlike Bukkit, which rebuilds
            // ConfigurationSerializable objects from them.
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (final YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) {
            return "";
        }
        // Indent is fixed at 2 and no header or comments are written; Bukkit takes indent and
        // width from options() and writes both.
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(plain(this));
    }

    /** Turns sections into nested LinkedHashMaps (also inside lists) for dumping. */
    private static Object plain(final Object value) {
        if (value instanceof ConfigurationSection section) {
            final Map<String, Object> out = new LinkedHashMap<>();
            for (final String key : section.getKeys(false)) {
                out.put(key, plain(section.get(key, null)));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            final List<Object> out = new ArrayList<>(list.size());
            for (final Object item : list) {
                out.add(plain(item));
            }
            return out;
        }
        return value;
    }

    /** Loads the file; never throws (a missing or broken file gives an empty configuration). */
    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (final FileNotFoundException ignored) {
            // missing file: empty configuration, as in Bukkit
        } catch (final IOException | InvalidConfigurationException e) {
            // Printed to standard error, where Bukkit logs it at SEVERE through its logger.
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    /** Loads from the reader (closing it); never throws. */
    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (final IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from reader: " + e);
        }
        return config;
    }
}
