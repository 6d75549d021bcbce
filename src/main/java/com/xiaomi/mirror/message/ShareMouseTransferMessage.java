/*
 * Describes handing the mouse over to the pad with a position value, a mouse position and a
 * sensitivity scale, sent as a MouseTransfer inside a PadShare.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class ShareMouseTransferMessage extends SharePCMessage {
    private int position;
    private float mousePosition;
    private float scale;

    public ShareMouseTransferMessage() {
        // Default sensitivity of 1.0, used when only the two-argument overload is called.
        this.scale = 1.f;
    }

    public void createMouseTransfer(int position, float mousePosition, float scale) {
        this.position = position;
        this.mousePosition = mousePosition;
        this.scale = scale;
    }

    /**
     * Leaves scale untouched, so it keeps 1.0 or whatever an earlier three-argument call set.
     */
    public void createMouseTransfer(int position, float mousePosition) {
        this.position = position;
        this.mousePosition = mousePosition;
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padshare = SharePc.PadShare.newBuilder();
        SharePc.MouseTransfer.Builder mouseTransfer = SharePc.MouseTransfer.newBuilder();
        // position goes in as a raw enum number rather than as an enum constant.
        mouseTransfer.setPadPositionValue(position);
        mouseTransfer.setMousePostion(mousePosition);
        mouseTransfer.setMouseSensitivity(scale);
        padshare.setMouseTransfer(mouseTransfer.build());
        return padshare.build();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareMouseTransferMessage {"
                +"position:"+position
                +"XY:" +mousePosition
                +"}";
    }
}
