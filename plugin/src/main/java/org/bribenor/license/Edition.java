/*
 * Defines the license tiers that limit how many custom totems load: FREE caps them at ten, while
 * PRO stores a null maximum and sets the unlimited flag.
 */
package org.bribenor.license;

public enum Edition {

    FREE(10, false),
    PRO(null, true);

    private final Integer maximumCustomTotems;
    private final boolean unlimitedCustomTotems;

    Edition(Integer maximumCustomTotems, boolean unlimitedCustomTotems) {
        this.maximumCustomTotems = maximumCustomTotems;
        this.unlimitedCustomTotems = unlimitedCustomTotems;
    }

    public Integer getMaximumCustomTotems() {
        return maximumCustomTotems;
    }

    public boolean hasUnlimitedCustomTotems() {
        return unlimitedCustomTotems;
    }

    /**
     * For FREE, 9 already loaded passes and 10 fails; PRO short-circuits on its flag before the
     * null maximum would be unboxed.
     */
    public boolean canLoadCustomTotem(int alreadyLoadedCustomTotems) {
        return unlimitedCustomTotems
                || maximumCustomTotems != null
                && alreadyLoadedCustomTotems < maximumCustomTotems;
    }

}
