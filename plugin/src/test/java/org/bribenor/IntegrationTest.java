/*
 * Starts a server in a temporary folder with the MythicMobs or Nexo data folder present and checks
 * that the totem plugin hooks into each. A MythicMobs drop line can give the totem ID either as
 * the argument after the drop type or in braces. A Nexo-backed totem takes its material and custom
 * model data from plugins/Nexo/items.yml. Each test writes its files before TestServer.start,
 * because the plugin reads them while starting.
 */
package org.bribenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationTest {
    @TempDir
    Path folder;

    @Test
    void mythicMobsDropsTotemsByTheIdInTheArgumentOrTheLine() throws Exception {
        // Creating this folder is the only MythicMobs setup the test does, yet the startup log
        // must report the integration as enabled.
        Files.createDirectories(folder.resolve("plugins/MythicMobs"));
        TestServer.totem(folder, "star", "{enabled: true, id: star, display-name: Star, item: {material: NETHER_STAR}, activation: {}}");
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.output().contains("MythicMobs integration enabled."), server.output());
            server.run("join Steve");
            assertTrue(server.run("mm drop Steve veratotem star 2").contains("Dropped 2 NETHER_STAR for Steve"));
            assertTrue(server.run("mm drop Steve veratotem{star} 3").contains("Registered MythicMobs drop for VeraTotems ID 'star'."));
            ItemStack held = Bukkit.getPlayerExact("Steve").getInventory().getItemInMainHand();
            // The first drop gives 2 and the second gives 3, and both stack in the main hand. So 2
            // + 3 = 5 shows that both syntaxes build the same item.
            assertEquals(5, held.getAmount());
            assertEquals("star", server.plugin().getItemFactory().getTotemId(held).orElseThrow());

            // With no ID, the output must hold both the plugin's own message and the unknown drop
            // type message.
            String missingId = server.run("mm drop Steve veratotem");
            assertTrue(missingId.contains("MythicMobs tried to load a VeraTotems drop without a totem ID.")
                    && missingId.contains("Unknown drop type 'veratotem'"), missingId);
            // An ID that is given but not configured fails at drop time, and the error names the
            // totem.
            assertTrue(server.run("mm drop Steve veratotem nope").contains("Drop 'veratotem nope' failed: Custom totem 'nope' does not exist."));
        }
    }

    @Test
    void aNexoTotemTakesItsItemFromNexo() throws Exception {
        // The custom model data 1001 written here is read back from the given item below.
        TestServer.write(folder, "plugins/Nexo/items.yml", "ruby: {material: EMERALD, custom-model-data: 1001}\n");
        TestServer.totem(folder, "ruby", "{enabled: true, id: ruby, display-name: Ruby, item: {nexo-id: ruby}, activation: {}}");
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.output().contains("Nexo integration enabled."), server.output());
            server.run("join Steve", "veratotems give Steve ruby");
            ItemStack item = Bukkit.getPlayerExact("Steve").getInventory().getItemInMainHand();
            assertEquals(Material.EMERALD, item.getType());
            assertEquals(1001, item.getItemMeta().getCustomModelData());
            assertEquals("ruby", server.plugin().getItemFactory().getTotemId(item).orElseThrow());
        }
    }
}
