package com.xiaomi.mirror;

import com.xiaomi.mirror.message.DragMessage;

/**
 * Callback for incoming drag messages; version accompanies each message.
 */
public interface DragListener {

    void onDrag2(DragMessage message, long version);
}
