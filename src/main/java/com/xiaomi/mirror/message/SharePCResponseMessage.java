/*
 * Answers a share request with a result, sent as a ShareResponse inside a PadShare.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class SharePCResponseMessage extends SharePCMessage {

    private boolean isAgree;
    private SharePc.ShareResponse.Result reason;

    /**
     * Clearing reason makes fill fall back to the isAgree flag, even if an earlier call set a
     * reason.
     */
    public void createShareResponse(boolean isAgree) {
        this.isAgree = isAgree;
        this.reason = null;
    }

    public void createShareResponse(boolean isAgree, SharePc.ShareResponse.Result reason) {
        this.isAgree = isAgree;
        this.reason = reason;
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder padShare = SharePc.PadShare.newBuilder();
        SharePc.ShareResponse.Builder response = SharePc.ShareResponse.newBuilder();
        // An explicit reason takes precedence over isAgree. With no reason, true maps to SUCCESS
        // and false to FAILED, so createShareResponse(false) sends FAILED.
        if(reason!=null){
            response.setResult(reason);
        }else {
            response.setResult(isAgree?SharePc.ShareResponse.Result.SUCCESS:SharePc.ShareResponse.Result.FAILED);
        }
        padShare.setShareResponse(response.build());
        return padShare.build();
    }

    @Override
    public String toString(){
        return "SharePCResponseMessage {"
                +"result:" + (isAgree?SharePc.ShareResponse.Result.SUCCESS:SharePc.ShareResponse.Result.FAILED)
                +'}';
    }
}
