/*
 * Forwards onMessage and onList to a wrapped FallbackResultListener. When a Handler is set, each
 * call is posted so the delegate runs later on that handler's thread; with a null handler the
 * delegate is called at once on the caller's thread. onCode and onStatusChanged are never
 * forwarded to the delegate.
 */
package callback.listener;

import android.os.Handler;

import app.distdata.DistDataClient;

import java.util.List;

public class PostingResultListener implements FallbackResultListener {
    public final Handler handler;

    public final FallbackResultListener delegate;
    public PostingResultListener(Handler handler, FallbackResultListener callback) {
        this.handler = handler;
        this.delegate = callback;
    }

    @Override
    public void onMessage(String message) {
        if (handler != null) {
            handler.post(() -> delegate.onMessage(message));
        } else {
            delegate.onMessage(message);
        }
    }

    @Override
    public void onCode(int code, DistDataClient client) {
    }

    @Override
    public void onList(String countValue, List<String> titles, List<String> items) {
        if (handler != null) {
            // The lambda captures the list references rather than copies, so changes the caller
            // makes before the posted run executes are seen by the delegate.
            handler.post(() -> delegate.onList(countValue, titles, items));
        } else {
            delegate.onList(countValue, titles, items);
        }
    }
}
