/*
 * Wraps one installation identifier; getValue is the same as value().
 */
package org.bribenor.license;

public record InstallationId(String value) {

    public String getValue() {
        return value;
    }

}
