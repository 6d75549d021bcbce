package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.ScreenCastPc;

/**
 * Base for screen-cast messages wrapped in a ScreenCast envelope. All of them report class type
 * 53.
 */
public abstract class SinkPCMessage implements Message, Recyclable {

    public abstract ScreenCastPc.ScreenCast fill();

    @Override
    public int getClassType() {
        return 53;
    }

    @Override
    public void onRecycle() {
    }
}
