/*
 * Continuation for CallRemotePasswordTask: once the remote auth binder is set, it runs on the
 * executor and forwards the task's saved arguments to callRemotePasswordInner.
 */
package trust2;

public class CallRemotePasswordRunnable implements Runnable {
    public final CallRemotePasswordTask task;

    public CallRemotePasswordRunnable(CallRemotePasswordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CallRemotePasswordTask callRemotePasswordTask = this.task;
        TrustServiceImpl.callRemotePasswordNow(callRemotePasswordTask.owner, callRemotePasswordTask.negoId, this.task.callback, this.task.scene, this.task.type);
    }
}
