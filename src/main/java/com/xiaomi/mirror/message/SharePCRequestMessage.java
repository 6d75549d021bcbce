/*
 * Sends a share request as a PadShare holding an empty ShareRequest; createShareRequest stores
 * nothing, so every fill produces the same packet.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class SharePCRequestMessage extends SharePCMessage {
    public void createShareRequest() {
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padShare = SharePc.PadShare.newBuilder();
        padShare.setShareRequest(SharePc.ShareRequest.newBuilder().build());
        return padShare.build();
    }

    @Override
    public String toString() {
        return "SharePCRequestMessage {}";
    }
}
