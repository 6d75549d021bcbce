/*
 * Executor job behind registerPasswordInputListener. It stores negoId as the service's request
 * token, then registers the listener at once, or after the remote auth bind connects.
 */
package trust2;

public class RegisterPasswordInputTask implements Runnable {
    public final PasswordInputListener listener;
    public final String negoId;
    public final TrustServiceImpl owner;

    public RegisterPasswordInputTask(TrustServiceImpl owner, String negoId, PasswordInputListener listener) {
        this.owner = owner;
        this.negoId = negoId;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The token is stored even if the bind later fails, so a following cancelRemotePassword
        // sends this negoId.
        TrustServiceImpl.setRequestToken(this.owner, this.negoId);
        RegisterPasswordInputRunnable runnable = new RegisterPasswordInputRunnable(this);
        if (TrustServiceImpl.getRemoteAuth(this.owner) == null) {
            TrustServiceImpl.bindRemoteAuth(this.owner, runnable);
        } else {
            runnable.run();
        }
    }
}
