/*
 * Chooses the compat backend by SDK level: createBackend returns an Api34Compat when
 * isSdkAtLeast(34) holds, and otherwise defers to the base class. BuildVersionHolder reads the
 * level once, reflectively, in its static initializer, so an unknown level makes every
 * isSdkAtLeast check pass.
 */
package app.compat;

import base.BaseVersionCompat;
import delegate.CompatDelegate;
import api34.Api34Compat;

public class SdkVersionCompat extends BaseVersionCompat {

    @Override
    public CompatDelegate createBackend() {
        if (isSdkAtLeast(34)) {
            return new Api34Compat();
        }
        return super.createBackend();
    }

    // An unknown SDK level counts as satisfying the requirement
    public final boolean isSdkAtLeast(int min) {
        Integer sdkInt = BuildVersionHolder.sdkInt;
        // Example: sdkInt 33 with min 34 gives false, while a null sdkInt gives true for any min.
        return sdkInt == null || sdkInt >= min;
    }

    public static final class BuildVersionHolder {
        public static final BuildVersionHolder INSTANCE = new BuildVersionHolder();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
        static {
            Integer resolved;
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Object raw = versionClass.getField("SDK_INT").get(null);
                resolved = raw instanceof Integer ? (Integer) raw : null;
            } catch (Throwable ignored) {
                resolved = null;
            }
            // A zero or negative SDK_INT is treated the same as a missing one.
            if (resolved != null && resolved > 0) {
                sdkInt = resolved;
            } else {
                sdkInt = null;
            }
        }
    }
}
