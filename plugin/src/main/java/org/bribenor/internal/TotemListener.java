/*
 * Connects player events to totem definitions. It recognises totems held in either hand through
 * the item factory and routes each one either through vanilla resurrection or through a
 * fatal-damage check. Both paths share the trigger resolution and the hand restriction, so a totem
 * handled by one path is ignored by the other. Cooldowns and activation effects live in
 * TotemActivation, whose per-player state is cleared when the player quits. Placing a totem item
 * as a block can be blocked per definition.
 */
package org.bribenor.internal;

import java.util.Optional;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bribenor.models.LocalizedConfig;
import org.bribenor.models.TotemActivationTrigger;

public final class TotemListener implements Listener {
    private final TotemItemFactory totemService;
    private final TotemActivation totemManager;

    public TotemListener(TotemItemFactory totemService, TotemActivation totemManager) {
        this.totemService = totemService;
        this.totemManager = totemManager;
    }

    /**
     * For a recognised totem in the resurrecting hand, the event is cancelled, so the player is
     * not resurrected by it, unless the hand is allowed, the trigger resolves to VANILLA and no
     * cooldown is running. Unrecognised items leave the event to vanilla handling.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        EquipmentSlot slot = event.getHand();
        // A null hand leaves the event to vanilla handling.
        if (slot == null) return;
        ItemStack item = heldItem(player, slot);
        Optional<LocalizedConfig> definition = totemService.findDefinition(item);
        if (definition.isEmpty()) return;
        LocalizedConfig totem = definition.get();
        if (!isSlotAllowed(totem, slot)) {
            event.setCancelled(true);
            return;
        }
        if (resolveTrigger(totem, item) != TotemActivationTrigger.VANILLA) {
            event.setCancelled(true);
            return;
        }

        if (totemManager.isOnCooldown(player, totem)) {
            event.setCancelled(true);
            totemManager.sendCooldownMessage(player, totem);
            return;
        }

        totemManager.activate(player, totem, item);
    }

    /**
     * Reacts only when the final damage is finite and at least the player's current health; 6.0
     * damage at 6.0 health qualifies, but 5.9 does not. The main hand is checked before the off
     * hand. During a cooldown the damage still goes through and the player only gets the cooldown
     * message; otherwise the damage is cancelled and the totem is activated with its stack and
     * slot.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFatalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Players who are already dead or at zero health are skipped.
        if (player.isDead() || player.getHealth() <= 0.0D) return;
        double damage = event.getFinalDamage();
        if (!Double.isFinite(damage) || damage < player.getHealth()) return;
        ActiveTotem active = findActiveTotem(player);
        if (active == null) return;
        if (totemManager.isOnCooldown(player, active.totem())) {
            totemManager.sendCooldownMessage(player, active.totem());
            return;
        }
        event.setCancelled(true);
        totemManager.activateOnFatalDamage(player, active.totem(), active.stack(), active.slot());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        Optional<LocalizedConfig> definition = totemService.findDefinition(item);
        if (definition.isEmpty()) return;
        // The default is false, so placement is allowed unless the definition sets
        // item.prevent-placement to true.
        if (definition.get().getConfig().getBoolean("item.prevent-placement", false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Releases the activation state kept for this player's UUID.
        totemManager.clearPlayer(event.getPlayer().getUniqueId());
    }

    private ActiveTotem findActiveTotem(Player player) {
        ActiveTotem main = findTotemInSlot(player.getInventory().getItemInMainHand(), EquipmentSlot.HAND);
        if (main != null) return main;
        return findTotemInSlot(player.getInventory().getItemInOffHand(), EquipmentSlot.OFF_HAND);
    }

    private ActiveTotem findTotemInSlot(ItemStack item, EquipmentSlot slot) {
        Optional<LocalizedConfig> definition = totemService.findDefinition(item);
        if (definition.isEmpty()) return null;
        LocalizedConfig totem = definition.get();
        if (!isSlotAllowed(totem, slot)) return null;
        TotemActivationTrigger trigger = resolveTrigger(totem, item);
        if (trigger != TotemActivationTrigger.FATAL_DAMAGE) return null;
        return new ActiveTotem(totem, item, slot);
    }

    /**
     * A missing setting reads as "AUTO". AUTO on an item the factory marks as a custom totem is
     * forced to VANILLA; any other value is resolved against the item's material.
     */
    private TotemActivationTrigger resolveTrigger(LocalizedConfig totem, ItemStack item) {
        TotemActivationTrigger configured = TotemActivationTrigger.read(
                totem.getConfig().getString("activation.trigger", "AUTO")
        );
        if (configured == TotemActivationTrigger.AUTO && totemService.isCustomTotem(item)) {
            return TotemActivationTrigger.VANILLA;
        }
        return configured.resolve(item.getType());
    }

    /**
     * Without activation.hands, every hand is allowed. With it, the slot must match an entry of
     * MAIN_HAND or OFF_HAND, ignoring case and surrounding spaces. An empty list allows no hand,
     * and slots other than the two hands are always refused.
     */
    private boolean isSlotAllowed(LocalizedConfig totem, EquipmentSlot slot) {
        YamlConfiguration config = totem.getConfig();
        if (!config.contains("activation.hands")) return true;
        String expected;
        if (slot == EquipmentSlot.OFF_HAND) {
            expected = "OFF_HAND";
        } else if (slot == EquipmentSlot.HAND) {
            expected = "MAIN_HAND";
        } else {
            return false;
        }
        for (String hand : config.getStringList("activation.hands")) {
            if (hand != null && hand.trim().equalsIgnoreCase(expected)) return true;
        }
        return false;
    }

    /**
     * Any slot other than OFF_HAND reads the main hand.
     */
    private ItemStack heldItem(Player player, EquipmentSlot slot) {
        return slot == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
    }

    /**
     * Bundles the definition, stack and slot found by the fatal-damage search.
     */
    private record ActiveTotem(LocalizedConfig totem, ItemStack stack, EquipmentSlot slot) {
    }
}
