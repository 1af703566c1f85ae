// Stand-in for Paper's API (org.bukkit.command.Command), used because the real API is not served here.
package org.bukkit.command;

import java.util.List;

/**
 * Concrete here; Paper's Command is abstract, with execute.
 */
public class Command {
    private final String name;
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
