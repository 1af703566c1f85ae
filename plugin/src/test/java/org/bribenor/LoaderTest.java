/*
 * Checks how totem files under plugins/VeraTotems/totems are loaded and validated. With
 * strict-loading off, a broken, duplicated or invalid file is logged and skipped while the rest
 * load; the log line gives the file's path, the property and the value received. With the default
 * config, one broken file stops the plugin from enabling. The Free edition loads at most ten
 * totems, counting the bundled example, and reports how many it skipped.
 */
package org.bribenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {
    /**
     * Written as config.yml before start; without it, the first broken file stops the start, as
     * the strict test shows.
     */
    private static final String WARN_ONLY = "settings: {strict-loading: false}\n";

    @TempDir
    Path folder;

    /**
     * Builds one flow-style YAML totem whose display name is the id in red markup. The item and
     * activation text is pasted inside their braces, so callers pass bare key: value pairs; for
     * example, totem("x", "material: STONE", "") gives an empty activation section.
     */
    private static String totem(String id, String item, String activation) {
        return "{enabled: true, id: " + id + ", display-name: '<red>" + id + "', item: {" + item + "}, activation: {" + activation + "}}";
    }

    @Test
    void warnOnlyLoadingSkipsDisabledDuplicatedAndBrokenFiles() throws Exception {
        TestServer.write(folder, "plugins/VeraTotems/config.yml", WARN_ONLY);
        // Both files use the id twin; the test expects a_first, the DIAMOND one, to keep it and
        // b_second to be reported as the duplicate.
        TestServer.totem(folder, "a_first", totem("twin", "material: DIAMOND", ""));
        TestServer.totem(folder, "b_second", totem("twin", "material: EMERALD", ""));
        // A disabled file is skipped before its invalid id is checked, so its name never appears
        // in the log.
        TestServer.totem(folder, "c_off", "enabled: false\nid: 'Not Valid'\n");
        TestServer.totem(folder, "d_maybe", "enabled: maybe\n");
        TestServer.totem(folder, "e_broken", "id: [unclosed\n");
        try (TestServer server = TestServer.start(folder)) {
            String output = server.output();
            assertTrue(output.contains("Could not load 'totems/b_second.yml': property 'id': is already being used by another totem (received: twin)."), output);
            assertTrue(output.contains("Could not load 'totems/d_maybe.yml': property 'enabled': must be true or false (received: maybe)."), output);
            assertTrue(output.contains("Could not load 'totems/e_broken.yml': the file contains invalid YAML syntax."), output);
            assertFalse(output.contains("c_off"), output);
            // The 2 are the bundled example plus twin; the other four files add nothing.
            assertTrue(output.contains("│ Totems           │ 2 / 10"), output);
            assertEquals("DIAMOND", server.plugin().getTotemRegistry().find("twin").orElseThrow().getConfig().getString("item.material"));
        }
    }

    @Test
    void strictLoadingStopsTheStartAtABrokenFile() throws Exception {
        TestServer.totem(folder, "broken", "id: [unclosed\n");
        try (TestServer server = TestServer.start(folder)) {
            // The plugin ends up disabled, so TestServer.start stops waiting straight away instead
            // of waiting for initialization.
            assertFalse(server.plugin().isEnabled());
            assertTrue(server.output().contains("VeraTotems could not be enabled."), server.output());
        }
    }

    @Test
    void theFreeEditionLoadsTenTotemsAndCountsTheRest() throws Exception {
        // The files t10 to t20 are eleven totems; with the bundled example that makes 12. The Free
        // limit keeps 10 and skips 2, and the test expects example to be kept and t20 to be
        // skipped.
        for (int index = 10; index < 21; index++) {
            TestServer.totem(folder, "t" + index, totem("t" + index, "material: PAPER", ""));
        }
        try (TestServer server = TestServer.start(folder)) {
            String output = server.output();
            assertTrue(output.contains("│ Totems           │ 10 / 10"), output);
            assertTrue(output.contains("Skipped 2 totems because the Free limit was reached."), output);
            assertTrue(server.plugin().getTotemRegistry().find("example").isPresent());
            assertTrue(server.plugin().getTotemRegistry().find("t20").isEmpty());
            // A reload applies the same limit and reports the same counts.
            assertTrue(server.run("veratotems reload").contains("10 totems loaded, 2 skipped."));
        }
    }

    @Test
    void theValidatorRefusesEachBrokenRule() throws Exception {
        // Each row pairs one file's YAML with a fragment of the error expected for it. Every file
        // breaks exactly one rule, so none of them should load.
        String[][] cases = {
            {totem("Bad Id", "material: STONE", ""), "property 'id': must contain only lowercase letters, numbers, hyphens or underscores (received: bad id)"},
            {"{enabled: true, id: nameless, item: {material: STONE}, activation: {}}", "property 'display-name': must be text"},
            {totem("both", "material: STONE, nexo-id: ruby", ""), "cannot define both item.material and item.nexo-id"},
            {totem("neither", "glow: true", ""), "must define either item.material or item.nexo-id"},
            {totem("serialized", "nexo-id: ruby, serialized-data: abc", ""), "cannot be used together with item.nexo-id"},
            {totem("nexo", "nexo-id: ruby", ""), "property 'item.nexo-id': Nexo item 'ruby' cannot be loaded because Nexo is not installed. (received: ruby)"},
            {totem("unknown", "material: UNOBTAINIUM", ""), "is not a valid Minecraft material"},
            {totem("water", "material: WATER", ""), "must be an obtainable item material"},
            {totem("garbage", "material: STONE, serialized-data: '!!'", ""), "contains invalid item.serialized-data"},
            {totem("lore", "material: STONE, lore: text", ""), "property 'item.lore': must be a YAML list"},
            {"{enabled: true, id: noact, display-name: x, item: {material: STONE}}", "property 'activation': must be a YAML section"},
            {totem("vanilla", "material: STONE", "trigger: VANILLA"), "VANILLA can only be used with TOTEM_OF_UNDYING"},
            {totem("trigger", "material: STONE", "trigger: SOMETIMES"), "must be AUTO, VANILLA or FATAL_DAMAGE"},
            {totem("nohand", "material: STONE", "hands: []"), "must contain at least one hand"},
            {totem("head", "material: STONE", "hands: [HEAD]"), "property 'activation.hands[0]': must be MAIN_HAND or OFF_HAND"},
            {totem("twohands", "material: STONE", "hands: [OFF_HAND, off_hand]"), "cannot contain duplicated hands"},
            {totem("cooldown", "material: STONE", "cooldown: 1.5"), "property 'activation.cooldown': must be an integer"},
            {totem("longcooldown", "material: STONE", "cooldown: 604801"), "must be between 0 and 604800"},
            {totem("health", "material: STONE", "health: {enabled: true}"), "property 'activation.health.amount': is required"},
            {totem("food", "material: STONE", "food: {enabled: true, amount: 21}"), "must be between 1 and 20"},
            {totem("effect", "material: STONE", "effects: {a: {type: FLYING, duration: 5, amplifier: 0}}"), "is not a valid potion effect"},
            {totem("sound", "material: STONE", "sound: {enabled: true, type: entity.cow.sings}"), "is not a valid Minecraft sound"},
            {totem("pitch", "material: STONE", "sound: {enabled: true, type: ITEM_TOTEM_USE, pitch: 3}"), "must be between 0.0 and 2.0"},
            {totem("particle", "material: STONE", "particle: {enabled: true, type: RAINBOW, amount: 1}"), "is not a valid Minecraft particle"},
            {totem("blank", "material: STONE", "commands: ['  ']"), "property 'activation.commands[0]': cannot be empty"},
            {totem("executor", "material: STONE", "commands: ['PLAYER: /']"), "must contain a command after its executor"},
        };
        // Strict loading would stop at the first bad file, so it is turned off to collect one
        // error per file.
        TestServer.write(folder, "plugins/VeraTotems/config.yml", WARN_ONLY);
        for (int index = 0; index < cases.length; index++) {
            TestServer.totem(folder, "case" + index, cases[index][0]);
        }
        try (TestServer server = TestServer.start(folder)) {
            String output = server.output();
            for (int index = 0; index < cases.length; index++) {
                String file = "Could not load 'totems/case" + index + ".yml': ";
                // Takes the first log line for this file; if there is none, it uses the whole
                // output, so the failure message shows everything.
                String line = output.lines().filter(text -> text.contains(file)).findFirst().orElse(output);
                assertTrue(line.contains(cases[index][1]), cases[index][1] + " in " + line);
            }
            // Only the bundled example is left, which proves every case file was refused.
            assertEquals(1, server.plugin().getTotemRegistry().size());
        }
    }
}
