/*
 * Callback for drag messages tagged with the id of their terminal.
 */
package com.xiaomi.mirror;

import com.xiaomi.mirror.message.DragMessage;

public interface DragMessageHandler {
    void onDragMessage(DragMessage message, long terminalId);
}
