/*
 * Runs totem activations from the totem's own YAML config, keyed under "activation". Cooldowns are
 * stored per player and totem as expiry times in milliseconds. There are two entry points, and
 * both start the cooldown first. activate() hands a single copy of the item to the scheduled work
 * so it can be given back when the totem is not consumed. activateOnFatalDamage() shows the item
 * display, takes one item from the hand, and sets health to at most 1 before scheduling. The
 * scheduled task runs on a later tick on the server thread. It does nothing if the player has left
 * or died in the meantime. Otherwise it applies health, food, fire, potion, sound and particle
 * effects and then the extra activation effects.
 */
package org.bribenor.internal;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.veraTotems;

/**
 * - Tracks localized totem cooldowns.
 * - Schedules and applies activation effects like health, food, potions, particles, and sounds.
 * - Manages ItemStack consumption based on context.
 */
public final class TotemActivation {

    /**
     * Used for the scheduler, the global plugin config (read when removing vanilla effects) and
     * the plugin logger.
     */
    private final veraTotems plugin;

    private final MiniMessage miniMessage;

    /**
     * Only the fatal-damage path shows a display; clearPlayer() and clear() also remove displays
     * through this manager.
     */
    private final TotemDisplayManager totemDisplays;

    /**
     * Maps a player and totem id to an expiry time in epoch milliseconds. Expired entries are
     * removed only when isOnCooldown() or getRemainingCooldown() reads them, or through
     * clearPlayer() and clear().
     */
    private final Map<CooldownKey, Long> cooldowns;

    /**
     * Called last among the effects in each scheduled activation, after particles and before the
     * item is returned.
     */
    private final ActivationEffects activationEffects;

    public TotemActivation(veraTotems plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.totemDisplays = new TotemDisplayManager(plugin);
        this.activationEffects = new ActivationEffects(plugin);
        this.cooldowns = new ConcurrentHashMap<>();
    }

    /**
     * Activates a localized totem for one player; a single copy of the item is returned
     * to the player when the totem is not consumed.
     */
    public void activate(
            Player player,
            LocalizedConfig localizedConfig,
            ItemStack activatedItem) {
        YamlConfiguration config = localizedConfig.getConfig();

        // The cooldown is set at once, not in the delayed task. A second check in the same tick
        // therefore already sees it.
        startCooldown(player, localizedConfig, config);

        // The copy has an amount of 1 whatever the stack size: a held stack of 5 yields a
        // returnable copy of 1. Later changes to the held stack do not affect it.
        ItemStack activationItem = activatedItem.clone();
        activationItem.setAmount(1);

        // true removes the vanilla totem potions and skips the configured sound; the copy is only
        // given back if activation.consume is false.
        scheduleActivation(
                player,
                localizedConfig,
                config,
                true,
                activationItem);
    }

    /**
     * Activates a totem that saved the player from fatal damage and consumes it from
     * the given hand.
     */
    public void activateOnFatalDamage(
            Player player,
            LocalizedConfig localizedConfig,
            ItemStack activatedItem,
            EquipmentSlot slot) {
        YamlConfiguration config = localizedConfig.getConfig();
        startCooldown(player, localizedConfig, config);

        // The display is shown before the held stack is consumed.
        totemDisplays.showDisplay(player, activatedItem);
        // Consumes before health is set. If the slot is neither hand, the exception thrown here
        // stops the health change and the scheduling, but the cooldown and display have already
        // started.
        consumeTotem(player, config, activatedItem, slot);
        // Sets health to 1, or to max health when that is lower: with a max of 0.5 the result is
        // 0.5. The scheduled health bonus is added on top of this later.
        player.setHealth(Math.min(1.0D, getMaxHealth(player)));
        // false keeps the vanilla effects and plays the sound; null means nothing is given back.
        scheduleActivation(player,
                localizedConfig,
                config,
                false,
                null);
    }

