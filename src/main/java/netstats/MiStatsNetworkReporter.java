/*
 * Network callback listener that turns each start, failure and progress notification into a
 * NetEvent. It hands that event to BaseReporter.getInstance().trackServiceQuality, catching and
 * logging any exception the reporter throws.
 */
package netstats;

import app.callback.Listener;
import app.debug.DebugLogger;

import java.net.SocketTimeoutException;

public class MiStatsNetworkReporter implements Listener {

    @Override
    public void onStart(String scope, String streamId, String url) {
        // Uses the current time rather than a request timestamp, and sets no result type or
        // response code.
        NetEvent event = new NetEvent.Builder()
                .url(url)
                .timestamp(System.currentTimeMillis())
                .build();
        reportEvent(event);
    }

    @Override
    public void onFailure(String scope, String streamId, String url, long requestTimestamp, Exception exception, Integer code) {
        // 1 = failed, 2 = timeout
        int resultType = 1;
        // instanceof also matches subclasses of SocketTimeoutException; any other exception counts
        // as a plain failure.
        if (exception instanceof SocketTimeoutException) {
            resultType = 2;
        }

        // exception must be non-null, because its class's simple name becomes the tag.
        NetEvent.Builder builder = new NetEvent.Builder()
                .url(url)
                .timestamp(requestTimestamp)
                .exceptionTag(exception.getClass().getSimpleName())
                .resultType(resultType)
        ;
        // A null code leaves the builder's response code unset.
        if (code != null) {
            builder.responseCode(code);
        }

        NetEvent event = builder.build();
        reportEvent(event);
    }

    @Override
    public void onProgress(String scope, String streamId, String url, long requestTimestamp, int responseCode, int progress) {
        // Result type 0 falls through to SUCCESS in OneTrackReporter's mapping.
        NetEvent event = new NetEvent.Builder()
                .url(url)
                .timestamp(requestTimestamp)
                .responseCode(responseCode)
                .resultType(0)
                .build();
        reportEvent(event);
    }

    public final void reportEvent(NetEvent event) {
        try {
            BaseReporter.getInstance().trackServiceQuality(event);
        } catch (Exception e) {
            DebugLogger.error("MiStatsNetworkReporter", "Why does trackNetAvailable() throw exception?", e);
        }
    }
}
