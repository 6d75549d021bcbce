/*
 * Release callback for one ResourceLockRequestController. It calls the controller's release
 * callback, if one is set, and then clears the granted type and the request on the controller's
 * handler, so isAvailable turns false and the next startRequest builds a new request.
 */
package app.lyra2;

import app.common.Logger2;
import app.resource.lock.ResourceLockCallback;

public class ReleaseListener implements ResourceLockCallback {

    private final ResourceLockRequestController controller;

    public ReleaseListener(ResourceLockRequestController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(String first, String second, String third, String fourth) {
        Logger2.debug(ResourceLockRequestController.getTag2(),
                "onReleaseResource: " + ResourceLockRequestController.getPackageName(controller));
        if (null != ResourceLockRequestController.getListener(controller)) {
            ResourceLockRequestController.getListener(controller).onResourceReleased();
        }
        ResourceLockRequestController.postTask(controller, () -> {
            ResourceLockRequestController.setGrantedType(controller, null);
            ResourceLockRequestController.setResource(controller, null);
        });
    }

}
