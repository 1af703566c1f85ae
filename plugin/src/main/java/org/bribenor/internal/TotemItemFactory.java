package org.bribenor.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.models.TotemActivationTrigger;
import org.bribenor.veraTotems;

/**
 * Builds custom totem items from validated configurations.
 *
 * <p>The factory resolves one definition, creates a new base stack for each call,
 * applies the configured visuals, stores the totem identifier and returns a
 * single standalone item.</p>
 */
public final class TotemItemFactory {

    /** Default stack amount when no amount is requested. */
    private static final int defaultAmount = 1;

    /** Enchantment added to produce the glint when glow is enabled. */
    private static final NamespacedKey glowEnchantKey = NamespacedKey.minecraft("unbreaking");

    private final TotemRegistry totemRegistry;
    private final MiniMessage miniMessage;
    private final NamespacedKey idKey;

    private final NamespacedKey versionKey;
    private final DeathProtectionSupport deathProtection;

    private final NexoItemProvider nexoResolver;
    private final ItemSerializer serializedLoader;

    /**
     * Constructs the factory with the registry used for ID lookup.
     *
     * @param plugin owning plugin
     * @param totemRegistry registry of loaded custom totems
     */
    public TotemItemFactory(veraTotems plugin, TotemRegistry totemRegistry) {
        this.totemRegistry = totemRegistry;
        this.miniMessage = MiniMessage.miniMessage();
        this.idKey = new NamespacedKey(plugin, "totem_id");
        this.versionKey = new NamespacedKey(plugin, "definition_version");
        this.deathProtection = new DeathProtectionSupport();
        this.nexoResolver = new NexoItemProvider();
        this.serializedLoader = new ItemSerializer();
    }

    /**
     * Creates an item from the requested custom totem ID.
     *
     * @param requestedId custom totem identifier
     * @return newly created totem item
     */
    public ItemStack createItem(String requestedId) {
        return createItemWithAmount(requestedId, defaultAmount);
    }

    /**
     * Creates an item from the requested ID and independent stack amount.
     *
     * @param requestedId custom totem identifier
     * @param amount stack size to place in the returned item
     * @return newly created totem item
     */
    public ItemStack createItemWithAmount(String requestedId, int amount) {
        if (requestedId == null || requestedId.isBlank()) {
            throw new VeraTotemsException("The custom totem ID is missing.");
        }
        if (amount <= 0) {
            throw new VeraTotemsException("The custom totem amount must be greater than zero.");
        }

        // Only trimmed, not lowercased, so the lookup uses the ID's case as given.
        String normalizedId = requestedId.trim();
        LocalizedConfig definition = totemRegistry.find(normalizedId)
                .orElseThrow(() -> new VeraTotemsException("Custom totem '" + normalizedId + "' does not exist."));

        // The stack limit is read from the built item, because a serialized or Nexo base can
        // differ from a plain material. Asking for 2 of a totem with a limit of 1 throws.
        ItemStack item = buildItem(definition);
        int maxStackSize = item.getMaxStackSize();
        if (amount > maxStackSize) {
            throw new VeraTotemsException(
                    "Custom totem '" + normalizedId + "' cannot have an amount greater than " + maxStackSize + "."
            );
        }
        item.setAmount(amount);
        return item;
    }

    /**
     * Builds an item from the given definition.
     *
     * @param definition validated custom totem definition
     * @return newly created totem item
     */
    public ItemStack buildItem(LocalizedConfig definition) {
        if (definition == null) {
            throw new VeraTotemsException("The custom totem definition is missing.");
        }

        YamlConfiguration config = definition.getConfig();
        // The base item comes from serialized data first, then nexo-id, then material. Serialized
        // data wins even when nexo-id is also set.
        boolean useSerializedData = hasSerializedData(config);
        boolean useNexoItem = hasNexoId(config);

        ItemStack item = createBaseStack(config, definition, useSerializedData, useNexoItem);
        // Reset because a deserialized or Nexo stack may carry another amount. The caller sets the
        // final amount.
        item.setAmount(1);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            throw new VeraTotemsException("Totem '" + definition.getId() + "' uses an item without item metadata.");
        }

        applyDisplayName(meta, definition);
        applyLore(meta, config);
        // Nexo items keep their own model data
        if (!useNexoItem) {
            applyCustomModelData(meta, config);
        }
        applyUnbreakable(meta, config);
        applyGlow(meta, config);
        storeTotemId(meta, definition);

