// Stand-in for Paper's API (org.bukkit.configuration.InvalidConfigurationException), used because the real API is not served here.
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed or has the wrong shape. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(final String message) {
        super(message);
    }

    public InvalidConfigurationException(final Throwable cause) {
        super(cause);
    }
}
