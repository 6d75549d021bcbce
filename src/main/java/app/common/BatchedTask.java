package app.common;

import android.os.Handler;

/**
 *
 * This class provides a generic implementation for aggregating multiple tasks
 * into a unified batch operation. It uses a dual timing mechanism:
 * <ul>
 *   <li><b>Maximum Delay Timer:</b> Ensures that no aggregated task batch
 *   will be delayed more than a specified maximum time.</li>
 *   <li><b>Gather Interval Timer:</b> Restarted on every new task; if no new task
 *   is received within the gather interval, the aggregated batch
 *   will be processed immediately.</li>
 * </ul>
 *
 * <p>Subclasses must implement the abstract method {@link #runBatch()}, which performs
 * the actual operation on the batch of aggregated tasks.
 * </p>
 *
 * <p>
 * Usage example:
 * <pre>
 * BatchedTask aggregatedTask = new BatchedTask("TaskTag", handler, 1000, 200) {
 *     {@literal @}Override
 *     public void runBatch() {
 *         // Implement the batch processing logic here.
 *     }
 * };
 * aggregatedTask.start();
 * </pre>
 * </p>
 */
public abstract class BatchedTask {
    private final String tag;
    private final Handler handler;

    private final long maxDelayMs;           // Maximum delay time (ms)
    private final long gatherIntervalMs;     // Gather interval time (ms)

    /**
     * scheduled and pendingCount are touched only on the handler thread, because start() posts
     * addTask and the timers use the same handler. No locking is needed.
     */
    private boolean scheduled = false;       // Indicates if the next execution is already scheduled
    private int pendingCount = 0;              // Count of pending tasks

    private final Runnable maxDelayTimer = () -> onMaxDelayTimeout();

    private final Runnable gatherTimer = () -> onGatherTimeout();

    /**
     * Default constructor, using default timers
     * (maximum delay of 1 second, gather interval of 200 milliseconds).
     *
     * @param tag   Tag used to identify this task handler
     * @param handler Handler used to schedule delayed tasks
     */
    public BatchedTask(String tag, Handler handler) {
        this(tag,handler, 1000L, 200L);
    }

    /**
     * Constructor
     *
     * @param tag               Tag used to identify this task handler
     * @param handler           Handler used to schedule delayed tasks
     * @param maxDelayMs        Maximum delay time (ms)
     * @param gatherIntervalMs  Gather interval time (ms)
     */
    public BatchedTask(String tag, Handler handler, long maxDelayMs, long gatherIntervalMs) {
        this.tag = tag;
        this.handler = handler;
        this.maxDelayMs = maxDelayMs;
        this.gatherIntervalMs = gatherIntervalMs;
        Logger2.info(tag, "Initialized - maxDelay: " + maxDelayMs
                + "ms, gatherInterval: " + gatherIntervalMs + "ms");
    }

    /**
     * Public method to start the task scheduler.
     * Posts the internal task addition method on the Handler thread to ensure thread safety.
     */
    public void start() {
        Logger2.debug(tag, "startTask called");
        // Returns at once. Counting and timer work happen later on the handler thread.
        handler.post(BatchedTask.this::addTask);
    }

    /**
     * Method to add a task.
     * Called on the Handler thread. It increments the task count and,
     * if it's the first task, starts the maximum delay timer.
     * Then, it resets the gather interval timer.
     *
     * <p>This method is for internal use only.</p>
     */
    private void addTask() {
        // With the defaults of 1000/200 ms, starts at 0, 150 and 300 ms reset the gather timer
        // each time. It fires at 500 ms and runs one batch of 3.
        pendingCount++;
        Logger2.debug(tag, "doStartTask - task count: " + pendingCount);
        // If this is the first task, schedule the maximum delay execution
        if (!scheduled) {
            scheduled = true;
            Logger2.debug(tag, "First task - starting maxDelay timer: " + maxDelayMs + "ms");
            // Armed only by the first task in a batch and never pushed back. With a start every
            // 100 ms the gather timer never lapses, and this fires at 1000 ms with about 10 tasks
            // pending.
            handler.postDelayed(maxDelayTimer, maxDelayMs);
        }
        // Remove any previously scheduled gather timer and reset it.
        handler.removeCallbacks(gatherTimer);
        // removeCallbacks and the new post together restart the gather window instead of stacking
        // timers.
        handler.postDelayed(gatherTimer, gatherIntervalMs);
        Logger2.debug(tag, "Gather interval timer reset: " + gatherIntervalMs + "ms");
    }

    /**
     * Abstract method that must be implemented by subclasses.
     * This method is called when task execution is triggered,
     * and is where the actual task processing logic should be executed.
     */
    public abstract void runBatch();

    /**
     * Method to execute the batch of tasks.
     * Removes any scheduled timers, resets the task count, and calls {@link #runBatch()} to process the tasks.
     *
     * <p>This method is for internal use only.</p>
     */
    private void executeBatch() {
        // Remove any pending timers to avoid double execution
        handler.removeCallbacks(maxDelayTimer);
        handler.removeCallbacks(gatherTimer);

        // A timer exists only after addTask, so a batch always has at least one task.
        Logger2.info(tag, "Executing task batch, aggregated: " + pendingCount);

        // Reset the state before processing the task
        scheduled = false;
        // State is reset before runBatch, so an addTask queued during runBatch opens a fresh batch
        // with its own max-delay timer.
        int count = pendingCount;
        pendingCount = 0;

        // Call subclass implementation to execute the aggregated task logic
        runBatch();
        Logger2.debug(tag, "Task execution completed - executed: " + count);
    }

    /**
     * Callback method for the gather interval timer timeout.
     * Logs the timeout event and calls {@link #executeBatch()} to process the aggregated tasks.
     *
     * <p>This method is for internal use only.</p>
     */
    private void onGatherTimeout() {
        Logger2.debug(tag, "Gather interval timeout");
        // Whichever timer fires first runs the batch and cancels the other.
        executeBatch();
    }

    /**
     * Callback method for the maximum delay timer timeout.
     * Logs the timeout event and calls {@link #executeBatch()} to process the aggregated tasks.
     *
     * <p>This method is for internal use only.</p>
     */
    private void onMaxDelayTimeout() {
        Logger2.info(tag, "Max delay timeout, aggregated: " + pendingCount);
        executeBatch();
    }
}