    /**
     * Checks whether a player currently has an active cooldown for a localized totem.
     */
    public boolean isOnCooldown(Player player, LocalizedConfig localizedConfig) {
        // The record's generated equals and hashCode compare both parts, so a new key finds the
        // stored entry.
        CooldownKey key = new CooldownKey(player.getUniqueId(), localizedConfig.getId());
        Long expiration = this.cooldowns.get(key);

        if (expiration == null) {
            return false;
        }

        // An expiry equal to now already counts as finished, and the stale entry is dropped here.
        if (expiration <= System.currentTimeMillis()) {
            this.cooldowns.remove(key);
            return false;
        }

        return true;
    }

    /**
     * Calculates the remaining localized totem cooldown in seconds.
     */
    public long getRemainingCooldown(Player player, LocalizedConfig localizedConfig) {
        CooldownKey key = new CooldownKey(player.getUniqueId(), localizedConfig.getId());
        Long expiration = this.cooldowns.get(key);

        if (expiration == null) {
            return 0L;
        }

        long remainingMillis = expiration - System.currentTimeMillis();

        if (remainingMillis <= 0L) {
            this.cooldowns.remove(key);
            return 0L;
        }

        // Rounds up to whole seconds. 1500 ms gives (1500 + 999) / 1000 = 2, and 1 ms gives 1, so
        // an active cooldown never reports 0.
        return (remainingMillis + 999L) / 1000L;
    }

    /**
     * Sends a cooldown message to the player.
     */
    public void sendCooldownMessage(Player player, LocalizedConfig localizedConfig) {
        // If the cooldown ended between the caller's check and this call, the message reads 0s.
        long remainingSeconds = getRemainingCooldown(player, localizedConfig);
        Component message = this.miniMessage.deserialize(
                "<gradient:#60A5FA:#8B5CF6><bold>VeraTotems</bold></gradient> "
                        + "<dark_gray>\u00bb</dark_gray> "
                        + "<red>This totem is on cooldown for <white>"
                        + remainingSeconds
                        + "s</white>.</red>");

        player.sendMessage(message);
    }

    /**
     * Removes all active cooldowns and the totem display for a player.
     */
    public void clearPlayer(UUID playerId) {
        // Removes every totem's cooldown for this player, not just one.
        this.cooldowns.keySet().removeIf(key -> key.getPlayerId().equals(playerId));
        this.totemDisplays.removeDisplay(playerId);
    }

    /**
     * Clears all activation state while the plugin disables.
     */
    public void clear() {
        this.cooldowns.clear();
        this.totemDisplays.clear();
    }

