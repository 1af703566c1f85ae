// Stand-in for Paper's API (org.bukkit.inventory.meta.ItemMeta), used because the real API is not served here.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Editable item properties. ItemStack hands out copies; changes only apply after setItemMeta.
 * Names and lore compare by their MiniMessage form, so equal-looking text is equal.
 */
public class ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer container = new PersistentDataContainer();

    /**
     * Public here, unlike Bukkit, where ItemMeta is an interface with no constructor and a meta
     * comes from ItemStack.getItemMeta or the ItemFactory.
     */
    public ItemMeta() {
    }

    public Component displayName() {
        return displayName;
    }

    // Null removes the name.
    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    // A mutable copy, or null when the item has no lore.
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    // Null or an empty list removes the lore.
    public void lore(List<Component> lines) {
        if (lines == null || lines.isEmpty()) {
            this.lore = null;
            return;
        }
        for (Component line : lines) {
            if (line == null) {
                throw new IllegalArgumentException("Lore lines must not be null");
            }
        }
        this.lore = new ArrayList<>(lines);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("No custom model data; check hasCustomModelData() first");
        }
        return customModelData;
    }

    // Null removes the value.
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) {
            flags.remove(flag);
        }
    }

    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    // Without ignoreLevelRestriction the level must lie within 1..max; true when the meta changed.
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (enchantment == null) {
            throw new IllegalArgumentException("Enchantment must not be null");
        }
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    // The live container of this meta.
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.customModelData = customModelData;
        copy.unbreakable = unbreakable;
        copy.flags.addAll(flags);
        copy.enchants.putAll(enchants);
        copy.container = container.copy();
        return copy;
    }

    private static String text(Component component) {
        return component == null ? null : MiniMessage.miniMessage().serialize(component);
    }

    private static List<String> text(List<Component> lines) {
        if (lines == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (Component line : lines) {
            result.add(text(line));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ItemMeta that) || other.getClass() != getClass()) {
            return false;
        }
        return unbreakable == that.unbreakable
                && Objects.equals(customModelData, that.customModelData)
                && flags.equals(that.flags)
                && enchants.equals(that.enchants)
                && container.equals(that.container)
                && Objects.equals(text(displayName), text(that.displayName))
                && Objects.equals(text(lore), text(that.lore));
    }

    @Override
    public int hashCode() {
        return Objects.hash(text(displayName), text(lore), customModelData, unbreakable, flags, enchants, container);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + text(displayName) + ", lore=" + text(lore) + ", customModelData=" + customModelData
                + ", unbreakable=" + unbreakable + ", flags=" + flags + ", enchants=" + enchants
                + ", data=" + container + "}";
    }
}
