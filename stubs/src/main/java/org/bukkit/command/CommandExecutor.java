// Stand-in for Paper's API (org.bukkit.command.CommandExecutor), used because the real API is not served here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
