// Stand-in for Paper's API (org.bukkit.event.EventPriority), used because the real API is not served here.
package org.bukkit.event;

public enum EventPriority { NORMAL, HIGHEST }
