/*
 * Keyboard-share response carrying a single result value. create yields an empty instance whose
 * result is then set through setResult, while parse copies the result from a received
 * KeyboardResponse. fill wraps the result into a KeyboardShare for sending.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.ShareKeyboard;

public class ShareKeyboardResponseMessage extends ShareKeyboardMessage{

    private ShareKeyboard.KeyboardResponse.Result result;

    private ShareKeyboardResponseMessage(){
    }

    public static ShareKeyboardResponseMessage create(){
        return new ShareKeyboardResponseMessage();
    }

    public static ShareKeyboardResponseMessage parse(ShareKeyboard.KeyboardResponse response){
        ShareKeyboardResponseMessage message = new ShareKeyboardResponseMessage();
        message.setResult(response.getResult());
        return message;
    }

    /**
     * result must be set before this call: create leaves it null, and protobuf builder setters
     * reject null.
     */
    @Override
    public ShareKeyboard.KeyboardShare fill() {
        ShareKeyboard.KeyboardShare.Builder keyboardShare = ShareKeyboard.KeyboardShare.newBuilder();
        ShareKeyboard.KeyboardResponse.Builder response = ShareKeyboard.KeyboardResponse.newBuilder();
        response.setResult(this.result);
        keyboardShare.setShareResponse(response.build());
        return keyboardShare.build();
    }

    public ShareKeyboard.KeyboardResponse.Result getResult() {
        return result;
    }

    public void setResult(ShareKeyboard.KeyboardResponse.Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ShareKeyboardResponseMessage{" +
                "result=" + result +
                '}';
    }
}
