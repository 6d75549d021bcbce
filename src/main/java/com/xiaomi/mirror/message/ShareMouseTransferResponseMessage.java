/*
 * Replies to a mouse transfer with a pointer speed, sent as a MouseTransferResponse inside a
 * PadShare.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class ShareMouseTransferResponseMessage extends SharePCMessage {
    private int pointer_speed;

    public ShareMouseTransferResponseMessage() {
        // -1 remains when createMouseTransferResponse is never called, and fill sends it as-is,
        // because fill writes the speed every time.
        pointer_speed = -1;
    }

    public void createMouseTransferResponse(int pointer_speed) {
        this.pointer_speed = pointer_speed;
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padshare = SharePc.PadShare.newBuilder();
        SharePc.MouseTransferResponse.Builder mouseTransferResponse = SharePc.MouseTransferResponse.newBuilder();
        mouseTransferResponse.setPointerSpeed(pointer_speed);
        padshare.setMouseTransferResponse(mouseTransferResponse.build());
        return padshare.build();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareMouseTransferResponseMessage {"
                +"pointer_speed:"+pointer_speed
                +"}";
    }
}
