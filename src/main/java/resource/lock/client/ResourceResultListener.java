/*
 * Receives RequestController's grant or rejection when no future is set.
 */
package resource.lock.client;

import app.resource.lock.AllocationResult;

public interface ResourceResultListener {
    void onGranted(AllocationResult result);

    void onRejected(AllocationResult result);
}
