/*
 * Result listener for one ResourceLockRequestController. A grant records the granted resource type
 * and reports success with code 0; a rejection drops the stored request and reports failure with
 * code -101.
 */
package app.lyra2;

import app.common.Logger2;
import app.resource.lock.AllocationResult;
import resource.lock.client.ResourceResultListener;

public class RequireListener implements ResourceResultListener {

    private final ResourceLockRequestController controller;

    public RequireListener(ResourceLockRequestController controller) {
        this.controller = controller;
    }

    @Override
    public void onGranted(AllocationResult allocationResult) {
        // Read before posting, so the task captures the type from this result.
        String resourceType = allocationResult.getAvailableResource().getType();
        Logger2.debug(ResourceLockRequestController.getTag2(), "requireResource onGranted: " + ResourceLockRequestController.getPackageName(controller) + " resType:" + resourceType);

        // The granted type is recorded through the handler ahead of the result, which the
        // handler reports after it, so the callbacks see the grant.
        ResourceLockRequestController.postGranted(controller, () -> {
            ResourceLockRequestController.setGrantedType(controller, resourceType);
        });
        ResourceLockRequestController.reportResult(controller, true, 0);
    }

    @Override
    public void onRejected(AllocationResult allocationResult) {
        Logger2.debug(ResourceLockRequestController.getTag2(), "requireResource onFailed: " + ResourceLockRequestController.getPackageName(controller));

        // Dropping the request makes the next startRequest build a new one instead of sending the
        // rejected one again.
        ResourceLockRequestController.postFailed(controller, () -> {
            ResourceLockRequestController.setResource(controller, null);
        });
        ResourceLockRequestController.reportFailure(controller, false, -101);
    }
}
