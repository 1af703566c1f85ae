/*
 * Turns each entry of activation.commands into a dispatched command, in list order; a missing list
 * yields no entries and runs nothing.
 */
package org.bribenor.internal;

import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.veraTotems;

/**
 * Runs the commands a totem lists under activation.commands, as the console unless the
 * line starts with PLAYER:, with {player} replaced by the player's name.
 */
public final class ActivationEffects {

    private final veraTotems plugin;

    public ActivationEffects(veraTotems plugin) {
        this.plugin = plugin;
    }

    public void applyActivation(Player player, LocalizedConfig totem, YamlConfiguration config) {
        for (String line : config.getStringList("activation.commands")) {
            String command = line.trim();
            String upperCase = command.toUpperCase(Locale.ROOT);
            boolean asPlayer = upperCase.startsWith("PLAYER:");
            // Prefixes are matched on the upper-cased copy, so "player:" works too; CONSOLE: is
            // only stripped, since unprefixed lines also go to the console. Example: "Player:
            // /spawn {player}" for a player named Steve becomes "spawn Steve", run by Steve.
            if (asPlayer || upperCase.startsWith("CONSOLE:")) {
                command = command.substring(command.indexOf(':') + 1).trim();
            }
            if (command.startsWith("/")) {
                command = command.substring(1).trim();
            }
            // The name is filled in after the prefix is read, so the player's name never changes
            // who runs the line.
            command = command.replace("{player}", player.getName());

            if (asPlayer) {
                player.performCommand(command);
            } else {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
            }
        }
    }
}
