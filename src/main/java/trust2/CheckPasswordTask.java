/*
 * Executor job behind checkPassword. It records the callback as the service's passwordCallback,
 * then sends the password at once, or after the remote auth bind connects.
 */
package trust2;

public class CheckPasswordTask implements Runnable {
    public final AuthResultCallback callback;
    public final String passwd;
    public final TrustServiceImpl owner;

    public CheckPasswordTask(TrustServiceImpl owner, AuthResultCallback callback, String passwd) {
        this.owner = owner;
        this.callback = callback;
        this.passwd = passwd;
    }

    @Override
    public void run() {
        // The callback is set before any bind, so it is already in place while the send waits in
        // the queue.
        TrustServiceImpl.setPasswordCallback(this.owner, this.callback);
        CheckPasswordRunnable runnable = new CheckPasswordRunnable(this);
        if (TrustServiceImpl.getRemoteAuth(this.owner) == null) {
            TrustServiceImpl.bindRemoteAuth(this.owner, runnable);
        } else {
            runnable.run();
        }
    }
}
