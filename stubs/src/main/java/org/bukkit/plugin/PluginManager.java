// Stand-in for Paper's API (org.bukkit.plugin.PluginManager), used because the real API is not served here.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final BukkitScheduler scheduler;

    public PluginManager(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /**
     * Scans only the methods declared directly on the listener's class and accepts a disabled
     * plug-in, unlike Bukkit, which also takes inherited public handlers and throws
     * IllegalPluginAccessException for a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HandlerList.register(new HandlerList.Registration(plugin, listener, method, handler));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order and the EventHandler priority is ignored, unlike
        // Bukkit, which calls them from LOWEST through MONITOR.
        for (HandlerList.Registration registration : HandlerList.getRegistrations()) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (registration.handler().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                registration.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + registration.plugin().getName(),
                        exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        setEnabled(plugin, true);
    }

    public void disablePlugin(Plugin plugin) {
        setEnabled(plugin, false);
        HandlerList.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
    }

    private void setEnabled(Plugin plugin, boolean enabled) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || plugin.isEnabled() == enabled) {
            return;
        }
        try {
            javaPlugin.setEnabled(enabled);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + plugin.getName(), exception);
            if (enabled) {
                disablePlugin(plugin);
            }
        }
    }
}
