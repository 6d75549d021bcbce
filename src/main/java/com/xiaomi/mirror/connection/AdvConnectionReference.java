package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the outcome of one advertising request. state is -1 while pending, 0 on success, and any
 * other value is an error code.
 */
public class AdvConnectionReference {
    public CallbackHolder.CodeListener callback;
    public Releaser releaser;
    public final AtomicInteger state = new AtomicInteger(-1);

    public interface Releaser {
        void onRelease(AdvConnectionReference advConnectionReference);
    }

    public boolean isResolved() {
        boolean z;
        synchronized (this.state) {
            z = this.state.get() != -1;
        }
        return z;
    }

    public AdvConnectionReference(Releaser releaser) {
        this.releaser = releaser;
    }

    /**
     * A callback attached after resolution fires immediately, inside the lock, and is not kept.
     */
    public void attachCallback(CallbackHolder.CodeListener codeListener) {
        synchronized (this.state) {
            int i = this.state.get();
            if (i == -1) {
                this.callback = codeListener;
            } else if (i == 0) {
                codeListener.onSuccess();
            } else {
                codeListener.onError(i);
            }
        }
    }

    /**
     * Idempotent: releaser is dropped after the first call, so finalize after an explicit release
     * does nothing.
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
     * The callback runs outside the lock.
     */
    public void failWith(int i) {
        synchronized (this.state) {
            this.state.set(i);
            this.state.notifyAll();
        }
        CallbackHolder.CodeListener codeListener = this.callback;
        if (codeListener != null) {
            codeListener.onError(i);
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
     * Waits at most j ms, and only while pending. It returns -1 on timeout, and j of 0 waits until
     * resolved. An interrupt ends the wait early, is swallowed, and the current state is returned.
     */
    public int awaitState(long j) {
        int i;
        synchronized (this.state) {
            if (this.state.get() == -1) {
                try {
                    this.state.wait(j);
                } catch (InterruptedException e) {
                }
            }
            i = this.state.get();
        }
        return i;
    }
}
