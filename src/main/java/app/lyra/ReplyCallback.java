/*
 * Receives the session reply matched to a message sent earlier.
 */
package app.lyra;

import com.xiaomi.mirror.message.SessionMessage;

public interface ReplyCallback {

    void onReply(SessionMessage response);
}
