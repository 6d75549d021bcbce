/*
 * Single no-argument action that DragHandler runs when it accepts a drag message.
 */
package com.xiaomi.mirror.sharepc;

public interface DragCallback {
    void callback();
}
