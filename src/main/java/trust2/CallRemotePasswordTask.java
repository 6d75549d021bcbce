/*
 * Executor job behind callRemotePassword. It sends the request at once when the remote auth binder
 * exists; otherwise it starts or joins the bind and queues a CallRemotePasswordRunnable to run
 * after the connection arrives.
 */
package trust2;

public class CallRemotePasswordTask implements Runnable {
    public final PasswordCallback callback;
    public final String negoId;
    public final TrustServiceImpl owner;
    /**
     * negoId holds the caller's callerId; scene and type hold businessType and level.
     */
    public final int scene;
    public final int type;

    public CallRemotePasswordTask(TrustServiceImpl owner, String negoId, PasswordCallback callback, int scene, int type) {
        this.owner = owner;
        this.negoId = negoId;
        this.callback = callback;
        this.scene = scene;
        this.type = type;
    }

    @Override
    public void run() {
        CallRemotePasswordRunnable runnable = new CallRemotePasswordRunnable(this);
        if (TrustServiceImpl.getRemoteAuth(this.owner) == null) {
            TrustServiceImpl.bindRemoteAuth(this.owner, runnable);
        } else {
            runnable.run();
        }
    }
}