        item.setItemMeta(meta);
        applyActivation(item, config);
        return item;
    }

    /**
     * Reads the stored custom totem ID from an item.
     *
     * @param item item to inspect
     * @return custom totem identifier, when present
     */
    public Optional<String> getTotemId(ItemStack item) {
        // Returns empty for null, air, items without meta, or a blank stored ID.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return Optional.empty();
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String id = pdc.get(idKey, PersistentDataType.STRING);
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(id);
    }

    /**
     * Resolves the definition associated with an item's stored identifier.
     *
     * @param item item to inspect
     * @return corresponding definition, when present
     */
    public Optional<LocalizedConfig> findDefinition(ItemStack item) {
        return getTotemId(item).flatMap(totemRegistry::find);
    }

    /**
     * Determines whether the item carries the death protection applied to custom totems.
     *
     * @param item item to inspect
     * @return true when the item has the protection
     */
    public boolean isCustomTotem(ItemStack item) {
        // Checks the applied protection, not the stored ID. Totems with a non-AUTO trigger, or
        // made from TOTEM_OF_UNDYING, never get it from applyActivation, so this returns false for
        // them even though getTotemId finds an ID.
        return deathProtection.hasProtection(item);
    }

    /**
     * Determines whether Nexo can be used for totems configured with {@code nexo-id}.
     *
     * @return true when Nexo is available
     */
    public boolean isNexoAvailable() {
        return nexoResolver.isAvailable();
    }

    private ItemStack createBaseStack(YamlConfiguration config, LocalizedConfig def, boolean useSerializedData, boolean useNexoItem) {
        if (useSerializedData) {
            return serializedLoader.deserialize(readSerializedData(config), def.getId());
        }
        if (useNexoItem) {
            return nexoResolver.loadItem(readNexoId(config));
        }
        return new ItemStack(resolveMaterial(config, def));
    }

    private boolean hasSerializedData(YamlConfiguration config) {
        return !readSerializedData(config).isBlank();
    }

    private String readSerializedData(YamlConfiguration config) {
        // Trimmed so a whitespace-only value counts as unset.
        String value = config.getString("item.serialized-data", "");
        return value == null ? "" : value.trim();
    }

    private boolean hasNexoId(YamlConfiguration config) {
        return !readNexoId(config).isBlank();
    }

    private String readNexoId(YamlConfiguration config) {
        String value = config.getString("item.nexo-id", "");
        return value == null ? "" : value.trim();
    }

    private Material resolveMaterial(YamlConfiguration config, LocalizedConfig def) {
        String rawMaterial = config.getString("item.material", "");
        String materialName = rawMaterial == null ? "" : rawMaterial.trim().toUpperCase(Locale.ROOT);

        if (materialName.isBlank()) {
            throw new VeraTotemsException("Totem '" + def.getId() + "' does not define item.material or item.nexo-id.");
        }

        Material material = Material.matchMaterial(materialName);
        if (material == null || material.isAir() || !material.isItem()) {
            throw new VeraTotemsException(
                    "Totem '" + def.getId() + "' uses the invalid material '" + materialName + "'."
            );
        }

        return material;
    }

    private void applyDisplayName(ItemMeta meta, LocalizedConfig def) {
        meta.displayName(parseMiniMessage(def.getLabel(), "display-name"));
    }

    /**
     * With the key absent, the base item's own lore stays. A present but empty list clears it.
     */
    private void applyLore(ItemMeta meta, YamlConfiguration config) {
        if (!config.contains("item.lore")) {
            return;
        }

        List<String> rawLore = config.getStringList("item.lore");
        if (rawLore.isEmpty()) {
            meta.lore(List.of());
            return;
        }

        List<Component> lore = new ArrayList<>();
        for (String line : rawLore) {
            lore.add(parseMiniMessage(line, "item.lore"));
        }
        meta.lore(lore);
    }

    /**
     * Absent or non-positive values leave the base item's model data unchanged.
     */
    private void applyCustomModelData(ItemMeta meta, YamlConfiguration config) {
        if (!config.contains("item.custom-model-data")) {
            return;
        }

        int modelData = config.getInt("item.custom-model-data", 0);
        if (modelData <= 0) {
            return;
        }

        meta.setCustomModelData(modelData);
    }

    private void applyUnbreakable(ItemMeta meta, YamlConfiguration config) {
        if (!config.contains("item.unbreakable")) {
            return;
        }

        // An explicit false also removes the hide flag, so a base item that hid the unbreakable
        // line shows it again.
        boolean unbreakable = config.getBoolean("item.unbreakable", false);
        meta.setUnbreakable(unbreakable);
        if (unbreakable) {
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        } else {
            meta.removeItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        }
    }

    private void applyGlow(ItemMeta meta, YamlConfiguration config) {
        if (!config.getBoolean("item.glow", false)) {
            return;
        }

        Enchantment glowEnchantment = Registry.ENCHANTMENT.get(glowEnchantKey);
        if (glowEnchantment == null) {
            throw new VeraTotemsException("The minecraft:unbreaking enchantment is unavailable.");
        }

        // Existing enchantments already give a glint, so unbreaking is added only to bare items.
        // HIDE_ENCHANTS hides real enchantments too.
        if (!meta.hasEnchants()) {
            meta.addEnchant(glowEnchantment, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }

    private void storeTotemId(ItemMeta meta, LocalizedConfig def) {
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(idKey, PersistentDataType.STRING, def.getId());
        pdc.set(versionKey, PersistentDataType.INTEGER, 1);
    }

    private void applyActivation(ItemStack item, YamlConfiguration config) {
        // A missing trigger counts as AUTO. Protection is added only for AUTO on materials other
        // than the vanilla totem of undying, which already protects.
        TotemActivationTrigger trigger = TotemActivationTrigger.read(config.getString("activation.trigger", "AUTO"));
        if (trigger != TotemActivationTrigger.AUTO || item.getType() == Material.TOTEM_OF_UNDYING) {
            return;
        }

        deathProtection.applyProtection(item);
    }

    /**
     * Any parse failure is rethrown naming the config key, so the error points at the faulty
     * property.
     */
    private Component parseMiniMessage(String value, String property) {
        try {
            return miniMessage.deserialize(value);
        } catch (Exception error) {
            throw new VeraTotemsException(
                    "The MiniMessage value in '" + property + "' is invalid.",
                    error
            );
        }
    }
}
