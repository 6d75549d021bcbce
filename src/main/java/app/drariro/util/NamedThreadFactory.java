/*
 * Thread factory that names each new thread prefix#n, where n counts up from 1 on an atomic
 * counter so that concurrent calls get distinct numbers.
 */
package app.drariro.util;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public final String namePrefix;

    public final AtomicInteger threadCount;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        threadCount = new AtomicInteger(1);
    }


    @Override
    public Thread newThread(Runnable r) {
        // A null prefix fails here, when a thread is created, not in the constructor.
        String name = Objects.requireNonNull(this.namePrefix) + "#" + threadCount.getAndIncrement();
        return new Thread(r, name);
    }

}