    private void scheduleActivation(
            Player player,
            LocalizedConfig localizedConfig,
            YamlConfiguration config,
            boolean removeVanillaEffects,
            ItemStack activationItem) {
        // runTask runs the lambda on the server thread on a later tick. The captured player and
        // config are used as they are at that point.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            // The player may have quit or died before the task runs; then no effect is applied and
            // no item is returned.
            if (!player.isOnline() || player.isDead()) {
                return;
            }

            if (removeVanillaEffects) {
                removeVanillaEffects(player);
            }

            applyHealth(player, config);
            applyFood(player, config);
            extinguish(player, config);
            applyEffects(player, config, localizedConfig);
            // The configured sound plays only on the fatal-damage path.
            if (!removeVanillaEffects) {
                playSound(player, config);
            }
            spawnParticles(player, config, localizedConfig);
            this.activationEffects.applyActivation(player, localizedConfig, config);

            // Only activate() passes an item; the fatal-damage path passes null.
            if (activationItem != null) {
                giveOrDropItem(player, config, activationItem);
            }
        });
    }

    private void startCooldown(Player player, LocalizedConfig localizedConfig, YamlConfiguration config) {
        // Zero or negative disables the cooldown. A positive value overwrites any expiry already
        // stored for this key.
        long cooldownSeconds = config.getLong("activation.cooldown", 0L);

        if (cooldownSeconds <= 0L) {
            return;
        }

        // With a 30 second cooldown the expiry is the current time plus 30000 ms.
        long expiration = System.currentTimeMillis() + (cooldownSeconds * 1000L);
        CooldownKey key = new CooldownKey(player.getUniqueId(), localizedConfig.getId());
        this.cooldowns.put(key, expiration);
    }

    private void removeVanillaEffects(Player player) {
        // This switch comes from the plugin's main config, not the totem config, and defaults to
        // on.
        boolean clearVanillaEffects = this.plugin
                .getConfig()
                .getBoolean("settings.remove-vanilla-totem-effects", true);

        if (!clearVanillaEffects) {
            return;
        }

        removePotionEffect(player, "REGENERATION");
        removePotionEffect(player, "ABSORPTION");
        removePotionEffect(player, "FIRE_RESISTANCE");
    }

    private void removePotionEffect(Player player, String potionEffectName) {
        // Lookup is by name; a name unknown to the running server gives null and is skipped.
        PotionEffectType type = PotionEffectType.getByName(potionEffectName);

        if (type == null) {
            return;
        }

        player.removePotionEffect(type);
    }

    private void applyHealth(Player player, YamlConfiguration config) {
        boolean healthEnabled = config.getBoolean("activation.health.enabled", false);

        if (!healthEnabled) {
            return;
        }

        double healthAmount = config.getDouble("activation.health.amount", 0.0D);

        // Zero or negative amounts are ignored rather than lowering health.
        if (healthAmount <= 0.0D) {
            return;
        }

        double maxHealth = getMaxHealth(player);
        // Capped at max health: health 15 plus 10 with a max of 20 becomes 20.
        double newHealth = Math.min(maxHealth, player.getHealth() + healthAmount);

        player.setHealth(newHealth);
    }

    private double getMaxHealth(Player player) {
        return player.getMaxHealth();
    }

    private void applyFood(Player player, YamlConfiguration config) {
        boolean foodEnabled = config.getBoolean("activation.food.enabled", false);

        if (!foodEnabled) {
            return;
        }

        int foodAmount = config.getInt("activation.food.amount", 0);

        if (foodAmount <= 0) {
            return;
        }

        // Capped at 20: a food level of 14 plus 10 becomes 20. Non-positive amounts already
        // returned above.
        int newFoodLevel = Math.min(20, player.getFoodLevel() + foodAmount);
        player.setFoodLevel(newFoodLevel);
    }

    private void extinguish(Player player, YamlConfiguration config) {
        boolean extinguishEnabled = config.getBoolean("activation.extinguish", false);

        if (!extinguishEnabled) {
            return;
        }

        player.setFireTicks(0);
    }

    private void applyEffects(
            Player player,
            YamlConfiguration config,
            LocalizedConfig localizedConfig) {
        // Each child section is one effect. Child keys whose value is not a section are skipped in
        // the loop.
        ConfigurationSection effectsSection = config.getConfigurationSection("activation.effects");

        if (effectsSection == null) {
            return;
        }

        for (String key : effectsSection.getKeys(false)) {
            ConfigurationSection effectSection = effectsSection.getConfigurationSection(key);

            if (effectSection == null) {
                continue;
            }

            applyEffect(player, localizedConfig, key, effectSection);
        }
    }

    private void applyEffect(
            Player player,
            LocalizedConfig localizedConfig,
            String key,
            ConfigurationSection effectSection) {
        String rawType = effectSection.getString("type", "");
        // Trimmed and upper-cased, so " speed " looks up SPEED; an empty type gives null and a
        // warning.
        String effectName = rawType.trim().toUpperCase(Locale.ROOT);
        PotionEffectType type = PotionEffectType.getByName(effectName);

        if (type == null) {
            this.plugin.getPluginLogger().logWarning("Totem '"
                    + localizedConfig.getId()
                    + "' uses the invalid potion effect '"
                    + effectName
                    + "'.");
            return;
        }

        int durationSeconds = effectSection.getInt("duration", 0);
        int amplifier = effectSection.getInt("amplifier", 0);

        // A missing or non-positive duration logs a warning and skips only this effect.
        if (durationSeconds <= 0) {
            this.plugin.getPluginLogger().logWarning("Effect '"
                    + key
                    + "' in totem '"
                    + localizedConfig.getId()
                    + "' has an invalid duration.");
            return;
        }

        // Converts seconds to ticks at 20 per second: 10 s becomes 200 ticks.
        int durationTicks = durationSeconds * 20;
        boolean ambient = effectSection.getBoolean("ambient", false);
        boolean particles = effectSection.getBoolean("particles", true);
        boolean icon = effectSection.getBoolean("icon", true);
        // A negative amplifier is clamped to 0, the lowest level.
        PotionEffect effect = new PotionEffect(
                type,
                durationTicks,
                Math.max(0, amplifier),
                ambient,
                particles,
                icon);

        // The true argument forces replacement of an existing effect of the same type.
        player.addPotionEffect(effect, true);
    }

    private void playSound(Player player, YamlConfiguration config) {
        boolean soundEnabled = config.getBoolean("activation.sound.enabled", false);

        if (!soundEnabled) {
            return;
        }

        String configuredSound = config.getString("activation.sound.type", "").trim();

        if (configuredSound.isBlank()) {
            return;
        }

        String resolvedSound = resolveSound(configuredSound);

        if (resolvedSound == null) {
            this.plugin.getPluginLogger().logWarning("The sound '"
                    + configuredSound
                    + "' could not be resolved.");
            return;
        }

        float volume = (float) config.getDouble("activation.sound.volume", 1.0D);
        float pitch = (float) config.getDouble("activation.sound.pitch", 1.0D);

        // The sound plays at the player's location in their world, so nearby players hear it as
        // well.
        player.getWorld().playSound(player.getLocation(), resolvedSound, volume, pitch);
    }

    private String resolveSound(String configuredSound) {
        // Both the input and the registry keys are brought to one form, so
        // "minecraft:entity.player.levelup" and "ENTITY_PLAYER_LEVELUP" compare equal.
        String normalizedInput = normalizeKey(configuredSound);
        String exactMatch;

        // The registry is looked up by field name, first SOUND_EVENT and then SOUNDS. A server
        // that lacks one field still resolves through the other.
        exactMatch = findRegistryKey("SOUND_EVENT", normalizedInput);

        if (exactMatch != null) {
            return exactMatch;
        }

        exactMatch = findRegistryKey("SOUNDS", normalizedInput);

        if (exactMatch != null) {
            return exactMatch;
        }

        // Fallback without a registry match: a lowercased key with a colon is used as it is, and a
        // dotted key gets "minecraft:" added. For example "entity.foo.bar" becomes
        // "minecraft:entity.foo.bar". Any other key returns null, which playSound logs as a
        // warning.
        String legacyKey = configuredSound.trim().toLowerCase(Locale.ROOT);

        if (legacyKey.contains(":")) {
            return legacyKey;
        }

        if (legacyKey.contains(".")) {
            return "minecraft:" + legacyKey;
        }

        return null;
    }

    private String findRegistryKey(String registryFieldName, String normalizedInput) {
        try {
            // A missing field is caught below, and the method returns null so the next option is
            // tried.
            Object registry = Registry.class.getField(registryFieldName).get(null);

            if (!(registry instanceof Iterable<?> iterable)) {
                return null;
            }

            for (Object entry : iterable) {
                if (!(entry instanceof Keyed keyed)) {
                    continue;
                }

                // Returns the full namespaced key, but only the normalized forms are compared.
                String key = keyed.getKey().toString();

                if (normalizeKey(key).equals(normalizedInput)) {
                    return key;
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }

        return null;
    }

    /**
     * Uppercases, drops any namespace before the first colon, and maps '.', '-' and '/' to '_'.
     */
    private String normalizeKey(String rawKey) {
        String normalized = rawKey
                .trim()
                .toUpperCase(Locale.ROOT);

        int namespaceSeparator = normalized.indexOf(':');

        if (namespaceSeparator >= 0) {
            normalized = normalized.substring(namespaceSeparator + 1);
        }

        return normalized
                .replace('.', '_')
                .replace('-', '_')
                .replace('/', '_');
    }

    private void spawnParticles(
            Player player,
            YamlConfiguration config,
            LocalizedConfig localizedConfig) {
        boolean particleEnabled = config.getBoolean("activation.particle.enabled", false);

        if (!particleEnabled) {
            return;
        }

        String particleName = config.getString("activation.particle.type", "").trim();
        // ParticleResolver normalizes the name the same way and tries the TOTEM and
        // TOTEM_OF_UNDYING aliases.
        Particle particle = ParticleResolver
                .findParticle(particleName)
                .orElse(null);

        if (particle == null) {
            this.plugin.getPluginLogger().logWarning("Totem '"
                    + localizedConfig.getId()
                    + "' uses the invalid particle '"
                    + particleName
                    + "'.");
            return;
        }

        // A configured amount below 1 is raised to 1.
        int amount = Math.max(1, config.getInt("activation.particle.amount", 1));
        double offsetX = config.getDouble("activation.particle.offset-x", 0.5D);
        double offsetY = config.getDouble("activation.particle.offset-y", 1.0D);
        double offsetZ = config.getDouble("activation.particle.offset-z", 0.5D);
        double speed = config.getDouble("activation.particle.speed", 0.1D);
        // One block above the player's feet, near the body's center.
        Location location = player.getLocation().add(0.0D, 1.0D, 0.0D);

        // A particle type that needs extra data throws here. Catching it lets the extra activation
        // effects and the item return still run afterwards.
        try {
            player.getWorld().spawnParticle(particle, location, amount, offsetX, offsetY, offsetZ, speed);
        } catch (IllegalArgumentException exception) {
            this.plugin.getPluginLogger().logWarning("Particle '"
                    + particleName
                    + "' in totem '"
                    + localizedConfig.getId()
                    + "' requires additional particle data.");
        }
    }

    private void consumeTotem(Player player, YamlConfiguration config, ItemStack activatedItem, EquipmentSlot slot) {
        // The consume flag defaults to true, and giveOrDropItem() reads the same flag.
        boolean consume = config.getBoolean("activation.consume", true);

        if (!consume) {
            return;
        }

        ItemStack replacement;

        // The last item is replaced by AIR. A stack of 3 becomes a copy with an amount of 2.
        if (activatedItem.getAmount() <= 1) {
            replacement = new ItemStack(Material.AIR);
        } else {
            replacement = activatedItem.clone();
            replacement.setAmount(activatedItem.getAmount() - 1);
        }

        // The replacement is written into the slot the caller names; what that slot holds now is
        // not checked again.
        if (slot == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(replacement);
            return;
        }

        if (slot == EquipmentSlot.HAND) {
            player.getInventory().setItemInMainHand(replacement);
            return;
        }

        throw new IllegalArgumentException("A fatal-damage totem must be held in the main hand or off hand.");
    }

    private void giveOrDropItem(Player player, YamlConfiguration config, ItemStack activationItem) {
        // The same flag as in consumeTotem(): only non-consumed totems get their single copy back.
        boolean consume = config.getBoolean("activation.consume", true);

        if (consume) {
            return;
        }

        // addItem returns the stacks that did not fit; each one is dropped at the player's feet.
        Collection<ItemStack> overflow = player.getInventory().addItem(activationItem).values();

        for (ItemStack overflowItem : overflow) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflowItem);
        }
    }

    /**
     * Record components give value equality, which lets a newly built key find the map entry.
     */
    private record CooldownKey(UUID playerId, String totemId) {

        /**
         * Returns the player identifier associated with this cooldown.
         *
         * @return the player's unique id
         */
        public UUID getPlayerId() {
            return this.playerId;
        }

        /**
         * Returns the totem identifier associated with this cooldown.
         *
         * @return the totem id
         */
        public String getTotemId() {
            return this.totemId;
        }
    }
}
