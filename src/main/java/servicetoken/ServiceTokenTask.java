/*
 * Runs service-token operations off the caller's thread. Subclasses of ServiceTokenCall implement
 * perform, and executeAsync schedules it on one static executor shared by all calls.
 */
package servicetoken;

import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.util.concurrent.Executor;

import threads.ExecutorFactory;

public abstract class ServiceTokenTask {
    public static volatile Executor executor = ExecutorFactory.create(3, "ServiceTokenOp");

    public static Executor getExecutor() {
        return executor;
    }

    public static abstract class ServiceTokenCall {
        public abstract ServiceTokenResult perform();

        // Runs the call on the shared executor and hands its result or failure to the returned future.
        public ServiceTokenFuture executeAsync() {
            final ServiceTokenFuture result = new ServiceTokenFuture(null);
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable routes errors as well as exceptions into the future, so
                    // the failure reaches whoever reads the future instead of escaping on the
                    // executor thread.
                    try {
                        result.setResult(perform());
                    } catch (Throwable e) {
                        result.setException(e);
                    }
                }
            });
            return result;
        }
    }
}
