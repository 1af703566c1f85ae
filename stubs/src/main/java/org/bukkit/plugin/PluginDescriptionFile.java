// Stand-in for Paper's API (org.bukkit.plugin.PluginDescriptionFile), used because the real API is not served here.
// The parts of plugin.yml the stand-in server reads.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
        if (getName() == null || getMain() == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version", "");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public List<String> getSoftDepend() {
        return yaml.getStringList("softdepend");
    }

    public Set<String> getCommandNames() {
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        return commands == null ? Set.of() : commands.getKeys(false);
    }

    public List<String> getAliases(String command) {
        return yaml.getStringList("commands." + command + ".aliases");
    }

    /** The permission's default from plugin.yml (true, false, op or not op), or null when it is not declared. */
    public String getPermissionDefault(String permission) {
        String path = "permissions." + permission;
        return yaml.contains(path) ? yaml.getString(path + ".default", "op") : null;
    }
}
