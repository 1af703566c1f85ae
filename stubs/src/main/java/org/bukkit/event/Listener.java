// Stand-in for Paper's API (org.bukkit.event.Listener), used because the real API is not served here.
package org.bukkit.event;

public interface Listener {
}
