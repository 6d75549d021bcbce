/*
 * Tracks the outcome of one adv request in an AtomicInteger whose monitor also serves as the lock
 * and the wait object: -1 means pending, 0 means success, and any other value is a failure code.
 * Results arrive through succeed or failWith and reach a callback attached before or after them,
 * and callers can also wait for them. release hands the reference back through its Releaser once.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class AdvConnectionReference {
    public CallbackHolder.CodeListener callback;
    public Releaser releaser;
    public final AtomicInteger state = new AtomicInteger(-1);

    public interface Releaser {
        void onRelease(AdvConnectionReference advConnectionReference);
    }

    public boolean isResolved() {
        boolean resolved;
        synchronized (this.state) {
            resolved = this.state.get() != -1;
        }
        return resolved;
    }

    public AdvConnectionReference(Releaser releaser) {
        this.releaser = releaser;
    }

    /**
     * If the reference is already resolved, the listener fires at once on the calling thread and
     * is not stored. Only a pending reference keeps the listener for succeed or failWith.
     */
    public void attachCallback(CallbackHolder.CodeListener codeListener) {
        synchronized (this.state) {
            int current = this.state.get();
            if (current == -1) {
                this.callback = codeListener;
            } else if (current == 0) {
                codeListener.onSuccess();
            } else {
                codeListener.onError(current);
            }
        }
    }

    /**
     * The releaser is cleared after the first call, so later calls, including the one from
     * finalize, do nothing.
     */
    public void release() {
        if (this.releaser != null) {
            MirrorLogger.debug3("AdvConnectionReference", "release");
            this.releaser.onRelease(this);
            this.releaser = null;
        }
    }

    @Override
    public void finalize() {
        release();
    }

    /**
     * The state is set and waiters are woken under the monitor, but the callback runs outside it.
     * A later call overwrites an earlier result.
     */
    public void failWith(int code) {
        synchronized (this.state) {
            this.state.set(code);
            this.state.notifyAll();
        }
        CallbackHolder.CodeListener codeListener = this.callback;
        if (codeListener != null) {
            codeListener.onError(code);
        }
    }

    public void succeed() {
        synchronized (this.state) {
            this.state.set(0);
            this.state.notifyAll();
        }
        CallbackHolder.CodeListener codeListener = this.callback;
        if (codeListener != null) {
            codeListener.onSuccess();
        }
    }

    public int getState() {
        return this.state.get();
    }

    /**
     * Waits at most timeoutMs ms, and only while pending. It returns -1 on timeout, and timeoutMs of 0 waits until
     * resolved. An interrupt ends the wait early, is swallowed, and the current state is returned.
     */
    public int awaitState(long timeoutMs) {
        int current;
        synchronized (this.state) {
            if (this.state.get() == -1) {
                try {
                    this.state.wait(timeoutMs);
                } catch (InterruptedException e) {
                }
            }
            current = this.state.get();
        }
        return current;
    }
}
