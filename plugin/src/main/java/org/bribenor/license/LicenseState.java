/*
 * Keeps the licence outcome in three volatile fields, so values written from LicenseManager's HTTP
 * callbacks are visible to other threads. resetTo and authorize each replace the whole outcome.
 * The edition and custom-totem queries fall back to the Free edition's values unless the status is
 * VALID and an authorization is stored.
 */
package org.bribenor.license;

/**
 * The licence status of this server; without a verified authorization it is the Free edition.
 */
public final class LicenseState {

    private volatile LicenseStatus status = LicenseStatus.NOT_CONFIGURED;
    private volatile LicenseAuthorization authorization;
    private volatile boolean offline;

    public void resetTo(LicenseStatus status) {
        this.status = status;
        this.authorization = null;
        this.offline = false;
    }

    public void authorize(LicenseAuthorization authorization, boolean offline) {
        this.authorization = authorization;
        this.offline = offline;
        this.status = LicenseStatus.VALID;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public boolean isOffline() {
        return offline && isAuthorized();
    }

    public Edition getEdition() {
        return isAuthorized() ? authorization.getEdition() : Edition.FREE;
    }

    public Integer getMaximumCustomTotems() {
        return isAuthorized() ? authorization.getMaximumCustomTotems() : Edition.FREE.getMaximumCustomTotems();
    }

    public boolean hasUnlimitedCustomTotems() {
        return isAuthorized() ? authorization.hasUnlimitedCustomTotems() : Edition.FREE.hasUnlimitedCustomTotems();
    }

    /**
     * The argument counts the custom totems loaded so far. With a maximum of 3, 2 loaded gives
     * true and 3 gives false; a null maximum without the unlimited flag always refuses.
     */
    public boolean canLoadCustomTotem(int alreadyLoadedCustomTotems) {
        Integer maximum = getMaximumCustomTotems();
        return hasUnlimitedCustomTotems() || maximum != null && alreadyLoadedCustomTotems < maximum;
    }

    private boolean isAuthorized() {
        return status == LicenseStatus.VALID && authorization != null;
    }

}
