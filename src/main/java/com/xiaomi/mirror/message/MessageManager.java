/*
 * Contract for sending a message to one remote device, with the reply or failure reported to a
 * SendCallback, and for fanning one message out to a registry, to every group, or to a filtered
 * set.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.TerminalRegistry;

import java.util.function.Predicate;

public interface MessageManager {

    void send(Message message, RemoteDevice remoteDevice, SendCallback callback);

    void broadcast(Message message, TerminalRegistry registry);

    void broadcastAll(Message message);

    void broadcastFilter(Message message, Predicate<RemoteDevice> predicate);

    interface SendCallback {
        void onReply(RemoteDevice fromTerminal, Message msg);

        void onException(RemoteDevice toTerminal, Throwable e);
    }

}
