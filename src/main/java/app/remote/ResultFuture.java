/*
 * A Future that is completed from outside: a producer calls setResult or setException, or a caller
 * cancels it, and blocked get calls then wake up. Every completion happens under the lock object,
 * and the first one wins; later setResult, setException or cancel calls are ignored. The done and
 * cancelled flags are volatile, so isDone and isCancelled can be read without the lock.
 */
package app.remote;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// 由外部设置结果或异常的 Future
public class ResultFuture<T> implements Future<T> {
    public final Object lock = new Object();
    public volatile boolean cancelled;
    public volatile boolean done;
    public Object result;
    public Throwable exception;
    /**
     * Only cancel runs this callback, and it does so while holding the lock. setResult and
     * setException do not invoke it.
     */
    public Runnable doneCallback;

    public ResultFuture() {
    }

    public ResultFuture(Throwable exception) {
        setException(exception);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A quick check without the lock. It is repeated under the lock because another thread may
        // complete the future in between.
        if (isDone()) {
            return false;
        }

        synchronized (lock) {
            if (isDone()) {
                return false;
            }
            // markCancelled sets done and then cancelled, both under the lock, so a waiting get
            // sees both flags together.
            markCancelled();
            if (doneCallback != null) {
                doneCallback.run();
            }
            lock.notifyAll();
        }

        return true;
    }

    public void markDone() {
        done = true;
    }

    public void markCancelled() {
        markDone();
        cancelled = true;
    }

    public Throwable cause() {
        return exception;
    }

    public void setException(Throwable exception) {
        synchronized (lock) {
            // A future that is already done keeps its first outcome, and this exception is dropped
            // without notice.
            if (!isDone()) {
                this.exception = exception;
                markDone();
                lock.notifyAll();
            }
        }
    }

    public void setDoneCallback(Runnable callback) {
        doneCallback = callback;
    }

    public void setResult(Object result) {
        synchronized (lock) {
            if (!isDone()) {
                this.result = result;
                markDone();
                lock.notifyAll();
            }
        }
    }

    /**
     * This is an unchecked cast of the stored Object. A wrong type fails only where the caller
     * uses the value.
     */
    public T getResult() {
        return (T) result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            // The loop is needed because wait can return without a notify. It exits once any
            // completion path has set done.
            while (!isDone()) {
                lock.wait();
            }
            if (isCancelled()) {
                throw new CancellationException();
            }
            Throwable cause = cause();
            if (cause != null) {
                // An ExecutionException passed to setException is rethrown as it is, not wrapped a
                // second time.
                if (cause instanceof ExecutionException) {
                    throw (ExecutionException) cause;
                } else {
                    throw new ExecutionException(cause);
                }
            }
            return getResult();
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        synchronized (lock) {
            // The wait is bounded by a fixed deadline, and left is recomputed after each wake-up,
            // so early wake-ups don't extend the total. For example, with a 100 ms timeout and a
            // wake-up at 40 ms, the next wait is about 60 ms. A timeout of zero or less skips
            // waiting entirely.
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            for (long left = unit.toNanos(timeout); !isDone() && left > 0; left = deadline - System.nanoTime()) {
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            // Cancellation and failure are checked only after the timeout check, so a future that
            // is still unfinished always gives TimeoutException.
            if (!isDone()) {
                throw new TimeoutException();
            }
            if (isCancelled()) {
                throw new CancellationException();
            }
            Throwable cause = cause();
            if (cause != null) {
                if (cause instanceof ExecutionException) {
                    throw (ExecutionException) cause;
                } else {
                    throw new ExecutionException(cause);
                }
            }
            return getResult();
        }
    }
}
