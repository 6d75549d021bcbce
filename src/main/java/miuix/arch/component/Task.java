/*
 * Holds a task's namespace, name, numeric id, multi-process flag and optional event names. next is
 * the one reassignable field and can link tasks into a chain.
 */
package miuix.arch.component;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public final class Task {

    public final String namespace;
    public final int taskId;
    public final String name;
    public final String[] events;
    public final boolean multiProcess;

    public Task next;

    public Task(String namespace, String name, int taskId, boolean multiProcess) {
        this.namespace = namespace;
        this.taskId = taskId;
        this.name = name;
        this.multiProcess = multiProcess;
        // Tasks built without events keep events null, so readers must check for null.
        this.events = null;
    }

    public Task(String namespace, String name, int taskId, boolean multiProcess, String[] events) {
        this.namespace = namespace;
        this.taskId = taskId;
        this.name = name;
        this.multiProcess = multiProcess;
        this.events = events;
    }
}
