/*
 * Declares an empty final class that has no members and cannot be instantiated.
 */
package com.xiaomi.teg.config.config;

public final class R2 {
    // prevent instantiate
    private R2() {}
}
