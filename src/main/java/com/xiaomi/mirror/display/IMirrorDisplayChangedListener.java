package com.xiaomi.mirror.display;

/**
 *mirror display状态改变监听
 */
public interface IMirrorDisplayChangedListener {
    /**
     * mirror display状态变化回调
     * @param available true表示存在mirror display，false表示不存在mirror display
     */
    void onDisplayChanged(boolean available);
}
