// Stand-in for Nexo's API (NexoItems), used because the real one is not served here: the items come
// from plugins/Nexo/items.yml, each id with its material and, when given, custom model data.
package com.nexomc.nexo.api;

import java.io.File;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class NexoItems {
    private NexoItems() {
    }

    public static ItemBuilder itemFromId(String id) {
        File file = new File(Bukkit.getPluginManager().getPlugin("Nexo").getDataFolder(), "items.yml");
        YamlConfiguration items = YamlConfiguration.loadConfiguration(file);
        Material material = Material.matchMaterial(items.getString(id + ".material", ""));
        if (material == null) {
            return null;
        }
        ItemStack item = new ItemStack(material);
        if (items.contains(id + ".custom-model-data")) {
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(items.getInt(id + ".custom-model-data", 0));
            item.setItemMeta(meta);
        }
        return new ItemBuilder(item);
    }
}
