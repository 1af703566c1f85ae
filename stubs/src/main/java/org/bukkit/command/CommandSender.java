// Stand-in for Paper's API (org.bukkit.command.CommandSender), used because the real API is not served here.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
