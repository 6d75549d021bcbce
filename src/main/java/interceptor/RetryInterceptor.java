/*
 * Runs the rest of the chain again until it reports code 1 or the message's retry budget runs out.
 */
package interceptor;

import app.lyra.RequestProcessor;
import app.lyra.Result;

import lyra.message.OutgoingMessage;

import com.xiaomi.mirror.MirrorLogger;

public class RetryInterceptor implements RequestProcessor {
    @Override
    public Result process(Request request) {
        Result result = null;
        OutgoingMessage msg = (OutgoingMessage) request.message();
        if (msg == null) {
            return () -> -1;
        }
        int retryC = msg.getRetryCount();
        MirrorLogger.info3("RetryInterceptor", "RetryInterceptor retryC = " + retryC);
        // Runs at least once and at most retryCount + 1 times; a count of 2 allows three calls,
        // and the last result, possibly null, is returned.
        do {
            result = request.handle(msg);
            if (result != null && result.errorCode() == 1) {
                break;
            }
            retryC--;
        } while (retryC >= 0);
        return result;
    }
}
