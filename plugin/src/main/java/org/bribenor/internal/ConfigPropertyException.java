/*
 * Checked exception that carries the config property name and, optionally, the value that was
 * rejected; describe turns these into one line such as "property 'x': must be positive (received:
 * -1)".
 */
package org.bribenor.internal;

public final class ConfigPropertyException extends Exception {
    private final String propertyName;
    private final Object receivedValue;

    /**
     * The received value stays null here, so describe leaves out the "(received: …)" part, just as
     * it does when null is passed to the other constructor.
     */
    public ConfigPropertyException(String propertyName, String message) {
        this(propertyName, null, message);
    }

    public ConfigPropertyException(String propertyName, Object receivedValue, String message) {
        super(message);
        this.propertyName = propertyName;
        this.receivedValue = receivedValue;
    }

    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append("property '").append(propertyName).append("': ").append(getMessage());
        if (receivedValue != null) {
            builder.append(" (received: ").append(receivedValue).append(")");
        }
        return builder.toString();
    }
}
