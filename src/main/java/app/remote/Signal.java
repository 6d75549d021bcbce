/*
 * One-shot flag that one thread sets and another waits on for a limited time. Both methods check
 * the volatile flag before entering the monitor and again inside it, so a signal sent before await
 * makes await return at once.
 */
package app.remote;

// 一次性信号，等待方可指定超时
public class Signal {
    public volatile Boolean signaled = false;

    public void signal() {
        if (!signaled) {
            synchronized (this) {
                if (!signaled) {
                    signaled = true;
                    notify();
                }
            }
        }
    }

    public void await(long timeout) {
        if (!signaled) {
            synchronized (this) {
                if (!signaled) {
                    try {
                        // Returns after a notify or after the timeout, with no way to tell which.
                        // A timeout of 0 waits without limit.
                        wait(timeout);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
