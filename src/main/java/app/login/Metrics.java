package app.login;

/**
 * Singleton class to provide functionalities for setting/incrementing of metrics
 * <p>
 * Setup
 * <p>
 * This class is able to hold client's implementation of {@link  Metrics.Counter}.
 * By default the class will use {@link Metrics.NoOpCounter} to do nothing upon {@link Metrics.Counter#increment} call.
 * <p>
 * If defining custom counter, it will be a similar flow as below:
 * <p>
 * <code>
 * // define counter
 * class CustomCounter implements Metrics.Counter {
 *     void increment() {
 *        // increase counter by 1
 *     }
 * }
 * <p>
 * // register in set up step
 * Metrics.counter = new CustomCounter();
 * <p>
 * // upon needed
 * Metrics.increment()
 * </code>
 * <p>
 * {@link  Metrics#counter} is defined as volatile public static, make sure to set it the before it's being
 * used and is accessible by the class issuing the {@link Metrics#increment} call.
 */
public abstract class Metrics {

    /**
     * increment() calls this without locking, so implementations used from several threads must be
     * thread-safe themselves.
     */
    public interface Counter {
        void increment();
    }

    /**
     * A no-op counter that provides default implementation to avoid addressing null value
     */
    public static class NoOpCounter implements Counter {
        @Override
        public void increment() {
        }
    }

    /**
     * One shared instance. Assigning null to counter makes increment() throw NullPointerException.
     */
    public static final Counter noOpCounter = new NoOpCounter();

    // volatile so that a newly assigned counter is visible to all threads
    public static volatile Counter counter = noOpCounter;

    /**
     * Increments counter by 1
     */
    public static void increment() {
        // Uses whichever counter was assigned last, read once per call from the volatile field.
        counter.increment();
    }

}
