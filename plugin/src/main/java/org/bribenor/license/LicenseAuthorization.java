/*
 * Carries the fields of one licence authorization as typed values, with times as Instants and the
 * product configuration and entitlements kept as JSON objects; the get methods return the same
 * components as the record accessors.
 */
package org.bribenor.license;

import java.time.Instant;

import com.google.gson.JsonObject;

public record LicenseAuthorization(
        String authorizationVersion,
        String issuer,
        String authorizationId,
        String keyId,
        String licenseId,
        String product,
        Edition edition,
        String installationId,
        String licenseStatus,
        Instant issuedAt,
        Instant expiresAt,
        Instant offlineGraceUntil,
        JsonObject productConfiguration,
        JsonObject entitlements,
        Integer maximumCustomTotems,
        boolean unlimitedCustomTotems
) {

    public Edition getEdition() {
        return edition;
    }

    public Instant getOfflineGraceUntil() {
        return offlineGraceUntil;
    }

    /**
     * This value is boxed, so it may be null; LicenseState then allows custom totems only when the
     * unlimited flag is set.
     */
    public Integer getMaximumCustomTotems() {
        return maximumCustomTotems;
    }

    public boolean hasUnlimitedCustomTotems() {
        return unlimitedCustomTotems;
    }

}
