/*
 * Checks a totem YAML configuration key by key. It either returns a LocalizedConfig wrapping it or
 * throws a ConfigPropertyException naming the first offending path, value and reason. validate
 * checks the top-level keys, then validateItem resolves the item's Material, which
 * validateActivation needs in order to reject the VANILLA trigger on other materials. A set of
 * require helpers holds the shared rules: booleans and most numbers may be absent, text must be a
 * non-blank string, and numbers are range-checked inclusively. Sound and effect names are matched
 * against server registries looked up by field name, and any registry field that cannot be read is
 * skipped rather than failing validation.
 */
package org.bribenor.internal;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.models.TotemActivationTrigger;

public final class TotemConfigValidator {
    /**
     * Applied after trimming and lowercasing, so "Fire-Totem" passes as "fire-totem", while
     * spaces, dots or slashes always fail.
     */
    private static final String idPattern = "^[a-z0-9_-]+$";
    /**
     * 60 * 60 * 24 * 7 = 604800, the upper bound for activation.cooldown.
     */
    private static final int maxCooldownSeconds = 60 * 60 * 24 * 7;
    /**
     * 60 * 60 * 24 = 86400, the upper bound for each effect's duration.
     */
    private static final int maxEffectDuration = 60 * 60 * 24;
    private static final int maxAmplifier = 255;
    private static final int maxParticleAmount = 10_000;
    private static final int maxCommands = 50;
    private static final int maxCommandLength = 512;
    /**
     * 1024 * 1024 characters, the same figure quoted in the error text.
     */
    private static final int maxSerializedLength = 1_048_576;

    /**
     * Created once per validator and reused by every validate call.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final NexoItemProvider nexoItems = new NexoItemProvider();
    private final ItemSerializer itemSerializer = new ItemSerializer();

    /**
     * Checks stop at the first failure. enabled may be absent but must be a boolean if present,
     * while id and display-name are required non-blank text.
     */
    public LocalizedConfig validate(Path path, YamlConfiguration configuration) throws ConfigPropertyException {
        requireBoolean(configuration, "enabled");
        // requireText has already trimmed the value, so "  Fire_Totem " becomes "fire_totem"
        // before the pattern check.
        String id = requireText(configuration, "id").toLowerCase(Locale.ROOT);
        if (!id.matches(idPattern)) throw new ConfigPropertyException("id", id, "must contain only lowercase letters, numbers, hyphens or underscores");
        String displayName = requireText(configuration, "display-name");
        validateMiniMessage("display-name", displayName);

        // The resolved material is handed on so the trigger check can compare it with
        // TOTEM_OF_UNDYING.
        Material material = validateItem(configuration);
        validateActivation(configuration, material);
        // The id passed here is the normalized form, which may differ from the raw id string still
        // held in the configuration.
        return new LocalizedConfig(id, displayName, path, configuration);
    }

