package callback.listener;

import app.distdata.DistDataClient;

/**
 * Gives onStatusChanged and onCode the same empty default. PostingResultListener wraps and extends this type.
 */
public interface FallbackResultListener extends ResultListener {
    @Override
    default void onStatusChanged(int status, String name, String message) {

    }

    @Override
    default void onCode(int code, DistDataClient client) {
    }
}
