/*
 * Builds a drag-and-drop share packet. A createDragDrop overload stores the action, clip data,
 * shadow bytes and session id, and fill wraps them in a DragDrop inside a PadShare, leaving out
 * any null part.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.SharePc;

public class ShareDragDropMessage extends SharePCMessage {
    private SharePc.DragDrop.Action action;
    private SharePc.ClipData clipData;
    private ByteString shadow;
    private long sessionId;

    /**
     * Overload for drags outside a session; it resets any earlier session id to -1.
     */
    public void createDragDrop(SharePc.DragDrop.Action action, SharePc.ClipData clipData, ByteString shadow) {
        this.action = action;
        this.clipData = clipData;
        this.shadow = shadow;
        // -1 marks no session: fill writes the session id only when it is positive, so -1 or 0
        // leaves the field unset while 5 is sent as 5.
        this.sessionId = -1;
    }

    public void createDragDrop(SharePc.DragDrop.Action action, SharePc.ClipData clipData, ByteString shadow, long sessionId) {
        this.action = action;
        this.clipData = clipData;
        this.shadow = shadow;
        this.sessionId = sessionId;
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padShare = SharePc.PadShare.newBuilder();
        SharePc.DragDrop.Builder dragDrop = SharePc.DragDrop.newBuilder();
        if (action != null) {
            dragDrop.setAction(action);
        }
        if (clipData != null) {
            dragDrop.setData(clipData);
        }
        if (shadow != null) {
            dragDrop.setShadow(shadow);
        }
        if (sessionId > 0) {
            dragDrop.setSessionId(sessionId);
        }
        padShare.setDragDrop(dragDrop.build());
        return padShare.build();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareDragDropMessage {"
                +"action:"+action
                +",clipData:" +clipData
                +",sessionId:" +sessionId
                +"}";
    }
}
