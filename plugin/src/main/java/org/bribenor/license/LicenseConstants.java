/*
 * Fixed licence durations: seven days of offline grace and five minutes of clock-skew tolerance.
 */
package org.bribenor.license;

import java.time.Duration;

public final class LicenseConstants {

    public static final Duration OFFLINE_GRACE_PERIOD = Duration.ofDays(7);
    public static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofMinutes(5);

    private LicenseConstants() {
    }

}
