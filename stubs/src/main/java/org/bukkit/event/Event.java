// Stand-in for Paper's API (org.bukkit.event.Event), used because the real API is not served here.
package org.bukkit.event;

/**
 * Paper's Event also requires getHandlers(); this stub has none.
 */
public abstract class Event {
}
