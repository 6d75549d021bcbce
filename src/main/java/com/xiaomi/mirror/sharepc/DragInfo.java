/*
 * Payload carried in msg.obj by DragHandler messages: a DragDrop proto, which MSG_DRAG_BEGIN needs
 * to be non-null, and the step's callback, which may be null.
 */
package com.xiaomi.mirror.sharepc;

import com.xiaomi.mirror.message.proto.SharePc;

public class DragInfo {
    public SharePc.DragDrop dragDrop;
    public DragCallback callback;

    public DragInfo(SharePc.DragDrop dragDrop, DragCallback callback) {
        this.dragDrop = dragDrop;
        this.callback = callback;
    }

    public DragCallback getCallback() {
        return callback;
    }

    public SharePc.DragDrop getDragDrop() {
        return dragDrop;
    }
}
