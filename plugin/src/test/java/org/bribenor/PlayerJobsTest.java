/*
 * Drives players through console lines to check what totems do in play. It covers giving totems,
 * importing a held item as a new totem file, saving a player from fatal damage, the vanilla totem
 * path, blocked placement, cleanup on quit and tab completion. start writes the five totems in
 * TOTEMS before the server starts, splitting each line at its first space into a file name and
 * YAML. Most checks match exact strings in the printed output, such as the status lines.
 */
package org.bribenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {
    @TempDir
    Path folder;

    /** One totem per line: file name, then its YAML in flow style. */
    private static final String TOTEMS = """
            star {id: star, display-name: Star, item: {material: NETHER_STAR}, activation: {trigger: FATAL_DAMAGE, cooldown: 30, \
            extinguish: true, health: {enabled: true, amount: 6}, food: {enabled: true, amount: 4}, \
            effects: {speed: {type: SPEED, duration: 5, amplifier: 0}}, sound: {enabled: true, type: ITEM_TOTEM_USE}, \
            particle: {enabled: true, type: TOTEM_OF_UNDYING, amount: 5}, commands: ['say {player} was saved']}}
            keep {id: keep, display-name: Keep, item: {material: NETHER_STAR}, activation: {trigger: FATAL_DAMAGE, consume: false, cooldown: 1}}
            auto {id: auto, display-name: Auto, item: {material: NETHER_STAR}, activation: {consume: false, health: {enabled: true, amount: 4}}}
            offhand {id: offhand, display-name: Offhand, item: {material: TOTEM_OF_UNDYING}, activation: {hands: [OFF_HAND]}}
            beacon {id: beacon, display-name: Beacon, item: {material: BEACON, prevent-placement: true}, activation: {}}
            """;

    private TestServer start() throws Exception {
        for (String line : TOTEMS.lines().toList()) {
            TestServer.totem(folder, line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
        }
        return TestServer.start(folder);
    }

    /**
     * Counts occurrences of part taken as literal text. The limit -1 keeps trailing empty pieces,
     * so n occurrences give n + 1 pieces; for example, "axa" split on "a" gives three pieces,
     * which means two occurrences.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void giveFillsSlotsDropsTheRestAndRejectsBadArguments() throws Exception {
        try (TestServer server = start()) {
            // The 64 stars fill slot 0. The 40 example totems then take the remaining 35 slots one
            // each, up to slot 35, and the 5 left over are dropped.
            server.run("join Steve", "veratotems give Steve star 64");
            String give = server.run("veratotems give Steve example 40", "status Steve");
            assertEquals(5, count(give, "[world] dropped TOTEM_OF_UNDYING x1"), give);
            assertTrue(give.contains("The inventory was full; 5 totems were dropped.")
                    && give.contains("slot 0: NETHER_STAR x64 \"Star\"")
                    && give.contains("slot 35: TOTEM_OF_UNDYING x1 \"Example Totem\""), give);
            assertTrue(server.run("veratotems give Bob star").contains("That player is not online."));
            assertTrue(server.run("veratotems give Steve nope").contains("That custom totem does not exist."));
            // 0 and 65 fall outside 1 to 64 and abc is not a number, yet all three get the same
            // message.
            for (String amount : List.of("0", "65", "abc")) {
                assertTrue(server.run("veratotems give Steve star " + amount).contains("The amount must be a number from 1 to 64."));
            }
        }
    }

    @Test
    void importWritesTheHeldItemAndRefusesBadRequests() throws Exception {
        // c1 and c2, plus the five in TOTEMS and the bundled example, make 8 totems. Importing
        // shiny and gem then reaches the Free limit of 10.
        TestServer.totem(folder, "c1", "{id: c1, display-name: C, item: {material: STONE}, activation: {}}");
        TestServer.totem(folder, "c2", "{id: c2, display-name: C, item: {material: STONE}, activation: {}}");
        try (TestServer server = start()) {
            // The console is not a player, so import is refused before any other check.
            assertTrue(server.run("veratotems import shiny").contains("Only players can use this command."));
            server.run("join Steve", "op Steve", "give Steve diamond");
            String imported = server.run("as Steve veratotems import shiny");
            assertTrue(imported.contains("Imported totem shiny to totems/shiny.yml."), imported);
            Path file = folder.resolve("plugins/VeraTotems/totems/shiny.yml");
            assertTrue(Files.readString(file).contains("serialized-data:"));
            server.run("veratotems give Steve shiny");
            // The diamond Steve held sits in slot 0, so the shiny totem lands in slot 1 and is
            // rebuilt as a diamond from its serialized-data.
            assertTrue(server.run("status Steve").contains("slot 1: DIAMOND x1 \"Diamond\""));

            assertTrue(server.run("as Steve veratotems import shiny").contains("A custom totem with ID 'shiny' already exists."));
            assertTrue(server.run("as Steve veratotems import Bad!").contains("may contain only lowercase letters"));
            // The test expects swap to leave the main hand empty for the next import; the second
            // swap brings the diamond back.
            server.run("swap Steve");
            assertTrue(server.run("as Steve veratotems import empty").contains("You must hold an item in your main hand."));
            server.run("swap Steve", "as Steve veratotems import gem"); // 10 totems now
            String limit = server.run("as Steve veratotems import more");
            assertTrue(limit.contains("The custom totem limit for this edition has been reached."), limit);
            // The refused import must not leave a file behind.
            assertFalse(Files.exists(file.resolveSibling("more.yml")));
        }
    }

    @Test
    void fatalDamageTotemSavesThenAppliesItsEffectsAndCoolsDown() throws Exception {
        try (TestServer server = start()) {
            // Food 5 and fire 100 are set so that the star's food gain and extinguish show in the
            // status.
            server.run("join Steve", "veratotems give Steve star 2", "set Steve food 5", "set Steve fire 100");
            // 25 damage is more than the 20 health, so the hit is fatal unless the star cancels
            // it.
            String hit = server.run("damage Steve 25", "status Steve");
            // Right after the hit, health sits at 1 and one of the two stars has been used up; the
            // star's health, food and fire changes show only in the next status.
            assertTrue(hit.contains("Steve took no damage (cancelled)") && hit.contains("[world] ItemDisplay appeared")
                    && hit.contains("health 1.0/20.0, food 5, fire 100") && hit.contains("main hand: NETHER_STAR x1"), hit);
            assertTrue(hit.contains("[world] sound minecraft:item.totem.use") && hit.contains("[world] particle TOTEM_OF_UNDYING x5")
                    && hit.contains("[Server] Steve was saved"), hit);
            // Health is now 1 + 6 = 7 and food is 5 + 4 = 9, from the star's amounts, and the fire
            // is out. SPEED with amplifier 0 shows as level 1 for 5 seconds, which is 100 ticks.
            assertTrue(server.run("status Steve").contains("health 7.0/20.0, food 9, fire 0\n  effects: SPEED 1 (100 ticks)"));
            // The item display that appears on activation must be gone within 25 ticks.
            assertTrue(server.ticks(25).contains("[world] ItemDisplay removed"));
            String again = server.run("damage Steve 25");
            // The star's 30 second cooldown is still running, so the second hit kills.
            assertTrue(again.contains("This totem is on cooldown for") && again.contains("Steve died"), again);

            server.run("join Alex", "veratotems give Alex keep");
            assertTrue(server.run("damage Alex 25", "status Alex").contains("main hand: NETHER_STAR x1 \"Keep\""));
            // keep has a 1 second cooldown and is not consumed. After 1.1 seconds of real time the
            // same item saves Alex again, with no cooldown message.
            Thread.sleep(1100);
            String expired = server.run("damage Alex 25");
            assertTrue(expired.contains("Alex took no damage (cancelled)") && !expired.contains("cooldown"), expired);
        }
    }

    @Test
    void vanillaResurrectionRunsCustomTotemsAndHonoursHandsAndSettings() throws Exception {
        try (TestServer server = start()) {
            server.run("join Steve", "veratotems give Steve example");
            assertTrue(server.run("damage Steve 25").contains("Steve was saved by a totem in the HAND"));
            // With remove-vanilla-totem-effects left at its default, only the example's own
            // REGENERATION II for 10 seconds, which is 200 ticks, is present.
            assertTrue(server.run("status Steve").contains("health 11.0/20.0, food 20, fire 0\n  effects: REGENERATION 2 (200 ticks)\n"));

            server.run("join Alex", "veratotems give Alex auto");
            assertTrue(server.run("damage Alex 25").contains("Alex was saved by a totem in the HAND"));
            String alex = server.run("status Alex");
            // auto sets no trigger and still saves Alex. Health ends at 1 + 4 = 5, and the item
            // stays because consume is false.
            assertTrue(alex.contains("health 5.0/20.0") && alex.contains("main hand: NETHER_STAR x1 \"Auto\""), alex);

            server.run("join Bob", "veratotems give Bob offhand");
            // The totem is in the main hand, but offhand lists only OFF_HAND, so Bob dies.
            assertTrue(server.run("damage Bob 25").contains("Bob died"));

            Path config = folder.resolve("plugins/VeraTotems/config.yml");
            // Edits the config on disk; the reload below makes the change take effect for Eve, who
            // then gets the vanilla ABSORPTION and FIRE_RESISTANCE as well.
            Files.writeString(config, Files.readString(config).replace("remove-vanilla-totem-effects: true", "remove-vanilla-totem-effects: false"));
            server.run("veratotems reload", "join Eve", "veratotems give Eve example");
            server.run("damage Eve 25");
            String status = server.run("status Eve");
            assertTrue(status.contains("ABSORPTION 2 (100 ticks)") && status.contains("FIRE_RESISTANCE 1 (800 ticks)"), status);
        }
    }

    @Test
    void preventPlacementCancelsPlacingTheTotemOnly() throws Exception {
        try (TestServer server = start()) {
            server.run("join Steve", "veratotems give Steve beacon");
            assertTrue(server.run("place Steve").contains("Steve could not place BEACON (cancelled)"));
            server.run("swap Steve", "give Steve stone");
            // Only the prevent-placement totem is blocked; ordinary stone placed from the main
            // hand is allowed.
            assertTrue(server.run("place Steve").contains("Steve placed STONE"));
        }
    }

    @Test
    void quittingClearsTheDisplayAndCooldowns() throws Exception {
        try (TestServer server = start()) {
            server.run("join Steve", "veratotems give Steve star 3", "damage Steve 25");
            String quit = server.run("quit Steve");
            int removed = quit.indexOf("[world] ItemDisplay removed");
            // The display must be removed before the leave message is printed.
            assertTrue(removed >= 0 && removed < quit.indexOf("Steve left the game"), quit);
            server.run("join Steve", "veratotems give Steve star");
            String hit = server.run("damage Steve 25");
            // A fresh star is accepted straight after rejoining, so the 30 second cooldown from
            // before the quit was cleared.
            assertTrue(hit.contains("Steve took no damage (cancelled)") && !hit.contains("cooldown"), hit);
        }
    }

    @Test
    void tabCompletesSubCommandsPlayersIdsAmountsAndPagesForOpsOnly() throws Exception {
        try (TestServer server = start()) {
            server.run("join Steve", "join Alex");
            assertTrue(server.run("tab veratotems ").contains("Completions: help, give, import, list, info, reload"));
            assertTrue(server.run("tab veratotems give ").contains("Completions: Alex, Steve"));
            // The IDs come back sorted, covering all six loaded totems.
            assertTrue(server.run("tab veratotems give Steve ").contains("Completions: auto, beacon, example, keep, offhand, star"));
            assertTrue(server.run("tab veratotems give Steve example ").contains("Completions: 1, 5, 10, 32, 64"));
            // The six loaded totems fit on one page, so the only page offered is 1.
            assertTrue(server.run("tab veratotems list ").contains("Completions: 1\n"));
            // Alex was never made op, so he gets no completions at all.
            assertEquals(List.of(), server.plugin().getCommand("veratotems")
                    .tabComplete(Bukkit.getPlayerExact("Alex"), "veratotems", new String[] {""}));
        }
    }
}
