/*
 * Rebuilds the totem registry from the YAML files under the plugin's "totems" folder, searched
 * recursively. Files are sorted, each is parsed, skipped if disabled, validated, checked for a
 * duplicate ID and checked against the license limit, and the survivors replace the registry
 * contents in one pass. Every problem goes through reportError, which either throws and stops the
 * load or logs a warning and skips the file. skippedCount is reset by each loadTotems call and is
 * read afterwards through getSkippedCount.
 */
package org.bribenor.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bribenor.license.LicenseState;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.veraTotems;

/**
 * Creates the in-memory state from YAML files contained in the totems directory.
 *
 * <p>The scanner is recursive and processes files in alphabetical order by path.
 * Custom totem IDs must be unique.</p>
 */
public final class TotemLoader {

    private final veraTotems plugin;
    private final ConsoleLogger logger;
    private final TotemRegistry registry;
    private final LicenseState license;
    private final TotemConfigValidator definitionParser;

    private final Path totemsDirectory;
    /**
     * Counts only definitions that were valid and had a new ID but were refused by the license.
     */
    private int skippedCount;

    /**
     * Creates a loader for the custom totem definitions directory.
     *
     * @param plugin owning plugin
     * @param registry registry replaced after each scan
     * @param license current licensing configuration
     */
    public TotemLoader(veraTotems plugin, TotemRegistry registry, LicenseState license) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.registry = registry;
        this.license = license;
        this.definitionParser = new TotemConfigValidator();
        this.totemsDirectory = plugin.getDataFolder().toPath().resolve("totems");
    }

    /**
     * Scans the totems directory, validates definitions and replaces the registry.
     *
     * @return number of custom totem definitions loaded successfully
     */
    public int loadTotems() {
        skippedCount = 0;
        List<Path> files = findTotemFiles();
        List<LocalizedConfig> loaded = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();

        for (Path file : files) {
            LocalizedConfig definition = loadDefinition(file);
            if (definition == null) {
                continue;
            }
            // Set.add returns false for an ID already seen, so the earliest file in sorted order
            // keeps the ID. The ID is recorded before the license check, so a later duplicate is
            // still reported after the limit is reached.
            if (!usedIds.add(definition.getId())) {
                reportError(file, new ConfigPropertyException("id", definition.getId(), "is already being used by another totem"), null);
                continue;
            }
            // The license is given the number already accepted: after three accepted, it is asked
            // with 3. The loop keeps going after a refusal, so every later valid file adds to
            // skippedCount.
            if (!license.canLoadCustomTotem(loaded.size())) {
                skippedCount++;
                continue;
            }
            loaded.add(definition);
        }

        // The registry is only cleared here, so a strict-mode throw during the scan leaves the
        // previous contents in place.
        replaceRegistry(loaded);
        // Counted from the registry, which keys by trimmed lowercase ID and keeps the first of any
        // clash.
        return registry.size();
    }

    /**
     * Returns how many valid custom totems were ignored because the active license reached its limit.
     */
    public int getSkippedCount() {
        return skippedCount;
    }

    private List<Path> findTotemFiles() {
        // A missing folder gives an empty list, and the registry is then emptied.
        if (!Files.exists(totemsDirectory)) {
            return List.of();
        }

        try (Stream<Path> stream = Files.walk(totemsDirectory)) {
            // Sorting by the lowercased full path makes the order ignore case: "totems/Alpha.yml"
            // comes before "totems/beta.yml". This order decides which duplicate wins.
            return stream
                    .filter(Files::isRegularFile)
                    .filter(this::isYamlFile)
                    .sorted(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException error) {
            // Escapes loadTotems before the registry is touched.
            throw new IllegalStateException("Could not scan the totems directory.", error);
        }
    }

    private boolean isYamlFile(Path path) {
        // The extension check ignores case, so "Fire.YML" is included.
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".yml") || fileName.endsWith(".yaml");
    }

    private LocalizedConfig loadDefinition(Path file) {
        YamlConfiguration config = new YamlConfiguration();

        try {
            config.load(file.toFile());
        } catch (IOException | InvalidConfigurationException error) {
            reportError(file, null, error);
            return null;
        }

        // Runs before validation, so errors in a disabled file's other keys are never reported.
        if (!isEnabled(file, config)) {
            return null;
        }

        try {
            return definitionParser.validate(file, config);
        } catch (ConfigPropertyException error) {
            reportError(file, error, null);
            return null;
        }
    }

    private boolean isEnabled(Path file, YamlConfiguration config) {
        if (!config.contains("enabled")) {
            return true;
        }

        Object enabled = config.get("enabled");
        // Only a real YAML boolean counts. A quoted "true" is read as a String and is rejected.
        if (enabled instanceof Boolean booleanValue) {
            return booleanValue;
        }

        // In non-strict mode the file is treated as disabled after the warning.
        reportError(file, new ConfigPropertyException("enabled", enabled, "must be true or false"), null);
        return false;
    }

    private void replaceRegistry(List<LocalizedConfig> definitions) {
        registry.clear();
        for (LocalizedConfig definition : definitions) {
            registry.register(definition);
        }
    }

    private void reportError(Path file, ConfigPropertyException propertyError, Throwable cause) {
        String message = buildErrorMessage(file, propertyError, cause);

        // A missing setting counts as strict, so by default the first bad file aborts the whole
        // load. The low-level cause is preferred as the exception cause.
        if (plugin.getConfig().getBoolean("settings.strict-loading", true)) {
            throw new IllegalStateException(message, cause != null ? cause : propertyError);
        }
        if (plugin.getConfig().getBoolean("settings.warn-invalid-totems", true)) {
            logger.logWarning(message);
        }
    }

    private String buildErrorMessage(Path file, ConfigPropertyException propertyError, Throwable cause) {
        String path = displayPath(file);
        return "Could not load '" + path + "': " + describeCause(propertyError, cause) + ".";
    }

    private String describeCause(ConfigPropertyException propertyError, Throwable cause) {
        if (propertyError != null) {
            return propertyError.describe();
        }
        // The parser's own message is replaced with fixed text.
        if (cause instanceof InvalidConfigurationException) {
            return "the file contains invalid YAML syntax";
        }
        if (cause != null && cause.getMessage() != null) {
            return cause.getMessage();
        }
        return "the file could not be read";
    }

    private String displayPath(Path file) {
        try {
            // Shown relative to the data folder, for example "totems/fire/blaze.yml", with
            // backslashes turned into slashes. If relativizing fails, the full path is used
            // instead.
            return plugin.getDataFolder().toPath()
                    .toAbsolutePath()
                    .normalize()
                    .relativize(file.toAbsolutePath().normalize())
                    .toString()
                    .replace('\\', '/');
        } catch (Exception ignored) {
            return file.toString().replace('\\', '/');
        }
    }
}