    /**
     * Exactly three item sources pass: material alone, material plus serialized-data, or nexo-id
     * alone. The four checks below reject every other combination before anything is resolved.
     */
    private Material validateItem(YamlConfiguration configuration) throws ConfigPropertyException {
        requireSection(configuration, "item");
        boolean hasMaterial = configuration.contains("item.material");
        boolean hasNexoId = configuration.contains("item.nexo-id");
        boolean hasSerializedItem = configuration.contains("item.serialized-data");
        if (hasMaterial && hasNexoId) throw new ConfigPropertyException("item", configuration.getConfigurationSection("item"), "cannot define both item.material and item.nexo-id");
        if (hasNexoId && hasSerializedItem) throw new ConfigPropertyException("item.serialized-data", configuration.get("item.serialized-data"), "cannot be used together with item.nexo-id");
        if (hasSerializedItem && !hasMaterial) throw new ConfigPropertyException("item.serialized-data", configuration.get("item.serialized-data"), "requires item.material");
        if (!hasMaterial && !hasNexoId) throw new ConfigPropertyException("item", configuration.getConfigurationSection("item"), "must define either item.material or item.nexo-id");

        Material material;
        // In this branch the material comes from the item the provider loads, not from the
        // configuration.
        if (hasNexoId) {
            String nexoId = requireText(configuration, "item.nexo-id");
            if (configuration.contains("item.custom-model-data")) throw new ConfigPropertyException("item.custom-model-data", configuration.get("item.custom-model-data"), "cannot be used together with item.nexo-id because Nexo controls the item model");
            try {
                material = nexoItems.loadItem(nexoId).getType();
            } catch (VeraTotemsException exception) {
                // The provider's failure message becomes the reason, tied to the item.nexo-id
                // path.
                throw new ConfigPropertyException("item.nexo-id", nexoId, exception.getMessage());
            }
        } else {
            String materialName = requireText(configuration, "item.material");
            // matchMaterial returns null for unknown names, which the next line turns into an
            // error.
            material = Material.matchMaterial(materialName);
            if (material == null) throw new ConfigPropertyException("item.material", materialName, "is not a valid Minecraft material");
            // Rejects air and materials that have no item form, even though they are valid
            // Material names.
            if (material.isAir() || !material.isItem()) throw new ConfigPropertyException("item.material", materialName, "must be an obtainable item material");
            // Optional, but when present it must be a whole number from 0 to Integer.MAX_VALUE.
            requireInteger(configuration, "item.custom-model-data", 0, Integer.MAX_VALUE, false);
            // Runs only after the material is known, because the deserialized item is compared
            // against it.
            if (hasSerializedItem) validateSerializedData(configuration, material);
        }
        // These flags apply to both branches, and each may be omitted.
        requireBoolean(configuration, "item.glow");
        requireBoolean(configuration, "item.unbreakable");
        requireBoolean(configuration, "item.prevent-placement");
        validateLore(configuration);
        return material;
    }

    private void validateSerializedData(YamlConfiguration configuration, Material expectedMaterial) throws ConfigPropertyException {
        String serializedData = requireText(configuration, "item.serialized-data");
        // The length is checked before deserializing, so an oversized string is never parsed.
        if (serializedData.length() > maxSerializedLength) throw new ConfigPropertyException("item.serialized-data", serializedData.length(), "cannot contain more than 1048576 characters");
        // The raw id, or "unknown" if it is absent, is passed to the deserializer together with
        // the data.
        String id = configuration.getString("id", "unknown");
        try {
            ItemStack item = itemSerializer.deserialize(serializedData, id);
            // For example, item.material DIAMOND with data holding a STICK fails with "contains
            // material STICK but item.material is DIAMOND".
            if (item.getType() != expectedMaterial) throw new ConfigPropertyException("item.serialized-data", item.getType().name(), "contains material " + item.getType().name() + " but item.material is " + expectedMaterial.name());
        } catch (ConfigPropertyException exception) {
            // Keeps the mismatch error exactly as thrown, ahead of the broader handler below.
            throw exception;
        } catch (VeraTotemsException exception) {
            // Reports the fixed text "invalid serialized item" as the value instead of the
            // possibly huge serialized string.
            throw new ConfigPropertyException("item.serialized-data", "invalid serialized item", exception.getMessage());
        }
    }

    /**
     * Lore is optional. When present, every entry must be a string that parses as MiniMessage.
     */
    private void validateLore(YamlConfiguration configuration) throws ConfigPropertyException {
        if (!configuration.contains("item.lore")) return;
        Object value = configuration.get("item.lore");
        if (!(value instanceof List<?> lines)) throw new ConfigPropertyException("item.lore", value, "must be a YAML list");
        for (int index = 0; index < lines.size(); index++) {
            Object line = lines.get(index);
            // Paths are indexed from zero, so a bare number as the third line fails as
            // item.lore[2], because YAML loads it as a number rather than text.
            if (!(line instanceof String text)) throw new ConfigPropertyException("item.lore[" + index + "]", line, "must be text");
            validateMiniMessage("item.lore[" + index + "]", text);
        }
    }

