package com.xiaomi.mirror;

import com.xiaomi.mirror.message.DragMessage;

/**
 * Callback for incoming drag messages; the session id accompanies each message.
 */
public interface DragListener {

    void onDragMessage(DragMessage message, long sessionId);
}
