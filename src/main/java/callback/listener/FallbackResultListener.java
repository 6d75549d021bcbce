package callback.listener;

/**
 * Gives onStatusChanged the same empty default. PostingResultListener wraps and extends this type.
 */
public interface FallbackResultListener extends ResultListener {
    @Override
    default void onStatusChanged(int status, String name, String message) {

    }
}
