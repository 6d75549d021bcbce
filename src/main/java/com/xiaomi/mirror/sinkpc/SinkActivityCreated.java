/*
 * Declares the callback the controller fires once when the PC sink activity is created.
 */
package com.xiaomi.mirror.sinkpc;

/**
 * activity 创建回调
 */
public interface SinkActivityCreated {
    void OnActivityCreated();
}
