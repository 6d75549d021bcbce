package app.ui;

import com.xiaomi.mirror.message.Message;

/**
 * A listener for received messages.
 * 
 */
public interface MessageListener {

    /**
     * Handles one received message.
     * @param message the received message.
     */
    void handleMessage(Message message);
}
