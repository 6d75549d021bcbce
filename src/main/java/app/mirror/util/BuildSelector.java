/*
 * Returns the international value on international builds, otherwise the default value.
 */
package app.mirror.util;

import miuix.os.Build;

public abstract class BuildSelector {
    public static int selectByBuild(final int defaultValue, final int internationalValue) {
        return Build.IS_INTERNATIONAL_BUILD ? internationalValue : defaultValue;
    }
}
