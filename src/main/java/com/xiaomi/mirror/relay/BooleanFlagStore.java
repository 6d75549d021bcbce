/*
 * Keeps named boolean flags in one static map shared by all callers, and getFlag reads any missing
 * name as false.
 */
package com.xiaomi.mirror.relay;

import java.util.HashMap;
import java.util.Map;

public abstract class BooleanFlagStore {
    public static Map mFlags = new HashMap();

    public static boolean getFlag(String flag) {
        return Boolean.TRUE.equals(mFlags.get(flag));
    }

    public static void setFlag(String flag, boolean isSet) {
        mFlags.put(flag, isSet);
    }
}
