/*
 * Continuation for CheckPasswordTask that sends the task's passwd through checkPasswordInner once
 * the remote auth binder is ready.
 */
package trust2;

public class CheckPasswordRunnable implements Runnable {
    public final CheckPasswordTask task;

    public CheckPasswordRunnable(CheckPasswordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CheckPasswordTask checkPasswordTask = this.task;
        TrustServiceImpl.checkPasswordWith(checkPasswordTask.owner, this.task.passwd);
    }
}
