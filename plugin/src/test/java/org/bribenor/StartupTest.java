/*
 * Starts the server on an empty folder and checks the defaults the plugin writes and reports:
 * config, messages, the example totem, the Free edition and NOT CONFIGURED license status. It then
 * checks the console answers for list, info, help and reload. Finally it checks that closing
 * prints the disable line just before the server's stop line.
 */
package org.bribenor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path folder;

    @Test
    void startsInTheFreeEditionAndAnswersConsoleCommands() throws Exception {
        // Not in try-with-resources, because close is called by hand at the end so the shutdown
        // output can be checked.
        TestServer server = TestServer.start(folder);
        Path data = folder.resolve("plugins/VeraTotems");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("messages.yml")));
        assertTrue(Files.exists(data.resolve("totems/example/totem.yml")));
        String startup = server.output();
        assertTrue(startup.contains("│ Edition          │ FREE"), startup);
        assertTrue(startup.contains("│ License          │ NOT CONFIGURED"), startup);
        assertTrue(startup.contains("│ Totems           │ 1 / 10"), startup);
        assertFalse(startup.contains("MythicMobs integration") || startup.contains("Nexo integration"), startup);

        String list = server.run("veratotems list");
        assertTrue(list.contains("Edition FREE, 1 loaded, limit 10.") && list.contains("- Example Totem (example)"), list);
        // Both a page out of range and a non-number get the range message; with a single totem the
        // only page is 1.
        assertTrue(server.run("veratotems list 2").contains("The page must be a number from 1 to 1."));
        assertTrue(server.run("veratotems list x").contains("The page must be a number from 1 to 1."));
        assertTrue(server.run("veratotems list 1 2").contains("Usage: /veratotems list [page]"));

        // The upper-case argument still finds the lowercase id example.
        String info = server.run("veratotems info EXAMPLE");
        assertTrue(info.contains("Cooldown: 30 seconds") && info.contains("Effects: REGENERATION II (10s)")
                && info.contains("File: totems/example/totem.yml"), info);
        assertTrue(server.run("veratotems info nope").contains("That custom totem does not exist."));
        assertTrue(server.run("veratotems info").contains("Usage: /veratotems info <id>"));

        String help = server.run("veratotems");
        assertTrue(help.contains("/veratotems give <player> <id> [amount]") && help.contains("/veratotems reload"), help);

        String reload = server.run("veratotems reload");
        assertTrue(reload.contains("1 totems loaded, 0 skipped."), reload);
        server.close();
        // endsWith fixes the order: the disable line is the last line before the server's own stop
        // line.
        assertTrue(server.output().endsWith("VeraTotems disabled.\nServer stopped.\n"), server.output());
    }
}
