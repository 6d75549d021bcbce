/*
 * Base for keyboard-sharing messages, which travel as a KeyboardShare holding either a request or
 * a response. parse picks the subclass from whichever part is present, and each subclass's fill
 * wraps itself back into a KeyboardShare.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.ShareKeyboard;

import java.nio.ByteBuffer;

public abstract class ShareKeyboardMessage implements Message,Recyclable{

    public abstract ShareKeyboard.KeyboardShare fill();

    public static ShareKeyboardMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        ShareKeyboard.KeyboardShare keyboardShare = ShareKeyboard.KeyboardShare.parseFrom(data);
        if(keyboardShare.hasShareRequest()){
            return ShareKeyboardRequestMessage.parse(keyboardShare.getShareRequest());
        }else if (keyboardShare.hasShareResponse()){
            return ShareKeyboardResponseMessage.parse(keyboardShare.getShareResponse());
        }
        // Reached when the packet has neither part set, so an empty KeyboardShare fails here
        // instead of returning null.
        throw new RuntimeException("wrong share keyboard info message");
    }

    @Override
    public int getClassType() {
        return 83;
    }

    @Override
    public void onRecycle() {

    }
}
