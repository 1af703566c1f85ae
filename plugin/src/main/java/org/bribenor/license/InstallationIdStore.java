/*
 * Gives this server a lasting installation id, kept in the installation-id file of the plugin data
 * folder.
 */
package org.bribenor.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bribenor.veraTotems;

public final class InstallationIdStore {

    private final Path file;

    public InstallationIdStore(veraTotems plugin) {
        this.file = plugin.getDataFolder().toPath().resolve("installation-id");
    }

    public InstallationId loadOrCreateId() throws IOException {
        if (Files.isRegularFile(file)) {
            String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
            // Stored text is trimmed, so a trailing newline does no harm; a blank file gets a
            // fresh random UUID written over it.
            if (!stored.isBlank()) {
                return new InstallationId(stored);
            }
        }

        String created = UUID.randomUUID().toString();
        // The data folder is created when absent; any I/O failure is thrown to the caller.
        Files.createDirectories(file.getParent());
        Files.writeString(file, created, StandardCharsets.UTF_8);
        return new InstallationId(created);
    }

}
