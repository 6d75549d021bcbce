/*
 * Base for pad-share messages: subclasses build a PadShare in fill and share one class type code.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SharePc;

public abstract class SharePCMessage implements Message,Recyclable{

    public abstract SharePc.PadShare fill();

    @Override
    public int getClassType() {
        return 60;
    }

    @Override
    public void onRecycle() {
    }
}
