/*
 * Reruns a task on the main thread at a fixed interval until a condition says stop or a retry
 * limit is passed. It reports each run and the end through a callback. The counter lives on the
 * instance, so it carries over between scheduleRetry calls on the same helper.
 */
package app.mirror.util;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.mirror.MirrorLogger;

public class RetryHelper {
    public int retryCount;  // 当前已重试次数
    public final Handler handler;

    public RetryHelper() {
        this.retryCount = 0;
        // Bound to the main looper, so the task, the condition and both callbacks all run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static RetryHelper create() {
        return new RetryHelper();
    }

    /**
     * @param task          重试执行的任务
     * @param maxRetries    最大重试次数
     * @param interval      每次重试间隔（毫秒）
     * @param delayMillis   首次重试延迟时间（毫秒）
     * @param predicate     重试执行条件，true为重试，false为不需要继续重试
     * @param finishCallback     每次重试及结束时回调
     */
    public void scheduleRetry(final Runnable task,
                              final int maxRetries,
                              final long interval,
                              final long delayMillis,
                              final Condition predicate,
                              final Callback finishCallback) {
        MirrorLogger.info3("RetryHelper", "retry" + task);
        final Runnable repeatTask = new Runnable() {
            @Override
            public void run() {
                // The condition is checked before each run. The count check uses <=, so with
                // maxRetries 2 the task runs at counts 0, 1 and 2, three times, and the fourth
                // check calls onFinish.
                if (predicate.canRetry() && retryCount <= maxRetries) {
                    task.run();
                    RetryHelper.this.retryCount++;  // 增加重试计数
                    finishCallback.onRetry(RetryHelper.this.retryCount);
                    // Reposting this same Runnable keeps the loop going; onFinish runs once, on
                    // the first check that fails.
                    RetryHelper.this.handler.postDelayed(this, interval);
                } else {
                    finishCallback.onFinish();
                }
            }
        };
        this.handler.postDelayed(repeatTask, delayMillis);
    }

    public interface Condition {
        boolean canRetry();
    }

    public interface Callback {
        void onRetry(int retryTime);
        void onFinish();
    }
}
