/*
 * Sends a share-exit signal as a PadShare whose only content is an empty ShareExit; the message
 * carries no data, so every fill returns an equal packet.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class ShareExitMessage extends SharePCMessage {

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padShare = SharePc.PadShare.newBuilder();
        padShare.setShareExit(SharePc.ShareExit.newBuilder().build());
        return padShare.build();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareExitMessage {}";
    }
}
