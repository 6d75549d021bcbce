/*
 * Base for a request that makes some condition true, with isAvailable as the check and
 * startRequest to bring it about. Requests that arrive while one is in progress queue their
 * callbacks, and only one startRequest runs. The subclass calls notifyResult, which returns the
 * state to IDLE and notifies every queued callback. Callbacks and state are only changed through
 * runOnHandler, on the handler's looper.
 */
package request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.common.Logger2;

public abstract class RequestController {
    /**
     * Callbacks waiting on the current request; emptied each time a result is delivered.
     */
    private List callbacks = new ArrayList();
    protected Handler handler;
    private State state;

    public enum State {
        IDLE,
        REQUESTING
    }

    public RequestController(Handler handler) {
        this.state = State.IDLE;
        this.handler = handler;
    }

    private void notifyFailed(int failCode) {
        // Copying and clearing before dispatch means a callback that requests again is queued for
        // a new round rather than notified in this one.
        List list = new ArrayList(this.callbacks);
        this.callbacks.clear();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ((Callback) it.next()).onFailed(failCode);
        }
    }

    public final void notifyResult(boolean success, int failCode) {
        runOnHandler(() -> {
            Logger2.debug(getTag(), "notifyResult success:" + success + " failCode:" + failCode);
            // State is reset before callbacks run, so a callback that requests again starts a
            // fresh startRequest.
            this.state = State.IDLE;
            if (success) {
                notifySuccess();
            } else {
                notifyFailed(failCode);
            }
        });
    }

    private void notifySuccess() {
        List list = new ArrayList(this.callbacks);
        this.callbacks.clear();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ((Callback) it.next()).onSuccess();
        }
    }

    public abstract String getTag();

    protected abstract boolean isAvailable();

    void runOnHandler(Runnable runnable) {
        // Runs inline when already on the handler's looper and posts otherwise, so the order stays
        // the same whichever thread calls.
        if (this.handler.getLooper() != Looper.myLooper()) {
            this.handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public void request(Callback callback) {
        requestWithNeed(callback, true);
    }

    /**
     * With needRequest false, this only checks availability. It fails with -1 instead of starting a request.
     */
    public void requestWithNeed(final Callback callback, final boolean needRequest) {
        Logger2.debug(getTag(), "request. needRequest:" + needRequest);
        runOnHandler(() -> {
            if (isAvailable()) {
                Logger2.debug(getTag(), "avaliable success");
                callback.onSuccess();
            } else if (!needRequest) {
                Logger2.debug(getTag(), "failed not needRequest.");
                callback.onFailed(-1);
            } else {
                Logger2.debug(getTag(), "need request, add callback");
                this.callbacks.add(callback);
                if (this.state == State.IDLE) {
                    this.state = State.REQUESTING;
                    Logger2.debug(getTag(), "requestImpl");
                    // Only the callback that found the state IDLE supplies the extras; callbacks
                    // queued while REQUESTING have theirs ignored.
                    startRequest(callback.getExtra());
                } else {
                    Logger2.debug(getTag(), "requesting, wait.");
                }
            }
        });
    }

    protected abstract void startRequest(Bundle bundle);

    public interface Callback {
        default Bundle getExtra() {
            return null;
        }

        void onFailed(int failCode);

        void onSuccess();
    }
}
