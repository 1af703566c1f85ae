/*
 * Loads and serves the plugin's chat message templates. initialize creates the data folder, copies
 * three bundled resources only when they are absent, then calls reload. reload re-reads the main
 * config and messages.yml from disk, and places the bundled messages.yml beneath it as defaults,
 * so a key missing on disk falls back to the shipped text. getMessage and format both read that
 * shared config, and format substitutes {name} placeholders into the template.
 */
package org.bribenor.internal;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bribenor.veraTotems;

public final class MessageManager {
    private final veraTotems plugin;
    /**
     * Null until reload runs; while it is null, getMessage returns a fixed red notice instead of a
     * lookup.
     */
    private YamlConfiguration config;

    public MessageManager(veraTotems plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        ensureDataFolder();
        saveDefaultFile("config.yml");
        saveDefaultFile("messages.yml");
        saveDefaultFile("totems/example/totem.yml");
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // Must follow the assignment above, because it attaches defaults to the config just
        // loaded; a missing or unreadable bundled file becomes an IllegalStateException that
        // escapes reload.
        loadEmbeddedDefaults();
    }

    public String getMessage(String key) {
        if (config == null) {
            return "<red>Messages are not available.</red>";
        }
        String value = config.getString(key);
        // An unknown key yields a visible red marker; the key is escaped so that a key containing
        // < or > is not read as a MiniMessage tag.
        return value != null ? value : "<red>Missing message: " + escapeTags(key) + "</red>";
    }

    public String format(String key, Map<String, String> placeholders) {
        String formatted = getMessage(key);
        for (Map.Entry<String, String> replacement : placeholders.entrySet()) {
            // Replacement is literal and follows the map's iteration order; values go in
            // unescaped, so callers escape outside text themselves. Example: "Gave {amount}" with
            // amount=5 becomes "Gave 5".
            formatted = formatted.replace("{" + replacement.getKey() + "}", replacement.getValue());
        }
        return formatted;
    }

    private void loadEmbeddedDefaults() {
        try (InputStream resource = plugin.getResource("messages.yml")) {
            if (resource == null) {
                throw new IllegalStateException("The embedded messages.yml resource could not be found.");
            }
            try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                config.setDefaults(defaults);
            }
        } catch (Exception ex) {
            // Also wraps the not-found exception above and any failure while closing the streams.
            throw new IllegalStateException("Could not load the default messages.", ex);
        }
    }

    private void ensureDataFolder() {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder.exists()) {
            return;
        }
        // A false result means the folder still does not exist; startup treats the exception as
        // fatal and disables the plugin.
        if (!dataFolder.mkdirs()) {
            throw new IllegalStateException("Could not create the plugin data directory.");
        }
    }

    private void saveDefaultFile(String resourceName) {
        File file = new File(plugin.getDataFolder(), resourceName);
        if (file.exists()) {
            return;
        }
        // Only reached for files that are absent, so files the admin has edited are never
        // overwritten.
        plugin.saveResource(resourceName, false);
    }

    private String escapeTags(String value) {
        // Backslashes are doubled first, so the backslashes added before < and > are not doubled
        // again; a<b becomes a\<b.
        return value.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
    }
}
