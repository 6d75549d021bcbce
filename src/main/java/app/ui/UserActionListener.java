package app.ui;

/**
 * UserActionListener, which should be implemented and assigned to RemoteControlView to listen
 * for remote control view actions.
 */
public interface UserActionListener {

    /**
     * Called with a key action.
     * @param key Key code of the action.
     */
    void onKeyAction(int key);

    /**
     * Called on dismiss.
     */
    void onDismiss();
}
