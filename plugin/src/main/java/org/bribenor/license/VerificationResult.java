/*
 * The success and failure factories set exactly one of license and error and leave the other null,
 * and valid tells a caller which one it can read.
 */
package org.bribenor.license;

public record VerificationResult(boolean valid, LicenseAuthorization license, String error) {

    public static VerificationResult success(LicenseAuthorization license) {
        return new VerificationResult(true, license, null);
    }

    public static VerificationResult failure(String error) {
        return new VerificationResult(false, null, error);
    }

    public boolean isValid() {
        return valid;
    }

    public LicenseAuthorization getLicense() {
        return license;
    }

    public String getError() {
        return error;
    }

}