    /**
     * The activation section itself is required. Each check below treats its own keys as optional
     * unless a nested enabled flag turns them on.
     */
    private void validateActivation(YamlConfiguration configuration, Material material) throws ConfigPropertyException {
        requireSection(configuration, "activation");
        validateTrigger(configuration, material);
        validateHands(configuration);
        requireBoolean(configuration, "activation.consume");
        requireBoolean(configuration, "activation.extinguish");
        // Optional, but when present it must be between 0 and one week in seconds.
        requireInteger(configuration, "activation.cooldown", 0, maxCooldownSeconds, false);
        validateHealth(configuration);
        validateFood(configuration);
        validateEffects(configuration);
        validateSound(configuration);
        validateParticle(configuration);
        validateCommands(configuration);
    }

    private void validateTrigger(YamlConfiguration configuration, Material material) throws ConfigPropertyException {
        if (!configuration.contains("activation.trigger")) return;
        // The value is trimmed before lookup, so " FATAL_DAMAGE " is looked up as "FATAL_DAMAGE".
        String value = requireText(configuration, "activation.trigger");
        TotemActivationTrigger trigger = TotemActivationTrigger.find(value).orElseThrow(() -> new ConfigPropertyException("activation.trigger", value, "must be AUTO, VANILLA or FATAL_DAMAGE"));
        // Uses the material from either item.material or the loaded nexo item, so VANILLA passes
        // only when that item really is a totem of undying.
        if (trigger == TotemActivationTrigger.VANILLA && material != Material.TOTEM_OF_UNDYING) throw new ConfigPropertyException("activation.trigger", value, "VANILLA can only be used with TOTEM_OF_UNDYING");
    }

