/*
 * Declares a single sendMessage method that takes one Message to send.
 */
package com.xiaomi.mirror.sinkpc;

import com.xiaomi.mirror.message.Message;

/**
 * 消息发送哦接口
 */
public interface MessageSender {
    void sendMessage(Message message);
}
