/*
 * Hooks into MythicMobs drop loading so that drop lines named "veratotem" produce VeraTotems
 * items. register attaches the listener only when MythicMobs is present and enabled, and the
 * registered flag makes repeated register or unregister calls harmless. For each matching drop,
 * the totem ID comes from the event argument or, failing that, the second word of the drop line,
 * and a VeraTotemsDrop is registered with the event.
 */
package org.bribenor.internal;

import io.lumine.mythic.bukkit.events.MythicDropLoadEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bribenor.veraTotems;

public final class MythicDropListener implements Listener {
    private static final String PLUGIN_NAME = "MythicMobs";
    private static final String DROP_NAME = "veratotem";

    private final veraTotems veraTotems;
    private final TotemItemFactory totemService;
    private boolean registered;

    public MythicDropListener(veraTotems veraTotems, TotemItemFactory totemService) {
        if (veraTotems == null) {
            throw new IllegalArgumentException("VeraTotems is required.");
        }
        if (totemService == null) {
            throw new IllegalArgumentException("TotemItemService is required.");
        }

        this.veraTotems = veraTotems;
        this.totemService = totemService;
    }

    /**
     * Returns true when the listener was already registered or has just been registered. False
     * means MythicMobs is missing or disabled; the call can be retried later.
     */
    public boolean register() {
        if (registered) {
            return true;
        }

        PluginManager pluginManager = veraTotems.getServer().getPluginManager();
        Plugin mythicMobs = pluginManager.getPlugin(PLUGIN_NAME);
        if (mythicMobs == null || !mythicMobs.isEnabled()) {
            return false;
        }

        pluginManager.registerEvents(this, veraTotems);
        registered = true;

        veraTotems.getLogger().info("MythicMobs integration enabled.");
        return true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }

        // Removes this listener from every handler list it was added to.
        HandlerList.unregisterAll(this);
        registered = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    @EventHandler
    public void onMythicDropLoad(MythicDropLoadEvent event) {
        // Every requested drop name is logged before filtering, not only matching ones; the
        // comparison that follows ignores case.
        String dropName = event.getDropName().trim();
        veraTotems.getLogger().info("MythicMobs requested custom drop '" + dropName + "'.");

        if (!dropName.equalsIgnoreCase(DROP_NAME)) {
            return;
        }

        String totemId = resolveTotemId(event);
        if (totemId.isBlank()) {
            veraTotems.getLogger().warning(
                    "MythicMobs tried to load a VeraTotems drop without a totem ID."
            );
            return;
        }

        // The drop line and config are passed to the Drop superclass constructor together with the
        // resolved ID.
        event.register(new VeraTotemsDrop(
                event.getContainer().getLine(),
                event.getConfig(),
                totemService,
                totemId
        ));
        veraTotems.getLogger().info(
                "Registered MythicMobs drop for VeraTotems ID '" + totemId + "'."
        );
    }

    /**
     * The argument takes priority over the line. For example, the argument " healer extra" gives
     * "healer". With no argument, the line "veratotem healer 1" is split on whitespace and also
     * gives "healer". A one-word line gives "", which the caller reports as a missing ID.
     */
    private String resolveTotemId(MythicDropLoadEvent event) {
        String argument = event.getArgument();
        if (argument != null && !argument.isBlank()) {
            return firstToken(argument);
        }

        String line = event.getContainer().getLine();
        if (line == null || line.isBlank()) {
            return "";
        }

        String[] tokens = line.trim().split("\\s+");
        if (tokens.length < 2) {
            return "";
        }
        return tokens[1].trim();
    }

    /**
     * The token ends only at the first space character, so other whitespace inside it, such as a
     * tab, stays in the token.
     */
    private String firstToken(String value) {
        String normalized = value.trim();
        int space = normalized.indexOf(' ');
        return space < 0 ? normalized : normalized.substring(0, space).trim();
    }
}
