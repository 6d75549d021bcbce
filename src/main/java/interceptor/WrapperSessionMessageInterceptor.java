/*
 * Gives a session message whose session ID is 0 an ID before passing it on, so later steps see a
 * nonzero ID.
 */
package interceptor;

import app.lyra.Result;
import app.lyra.RequestProcessor;

import app.mirror.util.RandomUtils;

import lyra.message.OutgoingMessage;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.SessionMessage;

public class WrapperSessionMessageInterceptor implements RequestProcessor {
    @Override
    public Result process(Request request) {
        OutgoingMessage msg = (OutgoingMessage) request.message();
        if (msg.getMessage() instanceof SessionMessage) {
            SessionMessage message = (SessionMessage) msg.getMessage();
            if (message.getSessionId() == 0) {
                // A nonzero sequence ID is reused as the session ID, so sequence 42 gives session
                // 42; otherwise a random long is drawn.
                if (msg.getSequenceId() != 0) {
                    message.setSessionId(msg.getSequenceId());
                } else {
                    message.setSessionId(RandomUtils.nextRandomLong());
                }
                MirrorLogger.info3("WrapperSessionMessageInterceptor", "set sessionId " + message.getSessionId());
            }
        }
        return request.handle(msg);
    }
}
