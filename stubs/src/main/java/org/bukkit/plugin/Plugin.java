// Stand-in for Paper's API (org.bukkit.plugin.Plugin), used because the real API is not served here.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();
}
