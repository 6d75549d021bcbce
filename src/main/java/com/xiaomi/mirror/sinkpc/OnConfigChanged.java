package com.xiaomi.mirror.sinkpc;

import com.xiaomi.mirror.message.proto.ScreenCastPc;

/**
 * 连接pc配置信息变化
 */
public interface OnConfigChanged {
    /**
     * 连接pc信息
     */
    void onConfigChange(ScreenCastPc.StateChange stateChange);
}
