/*
 * Turns the item a player holds into a new totem YAML file. importTotem normalizes the id, checks
 * the held item and the edition's totem limit, then resolves a target path under the data folder's
 * totems directory and refuses ids already taken. buildConfiguration copies the item's name,
 * material, full serialized form and selected meta into a draft with fixed activation defaults,
 * recording a label for each copied part. The draft goes through TotemConfigValidator before
 * writeAtomically saves it, so a file is written only for a configuration that passes validation.
 */
package org.bribenor.internal;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bribenor.veraTotems;

public final class TotemImporter {

    /**
     * The same pattern the validator enforces, so a normalized id here also passes there.
     */
    private static final String idPattern = "^[a-z0-9_-]+$";

    private final veraTotems plugin;
    private final MiniMessage miniMessage;
    private final ItemSerializer itemSerializer;
    private final TotemConfigValidator validator;

    /**
     * Each importer owns its own serializer and validator instances.
     */
    public TotemImporter(final veraTotems plugin) {

        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.itemSerializer = new ItemSerializer();
        this.validator = new TotemConfigValidator();

    }

    public ImportedTotem importTotem(final String rawId, final ItemStack heldItem) throws IOException, ConfigPropertyException {

        // The id and held-item checks run before any file system access, and these user errors
        // surface as VeraTotemsException.
        final String id = normalizeId(rawId);
        requireHeldItem(heldItem);
        checkTotemLimit();

        // Made absolute and normalized so the parent comparison below compares paths in the same
        // form.
        final Path totemsDirectory = plugin.getDataFolder().toPath().resolve("totems").toAbsolutePath().normalize();
        final Path targetPath = totemsDirectory.resolve(id + ".yml").normalize();

        // Rejects IDs that would resolve outside the totems directory.
        if (!targetPath.getParent().equals(totemsDirectory)) {

            throw new VeraTotemsException("The imported totem path is invalid.");

        }

        // Checks both the disk and the registry, so an unloaded file and a loaded totem without a
        // file each block the import.
        if (Files.exists(targetPath) || plugin.getTotemRegistry().find(id).isPresent()) {

            throw new VeraTotemsException("A custom totem with ID '" + id + "' already exists.");

        }

        // Cloning leaves the player's stack untouched. An amount of 1 means the serialized data
        // describes a single item.
        final ItemStack importedItem = heldItem.clone();
        importedItem.setAmount(1);

        final ImportDraft draft = buildConfiguration(id, importedItem);
        // A validation failure throws here, before anything is written to disk.
        validator.validate(targetPath, draft.configuration());
        writeAtomically(totemsDirectory, targetPath, draft.configuration());
        return new ImportedTotem(id, targetPath, draft.messages());

    }

    private ImportDraft buildConfiguration(final String id, final ItemStack heldItem) {

        final YamlConfiguration configuration = new YamlConfiguration();
        final ItemMeta meta = heldItem.getItemMeta();
        final List<String> messages = new ArrayList<>();

        configuration.set("enabled", true);
        configuration.set("id", id);
        configuration.set("display-name", describeName(heldItem, meta));
        messages.add("display name");
        // The material is written next to serialized-data because the validator requires both
        // together and checks that they name the same material.
        configuration.set("item.material", heldItem.getType().name());
        messages.add("material");
        configuration.set("item.serialized-data", itemSerializer.serialize(heldItem));
        messages.add("complete item data");

        addCustomModelData(configuration, meta, messages);
        addLore(configuration, meta, messages);
        addUnbreakable(configuration, meta, messages);

        // Fixed defaults for every import, set explicitly so the file shows each option.
        configuration.set("item.prevent-placement", true);
        configuration.set("activation.trigger", "FATAL_DAMAGE");
        configuration.set("activation.hands", List.of("MAIN_HAND", "OFF_HAND"));
        configuration.set("activation.consume", true);
        configuration.set("activation.cooldown", 0);
        configuration.set("activation.extinguish", true);
        configuration.set("activation.health.enabled", true);
        // 1.0 meets the validator's 0.01 minimum for an enabled health amount.
        configuration.set("activation.health.amount", 1.0D);
        // With these sections disabled, the validator needs no further keys under them.
        configuration.set("activation.food.enabled", false);
        configuration.set("activation.sound.enabled", false);
        configuration.set("activation.particle.enabled", false);
        configuration.set("activation.commands", List.of());

        return new ImportDraft(configuration, List.copyOf(messages));

    }

    /**
     * Prefers the item's custom display name as MiniMessage text and falls back to a name built
     * from the material.
     */
    private String describeName(final ItemStack heldItem, final ItemMeta meta) {

        if (meta != null) {

            final var displayName = meta.displayName();

            if (displayName != null) {

                final String text = miniMessage.serialize(displayName);

                if (!text.isBlank()) {

                    return text;

                }

            }

        }

        // For TOTEM_OF_UNDYING this gives "<white><!italic>Totem Of Undying</!italic></white>".
        // The negated italic tag turns off the italics Minecraft applies to custom item names by
        // default.
        return "<white><!italic>" + humanizeMaterial(heldItem.getType()) + "</!italic></white>";

    }

