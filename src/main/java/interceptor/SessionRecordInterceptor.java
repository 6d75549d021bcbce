/*
 * Sends the message down the chain first. Then, for a session message with a nonzero session ID
 * and a send task, it registers that task as the callback for the device and session.
 */
package interceptor;

import app.lyra.Result;
import app.lyra.SessionMessageHandler;
import app.lyra.RequestProcessor;

import lyra.message.OutgoingMessage;

import com.xiaomi.mirror.message.SessionMessage;

public class SessionRecordInterceptor implements RequestProcessor {
    @Override
    public Result process(Request request) {
        OutgoingMessage msg = (OutgoingMessage) request.message();
        Result result = request.handle(msg);
        if (msg.getMessage() instanceof SessionMessage) {
            if (((SessionMessage) msg.getMessage()).getSessionId() != 0L && msg.getSendTask() != null) {
                SessionMessageHandler.getInstance().putCallback(msg.getDeviceId(), (SessionMessage) msg.getMessage(), msg.getSendTask());
            }
        }
        return result;
    }
}
