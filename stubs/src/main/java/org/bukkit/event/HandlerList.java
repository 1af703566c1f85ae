// Stand-in for Paper's API (org.bukkit.event.HandlerList), used because the real API is not served here.
// One list for all events: each registered @EventHandler method with its listener and plug-in.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    public record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(Registration registration) {
        registrations.add(registration);
        registrations.sort(Comparator.comparing(entry -> entry.handler().priority()));
    }

    public static List<Registration> getRegistrations() {
        return registrations;
    }

    public static void unregisterAll(Listener listener) {
        registrations.removeIf(entry -> entry.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        registrations.removeIf(entry -> entry.plugin() == plugin);
    }
}
