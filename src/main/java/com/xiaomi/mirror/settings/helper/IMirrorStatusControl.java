/*
 * Callbacks that tell a component about mirror connection and hand-off state changes.
 */
package com.xiaomi.mirror.settings.helper;

public interface IMirrorStatusControl {
    void onMirrorStatusChanged(boolean isConnect);
    void onHandOffStateChanged(boolean isHandOffing);
}
