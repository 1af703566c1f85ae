// Stand-in for Paper's API (org.bukkit.scheduler.BukkitTask), used because the real API is not served here.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final Plugin owner;
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task when it is due; returns false once it is done. */
    boolean runIfDue(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < nextTick) {
            return true;
        }
        try {
            runnable.run();
        } catch (RuntimeException | LinkageError exception) {
            owner.getLogger().log(java.util.logging.Level.WARNING, "A task of " + owner.getName() + " generated an exception", exception);
        }
        nextTick += period;
        return period > 0 && !cancelled;
    }
}
