/*
 * Builds daemon threads named by formatting a shared pattern with a counter that starts at 1 and
 * increments atomically per thread. Two concurrent callers therefore never receive the same
 * number.
 */
package app.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCounter;
    public final String namePattern;

    public NamedThreadFactory(String namePattern) {
        this.threadCounter = new AtomicInteger(1);
        this.namePattern = namePattern;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The pattern must accept one integer argument; for example "worker-%d" gives "worker-1",
        // then "worker-2".
        Thread th = new Thread(r, String.format(namePattern, threadCounter.getAndIncrement()));
        // Daemon threads do not keep the JVM running once all non-daemon threads have finished.
        th.setDaemon(true);
        return th;
    }
}
