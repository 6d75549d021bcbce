/*
 * Continuation for RegisterPasswordInputTask that registers the task's listener through
 * registerPasswordInputListenerInner once the remote auth binder is set.
 */
package trust2;

public class RegisterPasswordInputRunnable implements Runnable {
    public final RegisterPasswordInputTask task;

    public RegisterPasswordInputRunnable(RegisterPasswordInputTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RegisterPasswordInputTask registerPasswordInputTask = this.task;
        TrustServiceImpl.registerPasswordInput(registerPasswordInputTask.owner, this.task.listener);
    }
}
