/*
 * Wraps StandInServer for the tests. The server runs in the given folder, all of its output goes
 * into one in-memory buffer, and console lines and ticks are fed in by hand. Files must be written
 * with write or totem before start. run and ticks return only the text printed during their call,
 * by slicing the buffer from the size it had when they began.
 */
package org.bribenor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import standin.StandInServer;

/** The stand-in server in a temporary folder, with the plug-in from the test class path, driven by console lines. */
final class TestServer implements AutoCloseable {
    final Path folder;
    private final StandInServer server;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private TestServer(Path folder) {
        this.folder = folder;
        // Autoflush makes each printed line reach the buffer at once, so output and the size marks
        // stay current.
        this.server = new StandInServer(folder, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /** Starts the server and waits until VeraTotems has finished starting (or failed to). */
    static TestServer start(Path folder) throws IOException, InterruptedException {
        TestServer test = new TestServer(folder);
        test.server.start(true);
        // Waits in 50 ms steps for at most 300 steps, about 15 seconds, ticking each time so
        // scheduled work can run. It stops early once the plugin is initialized or is no longer
        // enabled, as after a failed start.
        for (int wait = 0; wait < 300 && test.plugin().isEnabled() && !test.plugin().isInitialized(); wait++) {
            Thread.sleep(50);
            test.server.tick();
        }
        return test;
    }

    static void write(Path folder, String relativePath, String content) throws IOException {
        Path file = folder.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static void totem(Path folder, String name, String content) throws IOException {
        write(folder, "plugins/VeraTotems/totems/" + name + ".yml", content);
    }

    veraTotems plugin() {
        // Fetched from the running server's plugin manager by its registered name.
        return (veraTotems) Bukkit.getPluginManager().getPlugin("VeraTotems");
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and then one tick; returns what they printed. */
    String run(String... lines) {
        // The buffer size before the lines run marks where their output starts.
        int mark = buffer.size();
        for (String line : lines) {
            server.consoleLine(line);
        }
        // The tick after the lines lets scheduled work print before the output is read.
        server.tick();
        return since(mark);
    }

    String ticks(int count) {
        int mark = buffer.size();
        for (int tick = 0; tick < count; tick++) {
            server.tick();
        }
        return since(mark);
    }

    private String since(int mark) {
        byte[] bytes = buffer.toByteArray();
        // Decodes only the bytes from mark to the end.
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // The buffer stays readable after stopping, which StartupTest relies on to check the
        // shutdown lines.
        server.stop();
    }
}
