/*
 * Keeps one process-wide Listener in a volatile static field behind static accessors; it starts as
 * a NoOpListener, so reads before any setListener get a listener that ignores events.
 */
package app.callback;

public abstract class ListenerRegistry {
    public static Listener getListener() {
        return StaticHolder.getListener();
    }

    public static void setListener(Listener listener) {
        StaticHolder.setListener(listener);
    }

    public abstract static class StaticHolder {
        public static volatile Listener listener = new NoOpListener();

        public static Listener getListener() {
            return listener;
        }

        public static Listener setListener(Listener newListener) {
            listener = newListener;
            return newListener;
        }
    }
}
