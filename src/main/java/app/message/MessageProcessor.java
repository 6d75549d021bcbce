package app.message;

import com.xiaomi.mirror.message.Message;

/**
 * Implementations cast message to their own message type; false means the message was not handled.
 */
public interface MessageProcessor {
    boolean process(String from, Message message);
}
