/*
 * Requests a resource lock for one client and business id through ResourceServiceFactory and
 * tracks whether it is held. startRequest builds a ResourceRequest once and reuses it.
 * RequireListener and ReleaseListener reach the private fields through the static accessors and
 * make their writes through runOnHandler, so those writes land on the inherited handler's thread.
 * isAvailable reflects grantedType, which a grant sets and a release clears.
 */
package app.lyra2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.common.Logger2;

import com.xiaomi.resource.lock.common.Resource;

import request.RequestController;
import resource.lock.client.ResourceRequest;
import resource.service.ResourceServiceFactory;

public class ResourceLockRequestController extends RequestController {
    /**
     * Returned by both getTag and getTag2, so the listener classes log under the same tag.
     */
    private static String TAG = "ResourceLockRequestController";

    public interface ResourceReleaseCallback {
        void onResourceReleased();
    }

    private Context context;
    private String packageName;
    private String clientId;
    private String bizId;
    private ResourceReleaseCallback listener;
    private ResourceRequest resource;
    private String grantedType;

    public ResourceLockRequestController(Context context, String packageName,
                                         String clientId, String bizId, Handler handler,
                                         ResourceReleaseCallback listener) {
        super(handler);
        this.packageName = packageName;
        this.context = context;
        this.clientId = clientId;
        this.bizId = bizId;
        this.listener = listener;
    }

    public static String getTag2() {
        return TAG;
    }

    public static String getPackageName(ResourceLockRequestController controller) {
        return controller.packageName;
    }

    public static ResourceReleaseCallback getListener(ResourceLockRequestController controller) {
        return controller.listener;
    }

    /**
     * postTask, postGranted and postFailed all go through runOnHandler, so each task either runs
     * at once or is queued on the handler.
     */
    public static void postTask(ResourceLockRequestController controller, Runnable task) {
        controller.runOnHandler(task);
    }

    /**
     * RequestController's rule: inline when already on the handler's looper, else posted; so a
     * grant is recorded before notifyResult's callbacks read it, on either thread.
     */
    private void runOnHandler(Runnable task) {
        if (handler.getLooper() != Looper.myLooper()) {
            handler.post(task);
        } else {
            task.run();
        }
    }

    public static String setGrantedType(ResourceLockRequestController controller, String grantedType) {
        controller.grantedType = grantedType;
        return grantedType;
    }

    public static ResourceRequest setResource(ResourceLockRequestController controller, ResourceRequest resource) {
        controller.resource = resource;
        return resource;
    }

    public static void postGranted(ResourceLockRequestController controller, Runnable task) {
        controller.runOnHandler(task);
    }

    public static void reportResult(ResourceLockRequestController controller, boolean success, int code) {
        controller.notifyResult(success, code);
    }

    public static void postFailed(ResourceLockRequestController controller, Runnable task) {
        controller.runOnHandler(task);
    }

    public static void reportFailure(ResourceLockRequestController controller, boolean success, int code) {
        controller.notifyResult(success, code);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isAvailable() {
        // True from a recorded grant until a release clears grantedType; a rejection clears only
        // the request, so an earlier grant stays.
        return grantedType != null;
    }

    @Override
    public void startRequest(Bundle data) {
        // requested resource type
        String reqResType = null;
        if (data != null) {
            reqResType = data.getString("resource_request_type");
        }
        // A missing bundle, a missing key or any type other than the two channel-only values is
        // requested as "res:none"; for example, "res:channel_p2p" becomes "res:none".
        if (!"res:channel_p2p_only".equals(reqResType) &&
                !"res:channel_wlan_only".equals(reqResType)) {
            reqResType = "res:none";
        }

        Logger2.debug(TAG, "requireResource type:" + reqResType);

        // request
        if (null == this.resource) {
            this.resource = new ResourceRequest.Builder(context, clientId)
                    .setResource(new Resource(reqResType))
                    .setRemoteDeviceId(packageName)
                    .setTag(bizId)
                    .setListener(new ReleaseListener(this))
                    .build();
        }
        // Each call passes a new RequireListener, while the ReleaseListener stays attached to the
        // built request.
        ResourceServiceFactory.getInstance(context).requireResource(resource, new RequireListener(this));
    }

    public String getGrantedType() {
        return grantedType;
    }

    public void releaseResource() {
        // Runs on the handler, so it is ordered with the listeners' writes. With no stored request
        // it does nothing, and grantedType is left as it is.
        runOnHandler(() -> {
            if (null != this.resource) {
                Logger2.debug(TAG, "releaseResource");
                ResourceServiceFactory.getInstance(this.context).releaseResource(this.resource);
                this.resource = null;
                this.grantedType = null;
            }
        });
    }


}
