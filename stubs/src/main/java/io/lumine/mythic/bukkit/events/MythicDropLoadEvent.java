// Stand-in for MythicMobs' API (MythicDropLoadEvent), used because the real one is not served here:
// fired for a drop type MythicMobs does not know, so that a plug-in can register the Drop for it.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.drops.Drop;

import org.bukkit.event.Event;

public final class MythicDropLoadEvent extends Event {
    private final String dropName;
    private final MythicLineConfig container;
    private final String argument;
    private Drop drop;

    public MythicDropLoadEvent(String dropName, MythicLineConfig container, String argument) {
        this.dropName = dropName;
        this.container = container;
        this.argument = argument;
    }

    public String getDropName() {
        return dropName;
    }

    public MythicLineConfig getContainer() {
        return container;
    }

    public MythicLineConfig getConfig() {
        return container;
    }

    public String getArgument() {
        return argument;
    }

    public void register(Drop drop) {
        this.drop = drop;
    }

    public Drop getDrop() {
        return drop;
    }
}