    /**
     * Optional, but when present it must be a non-empty list of distinct hand names.
     */
    private void validateHands(YamlConfiguration configuration) throws ConfigPropertyException {
        if (!configuration.contains("activation.hands")) return;
        Object value = configuration.get("activation.hands");
        if (!(value instanceof List<?> hands)) throw new ConfigPropertyException("activation.hands", value, "must be a YAML list");
        if (hands.isEmpty()) throw new ConfigPropertyException("activation.hands", value, "must contain at least one hand");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < hands.size(); i++) {
            Object rawHand = hands.get(i);
            if (!(rawHand instanceof String hand)) throw new ConfigPropertyException("activation.hands[" + i + "]", rawHand, "must be text");
            // Normalizing first makes "main_hand" and " MAIN_HAND " the same entry, so [MAIN_HAND,
            // main_hand] fails at index 1 as a duplicate.
            String normalized = hand.trim().toUpperCase(Locale.ROOT);
            if (!normalized.equals("MAIN_HAND") && !normalized.equals("OFF_HAND")) throw new ConfigPropertyException("activation.hands[" + i + "]", rawHand, "must be MAIN_HAND or OFF_HAND");
            // Set.add returns false when the normalized name was already seen.
            if (!seen.add(normalized)) throw new ConfigPropertyException("activation.hands[" + i + "]", rawHand, "cannot contain duplicated hands");
        }
    }

    private void validateCommands(YamlConfiguration configuration) throws ConfigPropertyException {
        if (!configuration.contains("activation.commands")) return;
        Object value = configuration.get("activation.commands");
        if (!(value instanceof List<?> commands)) throw new ConfigPropertyException("activation.commands", value, "must be a YAML list");
        // The count is checked before any entry, so a 51-entry list fails without its entries
        // being inspected.
        if (commands.size() > maxCommands) throw new ConfigPropertyException("activation.commands", commands.size(), "cannot contain more than 50 commands");
        for (int index = 0; index < commands.size(); index++) {
            Object rawCommand = commands.get(index);
            if (!(rawCommand instanceof String command)) throw new ConfigPropertyException("activation.commands[" + index + "]", rawCommand, "must be text");
            String normalized = command.trim();
            if (normalized.isBlank()) throw new ConfigPropertyException("activation.commands[" + index + "]", rawCommand, "cannot be empty");
            // After the trim only inner line breaks can remain, and any of them is rejected.
            if (normalized.contains("\n") || normalized.contains("\r")) throw new ConfigPropertyException("activation.commands[" + index + "]", rawCommand, "must contain only one command line");
            // The length is measured on the trimmed text, so surrounding whitespace does not count
            // toward the 512 characters.
            if (normalized.length() > maxCommandLength) throw new ConfigPropertyException("activation.commands[" + index + "]", normalized.length(), "cannot contain more than 512 characters");
            // For example, "console: /say hi" becomes "/say hi" and then "say hi". "PLAYER: /"
            // ends up blank and fails the check below.
            String executable = stripExecutorPrefix(normalized);
            if (executable.startsWith("/")) executable = executable.substring(1).trim();
            if (executable.isBlank()) throw new ConfigPropertyException("activation.commands[" + index + "]", rawCommand, "must contain a command after its executor");
        }
    }

    /**
     * The prefix match ignores case, while the rest of the command keeps its original case.
     * Commands with no prefix are returned unchanged.
     */
    private String stripExecutorPrefix(String command) {
        String upperCase = command.toUpperCase(Locale.ROOT);
        if (upperCase.startsWith("CONSOLE:")) return command.substring("CONSOLE:".length()).trim();
        if (upperCase.startsWith("PLAYER:")) return command.substring("PLAYER:".length()).trim();
        return command;
    }

    /**
     * The section is optional. When it is present and enabled is missing or false, amount is not
     * required at all.
     */
    private void validateHealth(YamlConfiguration configuration) throws ConfigPropertyException {
        ConfigurationSection health = optionalSection(configuration, "activation.health");
        if (health == null) return;
        requireBoolean(configuration, "activation.health.enabled");
        // getBoolean falls back to false, so an absent enabled flag disables the remaining checks.
        if (!configuration.getBoolean("activation.health.enabled", false)) return;
        // When enabled, amount is required and must be at least 0.01, so 0 is rejected.
        requireNumber(configuration, "activation.health.amount", 0.01, Double.MAX_VALUE, true);
    }

    private void validateFood(YamlConfiguration configuration) throws ConfigPropertyException {
        ConfigurationSection food = optionalSection(configuration, "activation.food");
        if (food == null) return;
        requireBoolean(configuration, "activation.food.enabled");
        if (!configuration.getBoolean("activation.food.enabled", false)) return;
        // When enabled, the amount is required and must be a whole number from 1 to 20.
        requireInteger(configuration, "activation.food.amount", 1, 20, true);
    }

    /**
     * Each direct child of activation.effects must be a section with a type, duration and
     * amplifier, all required. An empty effects section passes.
     */
    private void validateEffects(YamlConfiguration configuration) throws ConfigPropertyException {
        ConfigurationSection effects = optionalSection(configuration, "activation.effects");
        if (effects == null) return;
        // getKeys(false) returns only direct children, so every key is one named effect entry.
        for (String key : effects.getKeys(false)) {
            String path = "activation.effects." + key;
            requireSection(configuration, path);
            String type = requireText(configuration, path + ".type");
            if (!isPotionEffect(type)) throw new ConfigPropertyException(path + ".type", type, "is not a valid potion effect");
            requireInteger(configuration, path + ".duration", 1, maxEffectDuration, true);
            requireInteger(configuration, path + ".amplifier", 0, maxAmplifier, true);
        }
    }

    private void validateSound(YamlConfiguration configuration) throws ConfigPropertyException {
        ConfigurationSection sound = optionalSection(configuration, "activation.sound");
        if (sound == null) return;
        requireBoolean(configuration, "activation.sound.enabled");
        if (!configuration.getBoolean("activation.sound.enabled", false)) return;
        String type = requireText(configuration, "activation.sound.type");
        // Both registry field names are tried in order, and the name is accepted if either
        // registry knows it.
        if (!matchesAnyRegistry(type, "SOUND_EVENT", "SOUNDS")) {
            throw new ConfigPropertyException("activation.sound.type", type, "is not a valid Minecraft sound");
        }
        // Volume and pitch are optional. Volume can be any non-negative number, while pitch must
        // stay within 0 to 2.
        requireNumber(configuration, "activation.sound.volume", 0.0, Float.MAX_VALUE, false);
        requireNumber(configuration, "activation.sound.pitch", 0.0, 2.0, false);
    }

    private void validateParticle(YamlConfiguration configuration) throws ConfigPropertyException {
        ConfigurationSection particle = optionalSection(configuration, "activation.particle");
        if (particle == null) return;
        requireBoolean(configuration, "activation.particle.enabled");
        if (!configuration.getBoolean("activation.particle.enabled", false)) return;
        String type = requireText(configuration, "activation.particle.type");
        if (ParticleResolver.findParticle(type).isEmpty()) throw new ConfigPropertyException("activation.particle.type", type, "is not a valid Minecraft particle");
        // When enabled, the amount is required and must be between 1 and 10000.
        requireInteger(configuration, "activation.particle.amount", 1, maxParticleAmount, true);
    }

    private boolean isPotionEffect(String type) {
        // The name-based lookup is tried first, for example "speed" as "SPEED". Registries are
        // consulted only if it finds nothing.
        PotionEffectType legacyType = PotionEffectType.getByName(type.toUpperCase(Locale.ROOT));
        if (legacyType != null) return true;
        return matchesAnyRegistry(type, "MOB_EFFECT", "EFFECT", "POTION_EFFECT_TYPE");
    }

    // Registry fields are looked up reflectively because their names differ between server versions.
    private boolean matchesAnyRegistry(String value, String... registryFields) {
        // Computed once for the slow scan below, for example "minecraft:entity.player.levelup"
        // becomes "ENTITY_PLAYER_LEVELUP".
        String requestedKey = normalizeRegistryKey(value);
        for (String registryField : registryFields) {
            try {
                // A field absent on this server throws NoSuchFieldException, a
                // ReflectiveOperationException, which skips to the next field name.
                Object field = Registry.class.getField(registryField).get(null);
                if (!(field instanceof Registry<?> registry)) continue;
                // Direct key lookups are tried before the full scan because they avoid iterating
                // the whole registry.
                for (String candidate : candidateRegistryKeys(value)) {
                    NamespacedKey namespacedKey = NamespacedKey.fromString(candidate);
                    if (namespacedKey != null && registry.get(namespacedKey) != null) return true;
                }
                // Fallback scan comparing normalized keys. For example, "entity-player-levelup"
                // matches minecraft:entity.player.levelup, since both normalize to
                // ENTITY_PLAYER_LEVELUP.
                for (Object entry : registry) {
                    if (entry instanceof Keyed keyed && normalizeRegistryKey(keyed.getKey().toString()).equals(requestedKey)) return true;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // Reached when no listed registry field exists or none of them holds a match.
        return false;
    }

    /**
     * Drops any namespace and turns dots, hyphens and slashes into underscores, so different
     * spellings of one key compare equal.
     */
    private String normalizeRegistryKey(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        int namespaceSeparator = normalized.indexOf(':');
        if (namespaceSeparator >= 0) normalized = normalized.substring(namespaceSeparator + 1);
        return normalized.replace('.', '_').replace('-', '_').replace('/', '_');
    }

    /**
     * For "entity_player_levelup" this yields "minecraft:entity_player_levelup" twice and
     * "minecraft:entity.player.levelup" once. The duplicate only costs an extra lookup.
     */
    private List<String> candidateRegistryKeys(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // A value that already has a namespace, such as "custom:thing", is tried only as written.
        if (normalized.contains(":")) return List.of(normalized);
        return List.of(
                "minecraft:" + normalized,
                "minecraft:" + normalized.replace('_', '.'),
                "minecraft:" + normalized.replace('.', '_')
        );
    }

    private ConfigurationSection requireSection(YamlConfiguration configuration, String path) throws ConfigPropertyException {
        // getConfigurationSection gives null both when the path is absent and when it holds a
        // scalar or list. The error then reports that value, or null.
        ConfigurationSection section = configuration.getConfigurationSection(path);
        if (section == null) throw new ConfigPropertyException(path, configuration.get(path), "must be a YAML section");
        return section;
    }

    /**
     * Returns null only when the path is absent. A present value that is not a section still
     * throws.
     */
    private ConfigurationSection optionalSection(YamlConfiguration configuration, String path) throws ConfigPropertyException {
        if (!configuration.contains(path)) return null;
        return requireSection(configuration, path);
    }

    /**
     * Always required. A non-string value, such as a YAML number, fails, and the returned text is
     * trimmed.
     */
    private String requireText(YamlConfiguration configuration, String path) throws ConfigPropertyException {
        Object value = configuration.get(path);
        if (!(value instanceof String text)) throw new ConfigPropertyException(path, value, "must be text");
        String normalized = text.trim();
        if (normalized.isBlank()) throw new ConfigPropertyException(path, text, "cannot be empty");
        return normalized;
    }

    private void requireBoolean(YamlConfiguration configuration, String path) throws ConfigPropertyException {
        // An absent key passes. A quoted "true" is a string, not a Boolean, and is rejected.
        if (!configuration.contains(path)) return;
        Object value = configuration.get(path);
        if (!(value instanceof Boolean)) throw new ConfigPropertyException(path, value, "must be true or false");
    }

    private void requireInteger(YamlConfiguration configuration, String path, int minimum, int maximum, boolean required) throws ConfigPropertyException {
        if (!configuration.contains(path)) {
            if (required) throw new ConfigPropertyException(path, "is required");
            return;
        }
        Object value = configuration.get(path);
        if (!(value instanceof Number number)) throw new ConfigPropertyException(path, value, "must be an integer");
        double rawValue = number.doubleValue();
        // Whole-valued doubles are accepted, so 3.0 passes while 3.5, NaN and infinities fail.
        if (!Double.isFinite(rawValue) || rawValue != Math.rint(rawValue)) throw new ConfigPropertyException(path, value, "must be an integer");
        // Comparing as a long keeps large values intact, so 3000000000 is correctly rejected as
        // above Integer.MAX_VALUE instead of wrapping around.
        long longValue = number.longValue();
        if (longValue < minimum || longValue > maximum) throw new ConfigPropertyException(path, value, "must be between " + minimum + " and " + maximum);
    }

    private void requireNumber(YamlConfiguration configuration, String path, double minimum, double maximum, boolean required) throws ConfigPropertyException {
        if (!configuration.contains(path)) {
            if (required) throw new ConfigPropertyException(path, "is required");
            return;
        }
        Object value = configuration.get(path);
        if (!(value instanceof Number number)) throw new ConfigPropertyException(path, value, "must be a number");
        double numericValue = number.doubleValue();
        if (!Double.isFinite(numericValue)) throw new ConfigPropertyException(path, value, "must be a finite number");
        // Both bounds are inclusive, so a pitch of exactly 2.0 passes.
        if (numericValue < minimum || numericValue > maximum) throw new ConfigPropertyException(path, value, "must be between " + minimum + " and " + maximum);
    }

    private void validateMiniMessage(String path, String text) throws ConfigPropertyException {
        try {
            // Any exception raised while parsing is reported as invalid formatting on the given
            // path. The parsed result is discarded.
            miniMessage.deserialize(text);
        } catch (Exception exception) {
            throw new ConfigPropertyException(path, text, "contains invalid MiniMessage formatting");
        }
    }
}
