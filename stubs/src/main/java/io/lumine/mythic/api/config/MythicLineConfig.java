// Stand-in for MythicMobs' API (MythicLineConfig), used because the real one is not served here: one drop line.
package io.lumine.mythic.api.config;

public final class MythicLineConfig {
    private final String line;

    public MythicLineConfig(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }
}
