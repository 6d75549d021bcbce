/*
 * Holds the one-time outcome of an asynchronous call. succeed or fail records the outcome once and
 * ignores later calls, wakes a thread blocked in await, and passes the outcome to the listener for
 * that result. A listener registered after completion is called at once through dispatchSuccess or
 * dispatchFailure, so it makes no difference whether it is set before or after the result.
 * Listeners run through executor, and both are cleared after any dispatch, so each registration
 * triggers at most one call.
 */
package connect.service;

import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class PendingResult {

    public interface SuccessListener {
        void onSuccess(Object result);
    }

    public interface FailureListener {
        void onFailure(int errorCode, String errorMessage);
    }

    public boolean done;
    public SuccessListener successListener;
    public FailureListener failureListener;
    public Object result;
    public int errorCode;
    public String errorMessage;
    public boolean succeeded;
    /**
     * Runs tasks inline on the dispatching thread, so by default listeners execute while this
     * object's monitor is held.
     */
    public Executor executor = Runnable::run;
    /**
     * Set only while a thread sits in await, so that dispatch can skip notifyAll when nobody is
     * waiting.
     */
    public boolean waiting;

    public PendingResult() {

    }

    public void succeed(Object result) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            succeeded = true;
            this.result = result;
            dispatchResult();
        }
    }

    public void fail(int errorCode, String errorMessage) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            dispatchResult();
        }
    }

    public PendingResult setSuccessListener(SuccessListener successListener) {
        synchronized (this) {
            Objects.requireNonNull(successListener);
            this.successListener = successListener;
            dispatchSuccess();
            return this;
        }
    }

    public PendingResult setFailureListener(FailureListener failureListener) {
        synchronized (this) {
            Objects.requireNonNull(failureListener);
            this.failureListener = failureListener;
            dispatchFailure();
            return this;
        }
    }

    /**
     * A timeout of 0 is passed to Object.wait(0), which blocks until notified with no time limit.
     * done and waiting are checked under the same monitor that succeed and fail hold, so a result
     * cannot slip in between the check and the wait.
     */
    public CallResult await(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be less than 0");
        }
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("could not call await in main thread");
        }
        int code;
        String message;
        synchronized (this) {
            try {
                if (!done) {
                    waiting = true;
                    this.wait(timeout);
                }
                code = errorCode;
                message = errorMessage;
                // Still not being done after waking means the wait timed out. With timeout 500 and
                // no result, this returns CallResult(-2, null), because errorMessage was never
                // set.
                if (!done) {
                    // timed out
                    code = -2;
                }
            } catch (InterruptedException exp) {
                code = -1;
                message = "occur InterruptedException when waiting for result";
            } finally {
                waiting = false;
            }
        }
        // Only the code decides the kind of result, so a failure recorded with code 0 comes back
        // as a value result holding null.
        return code == 0 ? new CallResult(result)
                : new CallResult(code, message);
    }

    /**
     * Reached from succeed and fail with the monitor already held; the inner synchronized block
     * re-enters it.
     */
    public void dispatchResult() {
        if (!done) {
            return;
        }
        synchronized (this) {
            if (waiting) {
                notifyAll();
            }
        }
        if (succeeded) {
            SuccessListener callback = this.successListener;
            if (callback != null) {
                executor.execute(() -> {
                    invokeSuccessFromDispatch(callback);
                });
            }
        } else {
            FailureListener callback = failureListener;
            if (callback != null) {
                executor.execute(() -> {
                    invokeFailureFromDispatch(callback);
                });
            }
        }
        clearListeners();
    }

    public void dispatchFailure() {
        if (!done || succeeded) {
            return;
        }
        synchronized (this) {
            if (waiting) {
                notifyAll();
            }
        }
        FailureListener callback = failureListener;
        if (callback != null) {
            executor.execute(() ->{
                invokeFailureFromSetter(callback);
            });
        }
        clearListeners();
    }

    public void invokeFailureFromDispatch(FailureListener listener) {
        listener.onFailure(errorCode, errorMessage);
    }

    public void invokeFailureFromSetter(FailureListener listener) {
        listener.onFailure(errorCode, errorMessage);
    }

    public void dispatchSuccess() {
        if (!done || !succeeded) {
            return;
        }
        synchronized (this) {
            if (waiting) {
                notifyAll();
            }
        }
        SuccessListener callback = successListener;
        if (callback != null) {
            executor.execute(() ->{
                invokeSuccessFromSetter(callback);
            });
        }
        clearListeners();
    }

    public void invokeSuccessFromDispatch(SuccessListener listener) {
        listener.onSuccess(result);
    }

    public void invokeSuccessFromSetter(SuccessListener listener) {
        listener.onSuccess(result);
    }

    /**
     * Runs after every dispatch, so a listener for the other outcome that was registered before
     * completion is dropped without being called.
     */
    public void clearListeners() {
        synchronized (this) {
            failureListener = null;
            successListener = null;
        }
    }
}
