/*
 * Immutable record pairing a loaded YAML configuration with an id, label and source path; each
 * component is reachable through three interchangeable accessor names.
 */
package org.bribenor.models;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

public record LocalizedConfig(
        String id,
        String label,
        Path file,
        YamlConfiguration config
) {
    public String getId() { return id; }
    public String getLabel() { return label; }
    public Path getFile() { return file; }
    public YamlConfiguration getConfig() { return config; }

    /**
     * Aliases return the same fields as the getters above and the generated accessors.
     */
    public String identity() { return id; }
    public String title() { return label; }
    public Path path() { return file; }
    public YamlConfiguration settings() { return config; }
}
