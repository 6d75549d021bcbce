/*
 * A one-shot Future whose producer completes it once with setSuccess, setFailure or cancel, while
 * get blocks on the shared lock monitor until done is set. Every completing call checks done under
 * the lock, so only the first one counts, and each wakes all waiters with notifyAll. get then
 * reads, in order of precedence, the canceled flag, the failure, and finally the result.
 */
package com.xiaomi.mirror.resource;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultFuture<T> implements Future<T> {

    public ResultFuture() {
    }

    /**
     * Creates a future that has already failed, so get throws at once.
     */
    public ResultFuture(Throwable cause) {
        setFailure(cause);
    }

    public T result;
    public Throwable cause;

    @SuppressWarnings("FieldCanBeLocal")
    public final Object lock = new Object();
    public volatile boolean done;
    public volatile boolean canceled;

    public Runnable onCanceled;

    public Throwable cause() {
        return cause;
    }

    public void done() {
        this.done = true;
    }

    public T result() {
        return result;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Unlocked fast path; the check is repeated under the lock because another thread may
        // complete the future in between.
        if (isDone()) return false;

        synchronized (lock) {
            if (isDone()) return false;
            cancel();
            if (onCanceled != null) {
                // Runs on the cancelling thread while the lock is still held, before waiters are
                // woken.
                onCanceled.run();
            }
            lock.notifyAll();
        }
        return true;
    }

    public void cancel() {
        done();
        canceled = true;
    }

    @Override
    public boolean isCancelled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (!isDone()) {
                lock.wait();
            }
            if (isCancelled()) {
                throw new CancellationException();
            }
            Throwable cause = cause();
            if (cause != null) {
                // An ExecutionException given as the cause is rethrown as is rather than wrapped a
                // second time.
                if (cause instanceof ExecutionException) {
                    throw (ExecutionException) cause;
                }
                throw new ExecutionException(cause);
            }
            return result();
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        synchronized (lock) {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            // Waits in slices until done or the time is spent, recomputing the remaining
            // nanoseconds after each wakeup; with a 2-second timeout and a wakeup after 0.5 s,
            // left becomes about 1.5 s.
            for (long left = unit.toNanos(timeout); !isDone() && left > 0; left = deadline - System.nanoTime()) {
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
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
                }
                throw new ExecutionException(cause);
            }
            return result();
        }
    }

    public void setFailure(Throwable cause) {
        synchronized (lock) {
            // Later completions are ignored; a null cause still marks the future done, so get then
            // returns the stored result, which is null.
            if (isDone()) return;

            this.cause = cause;
            done();
            lock.notifyAll();
        }
    }

    public void setSuccess(T result) {
        synchronized (lock) {
            if (isDone()) return;

            this.result = result;
            done();
            lock.notifyAll();
        }
    }

    public void setOnCanceled(Runnable onCanceled) {
        this.onCanceled = onCanceled;
    }
}
