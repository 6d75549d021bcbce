/*
 * The object's monitor guards completion: the first setDone or setFailed wins, and each later call
 * returns without effect. A latch releases callers blocked in get, while the listener is read
 * inside the lock and called outside it, so a callback that calls back into the task does not run
 * under the lock. setResult, succeed, setException and fail only forward to the two completion
 * paths.
 */
package app.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A reply that arrives later over IDM: completed once, with a result or a failure. The listener
 * is told once, whether it is set before or after completion; get waits for it.
 */
public class RecvTask {
    private final CountDownLatch latch = new CountDownLatch(1);
    private Object result;
    private Throwable failure;
    private boolean done;
    private ResultListener listener;

    public interface ResultListener<T> {
        void onSuccess(RecvTask task, T result);

        void onFailure(RecvTask task, Throwable e);
    }

    public RecvTask setDone(Object response) {
        return complete(response, null);
    }

    public RecvTask setFailed(Throwable e) {
        return complete(null, e);
    }

    public RecvTask setResult(Object response) {
        return setDone(response);
    }

    public RecvTask succeed(Object response) {
        return setDone(response);
    }

    public RecvTask setException(Throwable e) {
        return setFailed(e);
    }

    public RecvTask fail(Throwable e) {
        return setFailed(e);
    }

    private RecvTask complete(Object response, Throwable e) {
        ResultListener toCall;
        synchronized (this) {
            if (done) {
                return this;
            }
            done = true;
            result = response;
            failure = e;
            // A listener set at the same moment as completion is told by exactly one side: here if
            // it was set first, or by setResultListener if it sees done.
            toCall = listener;
        }
        // The latch is counted down before the listener runs, so a listener that calls get does
        // not block.
        latch.countDown();
        notifyListener(toCall);
        return this;
    }

    @SuppressWarnings("unchecked")
    private void notifyListener(ResultListener toCall) {
        if (toCall == null) {
            return;
        }
        // A failure of null counts as success, so setFailed(null) reports onSuccess with a null
        // result.
        if (failure != null) {
            toCall.onFailure(this, failure);
        } else {
            toCall.onSuccess(this, result);
        }
    }

    public void setResultListener(ResultListener resultListener) {
        boolean finished;
        synchronized (this) {
            listener = resultListener;
            finished = done;
        }
        if (finished) {
            notifyListener(resultListener);
        }
    }

    public synchronized boolean isDone() {
        return done;
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out first, and the task stays pending; a later
        // completion still releases other waiters.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("RecvTask timeout");
        }
        if (failure != null) {
            // The stored failure is wrapped, so callers find it with getCause().
            throw new ExecutionException(failure);
        }
        return result;
    }
}
