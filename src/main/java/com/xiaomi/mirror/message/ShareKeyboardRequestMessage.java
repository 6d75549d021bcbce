/*
 * Keyboard-share request carrying one flag, hasKeyboard, fixed by the private constructor. create
 * builds one for sending and parse builds one from a received KeyboardRequest. fill wraps the flag
 * into a KeyboardRequest inside a KeyboardShare.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.ShareKeyboard;

public class ShareKeyboardRequestMessage extends ShareKeyboardMessage{

    private boolean hasKeyboard;

    private ShareKeyboardRequestMessage(boolean hasKeyboard){
        this.hasKeyboard = hasKeyboard;
    }

    public static ShareKeyboardRequestMessage create(boolean hasKeyboard){
        return new ShareKeyboardRequestMessage(hasKeyboard);
    }

    public static ShareKeyboardRequestMessage parse(ShareKeyboard.KeyboardRequest request){
        // An unset flag in the proto reads as false, so such a request parses as having no
        // keyboard.
        return new ShareKeyboardRequestMessage(request.getHasKeyboard());
    }

    @Override
    public ShareKeyboard.KeyboardShare fill() {
        ShareKeyboard.KeyboardShare.Builder keyboardShare = ShareKeyboard.KeyboardShare.newBuilder();
        ShareKeyboard.KeyboardRequest.Builder request = ShareKeyboard.KeyboardRequest.newBuilder();
        request.setHasKeyboard(this.hasKeyboard);
        keyboardShare.setShareRequest(request.build());
        return keyboardShare.build();
    }

    public boolean isHasKeyboard() {
        return hasKeyboard;
    }

    @Override
    public String toString() {
        return "ShareKeyboardRequestMessage{" +
                "hasKeyboard=" + hasKeyboard +
                '}';
    }

}
