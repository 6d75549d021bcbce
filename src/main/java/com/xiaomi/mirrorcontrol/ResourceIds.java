/*
 * Holds no members and cannot be instantiated, having only a private constructor.
 */
package com.xiaomi.mirrorcontrol;

public final class ResourceIds {
    private ResourceIds() {
        // Non-instantiable class
    }
}
