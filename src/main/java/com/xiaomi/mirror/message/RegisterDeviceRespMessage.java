/*
 * Builds the reply to a device registration as a PadShare protobuf: createRegisterDeviceResp
 * records the request id and the outcome, and fill wraps them in a RegisterDeviceResponse.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public class RegisterDeviceRespMessage extends SharePCMessage {
    private int id;
    private boolean isSuccess;

    /**
     * Call this before fill; otherwise fill sends the field defaults, id 0 and FAILED.
     */
    public void createRegisterDeviceResp(int respId, boolean isSuccess) {
        this.id = respId;
        this.isSuccess = isSuccess;
    }

    @Override
    public SharePc.PadShare fill() {
        SharePc.PadShare.Builder builder = SharePc.PadShare.newBuilder();
        SharePc.RegisterDeviceResponse.Builder respBuilder = SharePc.RegisterDeviceResponse.newBuilder();
        // The boolean becomes the protobuf enum, so true gives SUCCESS and false gives FAILED.
        respBuilder.setResult((this.isSuccess) ? SharePc.RegisterDeviceResponse.Result.SUCCESS
                : SharePc.RegisterDeviceResponse.Result.FAILED);
        respBuilder.setId(this.id);
        builder.setResgisterDeviceResponse(respBuilder.build());
        return builder.build();
    }

    @Override
    public String toString() {
        return "RegisterDeviceRespMessage {"
                + "id:" + this.id
                + ",result:" + ((isSuccess) ? SharePc.ShareResponse.Result.SUCCESS : SharePc.ShareResponse.Result.FAILED)
                + '}';
    }

    @Override
    public void onRecycle() {

    }
}
