// Stand-in for the Nexo plug-in, used because the real one is not served here; its items come
// from com.nexomc.nexo.api.NexoItems, which reads plugins/Nexo/items.yml.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Enabling does nothing here, unlike Nexo, which loads items.
 */
public final class NexoStandIn extends JavaPlugin {
    static final String DESCRIPTION = "name: Nexo\nversion: stand-in\nmain: standin.NexoStandIn\n";
}
