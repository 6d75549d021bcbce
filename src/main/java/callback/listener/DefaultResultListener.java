package callback.listener;

/**
 * Gives onStatusChanged an empty default, so implementors handle only the other three callbacks.
 */
public interface DefaultResultListener extends ResultListener {
    @Override
    default void onStatusChanged(int status, String name, String message) {

    }
}
