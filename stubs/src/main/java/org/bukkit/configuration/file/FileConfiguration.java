// Stand-in for Paper's API (org.bukkit.configuration.file.FileConfiguration), used because the real API is not served here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** Root configuration that can be loaded from and saved to text. */
public abstract class FileConfiguration extends MemorySection {
    /** Values returned by the one-argument getters when a path is absent here. */
    public void setDefaults(final ConfigurationSection defaults) {
        // Paper's setDefaults takes a Configuration; this stub accepts any ConfigurationSection.
        this.defaults = defaults;
    }

    /** Writes saveToString() as UTF-8, creating parent folders. */
    public void save(final File file) throws IOException {
        final File parentDir = file.getAbsoluteFile().getParentFile();
        if (parentDir != null) {
            Files.createDirectories(parentDir.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces the contents with the file's (UTF-8); a missing file gives FileNotFoundException. */
    public void load(final File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with the reader's; the reader is closed. */
    public void load(final Reader reader) throws IOException, InvalidConfigurationException {
        final StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();
}
