// Stand-in for Paper's API (org.bukkit.command.TabExecutor), used because the real API is not served here.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
