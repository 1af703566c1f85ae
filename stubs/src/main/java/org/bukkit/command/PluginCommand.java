// Stand-in for Paper's API (org.bukkit.command.PluginCommand), used because the real API is not served here.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Returns false for a disabled plug-in, whereas Bukkit throws CommandException;
        // permissions and usage messages are ignored.
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && tabCompleter != null ? tabCompleter.onTabComplete(sender, this, label, args) : List.of();
    }
}
