package app.task;

/**
 * A queued connection task of a MiConnectClient, named by its id.
 */
public class TaskItem {
    public final String id;

    public TaskItem(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TaskItem{" + id + "}";
    }
}
