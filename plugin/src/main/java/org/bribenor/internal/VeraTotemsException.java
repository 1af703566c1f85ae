/*
 * Unchecked exception used across these classes for item and totem errors, optionally wrapping the
 * underlying cause.
 */
package org.bribenor.internal;

public final class VeraTotemsException extends RuntimeException {

	public VeraTotemsException(String message) {
		super(message);
	}

	public VeraTotemsException(String message, Throwable cause) {
		super(message, cause);
	}
}
