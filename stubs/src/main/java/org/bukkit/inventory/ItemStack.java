// Stand-in for Paper's API (org.bukkit.inventory.ItemStack), used because the real API is not served here.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DeathProtection;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A stack of one material with optional meta and data components. */
public class ItemStack {
    private static final int MAGIC = 0x50534953; // "PSIS": paper stand-in stack
    private static final int VERSION = 1;
    // Order matters: the index is the type tag in the byte form.
    private static final List<PersistentDataType<?, ?>> DATA_TYPES = List.of(
            PersistentDataType.STRING, PersistentDataType.INTEGER);

    private Material type;
    private int amount;
    private ItemMeta meta; // null when the item has no meta worth keeping
    private final Map<DataComponentType, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        setType(type);
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material must not be null");
        }
        this.type = type;
        if (type.isAir()) {
            meta = null;
            data.clear();
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    // A copy: changes apply only through setItemMeta. Null for air.
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    // Stores a copy; null clears the meta. False for air, which cannot hold meta.
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        meta = itemMeta.equals(new ItemMeta()) ? null : itemMeta.clone();
        return true;
    }

    public <T> void setData(DataComponentType.Valued<T> componentType, T value) {
        if (componentType == null || value == null) {
            throw new IllegalArgumentException("Component type and value must not be null");
        }
        data.put(componentType, value);
    }

    public boolean hasData(DataComponentType componentType) {
        return data.containsKey(componentType);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        copy.data.putAll(data);
        return copy;
    }

    // Same material, meta and data components; the amount is ignored.
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        return other == this
                || (type == other.type && Objects.equals(meta, other.meta) && data.equals(other.data));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta, data);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta)
                + (data.isEmpty() ? "" : ", components=" + data) + "}";
    }

    // ---- byte form: magic, version, material, amount, meta, data components ----

    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize an empty item");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This layout is the stub's own, not Paper's NBT form, so bytes from a real server
            // cannot be read here nor these there.
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            writeString(out, type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                writeMeta(out, meta);
            }
            out.writeInt(data.size());
            for (Map.Entry<DataComponentType, Object> entry : data.entrySet()) {
                // Only death protection without death effects is supported.
                if (!(entry.getValue() instanceof DeathProtection protection) || !protection.deathEffects().isEmpty()) {
                    // Paper serializes any component, so this refusal has no counterpart there.
                    throw new IllegalStateException("Cannot serialize component " + entry.getKey().getKey());
                }
                writeString(out, entry.getKey().getKey().toString());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // Throws IllegalArgumentException for anything that is not a complete item in this format.
    public static ItemStack deserializeBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("No item data");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not a serialized item");
            }
            int version = in.readUnsignedByte();
            if (version != VERSION) {
                throw new IllegalArgumentException("Unsupported item data version " + version);
            }
            String materialName = readString(in);
            Material material = Material.matchMaterial(materialName);
            if (material == null || material.isAir()) {
                throw new IllegalArgumentException("Invalid material " + materialName);
            }
            ItemStack item = new ItemStack(material, in.readInt());
            if (in.readBoolean()) {
                item.setItemMeta(readMeta(in));
            }
            int components = readCount(in);
            for (int i = 0; i < components; i++) {
                String key = readString(in);
                if (!key.equals(DataComponentTypes.DEATH_PROTECTION.getKey().toString())) {
                    throw new IllegalArgumentException("Unknown data component " + key);
                }
                item.setData(DataComponentTypes.DEATH_PROTECTION, DeathProtection.deathProtection(List.of()));
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after item data");
            }
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Truncated or corrupt item data", exception);
        }
    }

    /**
     * Only these meta fields survive the byte form; Paper keeps every component of the item.
     */
    private static void writeMeta(DataOutputStream out, ItemMeta meta) throws IOException {
        MiniMessage mini = MiniMessage.miniMessage();
        out.writeBoolean(meta.hasDisplayName());
        if (meta.hasDisplayName()) {
            writeString(out, mini.serialize(meta.displayName()));
        }
        List<Component> lore = meta.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeString(out, mini.serialize(line));
            }
        }
        out.writeBoolean(meta.hasCustomModelData());
        if (meta.hasCustomModelData()) {
            out.writeInt(meta.getCustomModelData());
        }
        out.writeBoolean(meta.isUnbreakable());
        out.writeInt(meta.getItemFlags().size());
        for (ItemFlag flag : meta.getItemFlags()) {
            writeString(out, flag.name());
        }
        out.writeInt(meta.getEnchants().size());
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            writeString(out, entry.getKey().getKey().toString());
            out.writeInt(entry.getValue());
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        out.writeInt(container.getKeys().size());
        for (NamespacedKey key : container.getKeys()) {
            writeString(out, key.toString());
            writeValue(out, container, key);
        }
    }

    private static ItemMeta readMeta(DataInputStream in) throws IOException {
        MiniMessage mini = MiniMessage.miniMessage();
        ItemMeta meta = new ItemMeta();
        if (in.readBoolean()) {
            meta.displayName(mini.deserialize(readString(in)));
        }
        int loreLines = in.readInt();
        if (loreLines != -1) {
            checkCount(in, loreLines);
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < loreLines; i++) {
                lore.add(mini.deserialize(readString(in)));
            }
            meta.lore(lore);
        }
        if (in.readBoolean()) {
            meta.setCustomModelData(in.readInt());
        }
        meta.setUnbreakable(in.readBoolean());
        int flags = readCount(in);
        for (int i = 0; i < flags; i++) {
            meta.addItemFlags(ItemFlag.valueOf(readString(in)));
        }
        int enchants = readCount(in);
        for (int i = 0; i < enchants; i++) {
            String key = readString(in);
            NamespacedKey parsed = NamespacedKey.fromString(key);
            Enchantment enchantment = parsed == null ? null : Registry.ENCHANTMENT.get(parsed);
            if (enchantment == null) {
                throw new IllegalArgumentException("Unknown enchantment " + key);
            }
            meta.addEnchant(enchantment, in.readInt(), true);
        }
        int entries = readCount(in);
        for (int i = 0; i < entries; i++) {
            String key = readString(in);
            NamespacedKey parsed = NamespacedKey.fromString(key);
            if (parsed == null) {
                throw new IllegalArgumentException("Invalid data key " + key);
            }
            readValue(in, meta.getPersistentDataContainer(), parsed);
        }
        return meta;
    }

    // Writes the type tag and the value of one container entry.
    private static void writeValue(DataOutputStream out, PersistentDataContainer container, NamespacedKey key)
            throws IOException {
        // Only string and integer values can be written; any other type throws, where Paper stores
        // every persistent data type.
        for (int tag = 0; tag < DATA_TYPES.size(); tag++) {
            Object value = container.get(key, DATA_TYPES.get(tag));
            if (value == null) {
                continue;
            }
            out.writeByte(tag);
            switch (tag) {
                case 0 -> writeString(out, (String) value);
                default -> out.writeInt((Integer) value);
            }
            return;
        }
        throw new IllegalStateException("Cannot serialize the data type stored under " + key);
    }

    private static void readValue(DataInputStream in, PersistentDataContainer container, NamespacedKey key)
            throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 0 -> container.set(key, PersistentDataType.STRING, readString(in));
            case 1 -> container.set(key, PersistentDataType.INTEGER, in.readInt());
            default -> throw new IllegalArgumentException("Unknown data type tag " + tag);
        }
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = readCount(in);
        byte[] utf8 = new byte[length];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }

    // A length or count; it can never exceed the bytes that are left.
    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        checkCount(in, count);
        return count;
    }

    private static void checkCount(DataInputStream in, int count) throws IOException {
        if (count < 0 || count > in.available()) {
            throw new IllegalArgumentException("Corrupt item data: bad length " + count);
        }
    }
}
