/*
 * Holds a payload with its signature, algorithm name and key identifier as plain strings; the
 * get-prefixed methods just return the record components.
 */
package org.bribenor.license;

public record SignedAuthorization(
        String algorithm,
        String keyId,
        String payload,
        String signature
) {

    public String getAlgorithm() {
        return algorithm;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

}
