// Stand-in for Paper's API (org.bukkit.Sound), used because the real API is not served here.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** Some vanilla sound events; constant names are the keys upper-cased with dots as underscores. */
public final class Sound implements Keyed {
    private static final List<Sound> VALUES = new ArrayList<>();

    /**
     * This stub declares only these sound events, so values() and Registry.SOUNDS know only them,
     * and a key for any other vanilla sound finds nothing; Paper's Sound covers every vanilla
     * sound event.
     */
    public static final Sound ITEM_TOTEM_USE = new Sound("item.totem.use");
    public static final Sound ENTITY_PLAYER_LEVELUP = new Sound("entity.player.levelup");
    public static final Sound ENTITY_PLAYER_HURT = new Sound("entity.player.hurt");
    public static final Sound ENTITY_PLAYER_DEATH = new Sound("entity.player.death");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Sound("entity.experience_orb.pickup");
    public static final Sound ENTITY_ITEM_PICKUP = new Sound("entity.item.pickup");
    public static final Sound ENTITY_ITEM_BREAK = new Sound("entity.item.break");
    public static final Sound BLOCK_BEACON_ACTIVATE = new Sound("block.beacon.activate");
    public static final Sound BLOCK_BEACON_DEACTIVATE = new Sound("block.beacon.deactivate");
    public static final Sound BLOCK_BEACON_POWER_SELECT = new Sound("block.beacon.power_select");
    public static final Sound BLOCK_CONDUIT_ACTIVATE = new Sound("block.conduit.activate");
    public static final Sound BLOCK_RESPAWN_ANCHOR_CHARGE = new Sound("block.respawn_anchor.charge");
    public static final Sound BLOCK_END_PORTAL_SPAWN = new Sound("block.end_portal.spawn");
    public static final Sound BLOCK_BELL_USE = new Sound("block.bell.use");
    public static final Sound ENTITY_BLAZE_SHOOT = new Sound("entity.blaze.shoot");
    public static final Sound ENTITY_GENERIC_EXPLODE = new Sound("entity.generic.explode");
    public static final Sound BLOCK_NOTE_BLOCK_PLING = new Sound("block.note_block.pling");
    public static final Sound BLOCK_NOTE_BLOCK_BELL = new Sound("block.note_block.bell");
    public static final Sound BLOCK_NOTE_BLOCK_CHIME = new Sound("block.note_block.chime");
    public static final Sound BLOCK_NOTE_BLOCK_HARP = new Sound("block.note_block.harp");
    public static final Sound UI_BUTTON_CLICK = new Sound("ui.button.click");
    public static final Sound UI_TOAST_CHALLENGE_COMPLETE = new Sound("ui.toast.challenge_complete");
    public static final Sound ENTITY_WITHER_SPAWN = new Sound("entity.wither.spawn");
    public static final Sound ENTITY_WITHER_DEATH = new Sound("entity.wither.death");
    public static final Sound ENTITY_ENDER_DRAGON_GROWL = new Sound("entity.ender_dragon.growl");
    public static final Sound ENTITY_ENDER_DRAGON_DEATH = new Sound("entity.ender_dragon.death");
    public static final Sound ENTITY_ENDERMAN_TELEPORT = new Sound("entity.enderman.teleport");
    public static final Sound BLOCK_ANVIL_LAND = new Sound("block.anvil.land");
    public static final Sound BLOCK_ANVIL_USE = new Sound("block.anvil.use");
    public static final Sound ENTITY_LIGHTNING_BOLT_THUNDER = new Sound("entity.lightning_bolt.thunder");
    public static final Sound ENTITY_FIREWORK_ROCKET_LAUNCH = new Sound("entity.firework_rocket.launch");
    public static final Sound ENTITY_FIREWORK_ROCKET_BLAST = new Sound("entity.firework_rocket.blast");
    public static final Sound ENTITY_FIREWORK_ROCKET_TWINKLE = new Sound("entity.firework_rocket.twinkle");
    public static final Sound BLOCK_AMETHYST_BLOCK_CHIME = new Sound("block.amethyst_block.chime");
    public static final Sound ENTITY_ALLAY_AMBIENT_WITH_ITEM = new Sound("entity.allay.ambient_with_item");
    public static final Sound BLOCK_ENCHANTMENT_TABLE_USE = new Sound("block.enchantment_table.use");
    public static final Sound ENTITY_EVOKER_CAST_SPELL = new Sound("entity.evoker.cast_spell");
    public static final Sound ENTITY_ILLUSIONER_CAST_SPELL = new Sound("entity.illusioner.cast_spell");
    public static final Sound ENTITY_ZOMBIE_VILLAGER_CURE = new Sound("entity.zombie_villager.cure");
    public static final Sound ENTITY_WARDEN_SONIC_BOOM = new Sound("entity.warden.sonic_boom");
    public static final Sound ITEM_TRIDENT_THUNDER = new Sound("item.trident.thunder");
    public static final Sound ITEM_ARMOR_EQUIP_DIAMOND = new Sound("item.armor.equip_diamond");
    public static final Sound AMBIENT_CAVE = new Sound("ambient.cave");

    private final NamespacedKey key;

    private Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
        VALUES.add(this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public static Sound[] values() {
        return VALUES.toArray(new Sound[0]);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
