/*
 * Empty heartbeat message with type code 16 and nothing to reset on recycle.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

public class HeartbeatMessage implements Message, Recyclable {
    public HeartbeatMessage() {
    }

    @Override
    public int getClassType() {
        return 16;
    }

    @Override
    public void onRecycle() {
    }

    @NonNull
    public String toString() {
        return "heartbeat{}";
    }
}
