package ui;

import com.xiaomi.mirror.message.Message;

/**
 * A screen that takes the messages of its peer session (the PC sink activity hands them to its
 * view).
 */
public interface BusinessSession {
    void handleMessage(Message message);
}
