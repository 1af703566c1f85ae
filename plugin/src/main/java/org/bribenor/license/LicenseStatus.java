/*
 * Lists license states, separating validity outcomes from network and server failures.
 */
package org.bribenor.license;

public enum LicenseStatus {

    NOT_CONFIGURED,
    VALID,
    INVALID,
    EXPIRED,
    SUSPENDED,
    REVOKED,
    SIGNATURE_INVALID,
    PAYLOAD_INVALID,
    NETWORK_UNAVAILABLE,
    SERVER_ERROR

}
