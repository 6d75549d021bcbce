package callback.listener;

import java.util.List;

/**
 * Gives onStatusChanged, onMessage and onList empty defaults, so implementors (lambdas too)
 * handle only onCode.
 */
public interface DefaultResultListener extends ResultListener {
    @Override
    default void onStatusChanged(int status, String name, String message) {

    }

    @Override
    default void onMessage(String message) {
    }

    @Override
    default void onList(String countValue, List<String> titles, List<String> items) {
    }
}
