/*
 * Sends an interrupt-control signal as a PadShare holding an empty ShareInterruptControl; it has
 * no fields of its own, so each fill yields the same packet.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class ShareInterruptMessage extends SharePCMessage {

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padShare = SharePc.PadShare.newBuilder();
        padShare.setInterruptControl(SharePc.ShareInterruptControl.newBuilder().build());
        return padShare.build();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareInterruptMessage {}";
    }

}
