// Stand-in for Paper's API (org.bukkit.event.Cancellable), used because the real API is not served here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
