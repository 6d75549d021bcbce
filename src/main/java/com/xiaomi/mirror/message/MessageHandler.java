/*
 * Callback contract that receives a decoded message together with the remote device it came from.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.RemoteDevice;

public interface MessageHandler {

    void handleMessage(RemoteDevice peer, Message message);
}