    private void addLore(final YamlConfiguration configuration, final ItemMeta meta, final List<String> messages) {

        if (meta == null) {

            return;

        }

        final var lore = meta.lore();

        if (lore == null) {

            return;

        }

        final List<String> serializedLore = new ArrayList<>();

        for (final var line : lore) {

            // Each component is serialized back to MiniMessage text, which the validator later
            // parses again line by line.
            serializedLore.add(miniMessage.serialize(line));

        }

        configuration.set("item.lore", serializedLore);
        messages.add("lore");

    }

    private void addCustomModelData(final YamlConfiguration configuration, final ItemMeta meta, final List<String> messages) {

        // Only positive values are copied, so a custom model data of 0 is left out of the file.
        if (meta == null || !meta.hasCustomModelData()) {

            return;

        }

        final int customModelData = meta.getCustomModelData();

        if (customModelData <= 0) {

            return;

        }

        configuration.set("item.custom-model-data", customModelData);
        messages.add("custom model data");

    }

    private void addUnbreakable(final YamlConfiguration configuration, final ItemMeta meta, final List<String> messages) {

        if (meta == null || !meta.isUnbreakable()) {

            return;

        }

        // Only a true state is written, and an absent key is also accepted by the validator.
        configuration.set("item.unbreakable", true);
        messages.add("unbreakable state");

    }

    private String normalizeId(final String rawId) {

        if (rawId == null || rawId.isBlank()) {

            throw new VeraTotemsException("The imported totem ID cannot be empty.");

        }

        // For example, " Fire_Totem " becomes "fire_totem" before the pattern check.
        final String id = rawId.trim().toLowerCase(Locale.ROOT);

        if (!id.matches(idPattern)) {

            throw new VeraTotemsException("The imported totem ID may contain only lowercase letters, numbers, hyphens and underscores.");

        }

        return id;

    }

    private void requireHeldItem(final ItemStack item) {

        if (item == null || item.getType().isAir() || !item.getType().isItem()) {

            throw new VeraTotemsException("You must hold an item in your main hand.");

        }

    }

    private void checkTotemLimit() {

        // Unlimited editions skip the count entirely.
        if (plugin.getLicenseState().hasUnlimitedCustomTotems()) {

            return;

        }

        final Integer maximumCustomTotems = plugin.getLicenseState().getMaximumCustomTotems();

        // A null maximum means no cap. Otherwise the count covers every registered totem, so with
        // a maximum of 3 and 3 registered the import is refused.
        if (maximumCustomTotems != null && plugin.getTotemRegistry().getAll().size() >= maximumCustomTotems) {

            throw new VeraTotemsException("The custom totem limit for this edition has been reached.");

        }

    }

    // Writes to a temporary file first so a partially written totem file never appears.
    private void writeAtomically(final Path totemsDirectory, final Path targetPath, final YamlConfiguration configuration) throws IOException {

        // Does nothing if the directory already exists.
        Files.createDirectories(totemsDirectory);

        // The temporary file is created in the target directory, so the move stays within one file
        // system.
        final Path temporaryPath = Files.createTempFile(totemsDirectory, "veratotems-import-", ".tmp");

        try {

            configuration.save(temporaryPath.toFile());

            try {

                Files.move(temporaryPath, targetPath, StandardCopyOption.ATOMIC_MOVE);

            } catch (final AtomicMoveNotSupportedException exception) {

                // The plain fallback move has no REPLACE_EXISTING, so it fails instead of
                // overwriting a file that appeared after the earlier existence check.
                Files.move(temporaryPath, targetPath);

            }

        } finally {

            // After a successful move the temporary path no longer exists and this does nothing.
            // After a failed save or move it removes the leftover file.
            Files.deleteIfExists(temporaryPath);

        }

    }

    private String humanizeMaterial(final org.bukkit.Material material) {

        // Splits the enum name on underscores and capitalizes each word, for example
        // TOTEM_OF_UNDYING becomes "Totem Of Undying".
        final String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        final StringBuilder builder = new StringBuilder();

        for (final String part : parts) {

            // Empty pieces from consecutive or edge underscores are skipped, so no double spaces
            // appear.
            if (part.isBlank()) {

                continue;

            }

            if (!builder.isEmpty()) {

                builder.append(' ');

            }

            builder.append(Character.toUpperCase(part.charAt(0)));

            if (part.length() > 1) {

                builder.append(part.substring(1));

            }

        }

        return builder.toString();

    }

    /**
     * Pairs the draft configuration with the labels of the item parts copied into it.
     */
    private record ImportDraft(YamlConfiguration configuration, List<String> messages) {
    }

    /**
     * Result returned to the caller. The compact constructor stores an unmodifiable copy of the
     * messages, and the get methods return the same values as the record accessors.
     */
    public record ImportedTotem(String id, Path path, List<String> messages) {

        public ImportedTotem {

            messages = List.copyOf(messages);

        }

        public String getId() {

            return id;

        }

        public Path getPath() {

            return path;

        }

        public List<String> getMessages() {

            return messages;

        }

    }

}
