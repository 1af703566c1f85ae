package org.bribenor.models;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

public record LocalizedConfig(
        String id,
        String label,
        Path file,
        YamlConfiguration config
) {
    public String getIdentity() { return id; }
    public String getTitle() { return label; }
    public Path getPath() { return file; }
    public YamlConfiguration getSettings() { return config; }

    public String identity() { return id; }
    public String title() { return label; }
    public Path path() { return file; }
    public YamlConfiguration settings() { return config; }
}
