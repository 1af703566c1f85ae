/*
 * Plugin entry point that builds the shared services in onEnable and exposes them through getters
 * used by the command, loader and listeners. Order matters at startup: messages and the
 * installation id are prepared and the command and listeners registered before any totems load,
 * and a failure there disables the plugin. If the license manager cannot be built, the license
 * state is reset to an invalid-payload status and totems load at once through
 * loadRegistryFallback; otherwise the license manager is started. The initialized flag blocks
 * commands until markInitialized runs, and onDisable clears it before tearing down the services.
 */
package org.bribenor;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bribenor.internal.ConsoleLogger;
import org.bribenor.internal.MessageManager;
import org.bribenor.internal.MythicDropListener;
import org.bribenor.internal.TotemActivation;
import org.bribenor.internal.TotemCommand;
import org.bribenor.internal.TotemItemFactory;
import org.bribenor.internal.TotemListener;
import org.bribenor.internal.TotemLoader;
import org.bribenor.internal.TotemRegistry;
import org.bribenor.license.InstallationId;
import org.bribenor.license.InstallationIdStore;
import org.bribenor.license.LicenseManager;
import org.bribenor.license.LicenseState;
import org.bribenor.license.LicenseStatus;

public final class veraTotems extends JavaPlugin {
    /**
     * Plugin name looked up in the plugin manager for the optional drop integration.
     */
    private static final String mythicMobsPluginName = "MythicMobs";

    private long startNanos;
    /**
     * Volatile, so a write from any thread is seen by readers such as the command's readiness
     * check.
     */
    private volatile boolean initialized;
    private ConsoleLogger pluginLogger;
    private MessageManager messages;
    private InstallationId licenseData;
    private LicenseState licenseState;
    private LicenseManager licenseChecker;
    private TotemRegistry totemRegistry;
    private TotemItemFactory itemFactory;
    private TotemActivation totemActivation;
    private TotemLoader registryLoader;
    private MythicDropListener mythicIntegration;

    @Override
    public void onEnable() {
        // Recorded first, so the startup summary measures the whole enable sequence.
        startNanos = System.nanoTime();
        initialized = false;
        pluginLogger = new ConsoleLogger(this);
        messages = new MessageManager(this);
        InstallationIdStore idStore = new InstallationIdStore(this);
        licenseState = new LicenseState();
        totemRegistry = new TotemRegistry();
        itemFactory = new TotemItemFactory(this, totemRegistry);
        totemActivation = new TotemActivation(this);
        // The loader shares this registry and license state, so it fills the same registry that
        // commands read.
        registryLoader = new TotemLoader(this, totemRegistry, licenseState);

        pluginLogger.logStartup();
        if (itemFactory.isNexoAvailable()) {
            getLogger().info("Nexo integration enabled.");
        }

        // Any failure here disables the plugin and skips the integration and license setup below.
        try {
            messages.initialize();
            licenseData = idStore.loadOrCreateId();
            registerCommand();
            registerListeners();
        } catch (Exception ex) {
            pluginLogger.logEnableFailure(ex);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Runs only after core setup succeeds; its own failures only log a warning.
        initMythicIntegration();

        // If construction fails, totems load right away with the reset state; if it succeeds,
        // nothing is loaded here and start() is called instead.
        if (!initLicense()) {
            loadRegistryFallback();
            return;
        }
        licenseChecker.start();
    }

    @Override
    public void onDisable() {
        // Cleared first, so commands arriving during shutdown get the not-ready message.
        initialized = false;
        if (licenseChecker != null) {
            licenseChecker.stop();
        }
        if (mythicIntegration != null) {
            mythicIntegration.unregister();
            // Reset, so a later enable that skips the integration does not unregister this
            // instance again.
            mythicIntegration = null;
        }
        if (totemActivation != null) {
            totemActivation.clear();
        }
        if (totemRegistry != null) {
            totemRegistry.clear();
        }
        if (pluginLogger != null) {
            pluginLogger.logDisabled();
        }
    }

    private void registerCommand() {
        PluginCommand command = getCommand("veratotems");
        if (command == null) {
            // Thrown inside onEnable's try block, so it disables the plugin.
            throw new IllegalStateException("The veratotems command is missing from plugin.yml.");
        }

        TotemCommand executor = new TotemCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new TotemListener(itemFactory, totemActivation), this);
    }

    private void initMythicIntegration() {
        Plugin plugin = getServer().getPluginManager().getPlugin(mythicMobsPluginName);
        // Skipped when the dependency is absent or disabled.
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }

        try {
            mythicIntegration = new MythicDropListener(this, itemFactory);
            // A false result drops the reference, so onDisable does not try to unregister it.
            if (!mythicIntegration.register()) {
                mythicIntegration = null;
            }
        } catch (Exception | LinkageError ex) {
            mythicIntegration = null;
            getLogger().warning(
                "MythicMobs was detected, but its VeraTotems integration could not be initialized: "
                    + ex.getMessage());
        }
    }

    private boolean initLicense() {
        try {
            licenseChecker = new LicenseManager(this, licenseState);
            return true;
        } catch (Exception ex) {
            // The state is reset before totems load, so the loader sees the invalid status.
            licenseState.resetTo(LicenseStatus.PAYLOAD_INVALID);
            pluginLogger.logLicenseMessage("The license system could not be initialized; using Free mode.");
            return false;
        }
    }

    /**
     * Public, so other components can trigger it. It loads totems and marks the plugin ready
     * before logging the counts and the time measured from startNanos; a load failure disables the
     * plugin instead.
     */
    public void loadRegistryFallback() {
        try {
            int loadedCount = registryLoader.loadTotems();
            markInitialized();
            pluginLogger.setLicense(licenseState);
            pluginLogger.setTotemCounts(loadedCount, registryLoader.getSkippedCount());
            pluginLogger.printStartupSummary(startNanos);
        } catch (Exception ex) {
            pluginLogger.logEnableFailure(ex);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * After this runs, commands pass their readiness check.
     */
    public void markInitialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public ConsoleLogger getPluginLogger() {
        return pluginLogger;
    }

    public MessageManager getMessages() {
        return messages;
    }

    public InstallationId getLicenseData() {
        return licenseData;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public LicenseManager getLicenseChecker() {
        return licenseChecker;
    }

    public TotemRegistry getTotemRegistry() {
        return totemRegistry;
    }

    public TotemItemFactory getItemFactory() {
        return itemFactory;
    }

    public TotemLoader getRegistryLoader() {
        return registryLoader;
    }
}
