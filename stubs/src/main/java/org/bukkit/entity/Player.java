// Stand-in for Paper's API (org.bukkit.entity.Player), used because the real API is not served here.
// A plain player of the stand-in server: health, food, fire, potion effects and an inventory.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final Server server;
    private final Predicate<String> permissionDefaults;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean op;
    private boolean online = true;
    private double health = 20.0D;
    private int foodLevel = 20;
    private int fireTicks;

    /** permissionDefaults answers, for a player who is not op, whether a permission is granted by default. */
    public Player(String name, Location location, Server server, Predicate<String> permissionDefaults) {
        super(location);
        this.name = name;
        this.server = server;
        this.permissionDefaults = permissionDefaults;
    }

    /** Offline-mode identity: the same name always has the same UUID. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        getWorld().print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Op grants every permission here, whereas in Paper a permission whose default is false
        // stays unset for ops.
        return op || permissionDefaults.test(permission);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean performCommand(String commandLine) {
        return server.dispatchCommand(this, commandLine);
    }

    /**
     * Does nothing here; Paper reveals an entity hidden from this player.
     */
    public void showEntity(Plugin plugin, Entity entity) {
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0D, 1.62D, 0.0D);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isDead() {
        return health <= 0.0D;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0.0D || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
    }

    /**
     * Fixed at 20 here; Paper reads the max health attribute.
     */
    public double getMaxHealth() {
        return 20.0D;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }
}
