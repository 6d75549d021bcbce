/*
 * Common type for transported messages; getClassType returns UNKNOWN_TYPE unless a message
 * overrides it with its own type code.
 */
package com.xiaomi.mirror.message;

public interface Message {
    int UNKNOWN_TYPE = -1;
    int BASE_TYPE = 16;
    int FILE_TYPE = 1000;

    default int getClassType() {
        return UNKNOWN_TYPE;
    }
}
