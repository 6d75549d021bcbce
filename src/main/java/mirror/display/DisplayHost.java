/*
 * Contract for a display endpoint: activity, state, config, port and screen id, closing, and a
 * close listener. Nested callbacks report display changes, opens and closes.
 */
package mirror.display;

public interface DisplayHost {
    boolean isActive();

    DisplayConfig getConfig();

    boolean close();

    void setListener(DisplayCloseListener listener);

    interface DisplayChangeListener {
        void onDisplayChanged(DisplayHost display);
    }

    interface OpenCallback {
        void onOpen(MirrorDisplay display);
    }

    interface DisplayCloseListener {
        void onDisplayClosed(DisplayHost display);
    }

    int getState();

    int getPort();

    int getScreenId();
}
