// Stand-in for the MythicMobs plug-in, used because the real one is not served here. Its part of a drop:
// the console line `mm drop <player> <drop line>` resolves the drop line's type through
// MythicDropLoadEvent, asks the registered item drop for the item and gives it to the player.
package standin;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.events.MythicDropLoadEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Takes the type from the drop line's first word, with any text inside its closing braces as the
 * argument (as in "kit{a} 3"), and a trailing number as the amount (1 otherwise). Items that do
 * not fit the inventory fall at the player's feet, and a failing drop is reported to the sender,
 * not thrown.
 */
public final class MythicMobsStandIn extends JavaPlugin implements CommandExecutor {
    static final String DESCRIPTION = "name: MythicMobs\nversion: stand-in\nmain: standin.MythicMobsStandIn\ncommands:\n  mm: {}\n";

    @Override
    public void onEnable() {
        getCommand("mm").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("drop")) {
            sender.sendMessage(Component.text("Usage: mm drop <player> <drop line>"));
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(Component.text("No player named " + args[1] + " is online"));
            return true;
        }
        String line = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        String[] tokens = line.split("\\s+");
        String type = tokens[0];
        String argument = null;
        int brace = type.indexOf('{');
        if (brace >= 0 && type.endsWith("}")) {
            argument = type.substring(brace + 1, type.length() - 1);
            type = type.substring(0, brace);
        }
        double amount = 1;
        if (tokens.length > 1 && tokens[tokens.length - 1].matches("\\d+(\\.\\d+)?")) {
            amount = Double.parseDouble(tokens[tokens.length - 1]);
        }

        MythicDropLoadEvent event = new MythicDropLoadEvent(type, new MythicLineConfig(line), argument);
        Bukkit.getPluginManager().callEvent(event);
        if (!(event.getDrop() instanceof IItemDrop drop)) {
            sender.sendMessage(Component.text("Unknown drop type '" + type + "' in drop line '" + line + "'"));
            return true;
        }
        try {
            ItemStack item = BukkitAdapter.adapt(drop.getDrop(new DropMetadata(), amount));
            for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            sender.sendMessage(Component.text("Dropped " + item.getAmount() + " " + item.getType() + " for " + player.getName()));
        } catch (RuntimeException exception) {
            sender.sendMessage(Component.text("Drop '" + line + "' failed: " + exception.getMessage()));
        }
        return true;
    }
}
