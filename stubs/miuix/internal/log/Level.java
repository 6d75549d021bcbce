// Stand-in for the OS vendor UI library's log levels (miuix.internal.log.Level).
package miuix.internal.log;

public enum Level {
    VERBOSE(android.util.Log.VERBOSE), DEBUG(android.util.Log.DEBUG), INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN), ERROR(android.util.Log.ERROR);

    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
