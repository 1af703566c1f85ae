// Stand-in for Paper's API (org.bukkit.scheduler.BukkitScheduler), used because the real API is not served here.
// Tasks run on the server's main thread, in its ticks; they may be handed in from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, Math.max(1, delay), Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        incoming.forEach(task -> cancelIfOwned(task, plugin));
        tasks.forEach(task -> cancelIfOwned(task, plugin));
    }

    /** Advances one tick on the main thread, running the tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.runIfDue(currentTick)) {
                tasks.remove(task);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + delay, period);
        incoming.add(task);
        return task;
    }

    private static void cancelIfOwned(BukkitTask task, Plugin plugin) {
        if (task.getOwner() == plugin) {
            task.cancel();
        }
    }
}
