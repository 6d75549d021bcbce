/*
 * Tracks one resource-lock request and turns content-provider notifications into results.
 * registerResourceListener arms an optional timeout on a private handler thread and registers
 * content observers on the request's own notify URI and, when listenOther is set, on the shared
 * release URI. The nested ResourceObserver matches each changed URI and dispatches it to
 * handleRequireResult, handleRelease or handleOnReleaseResource. A grant or rejection completes
 * the future if one is set, otherwise it reaches the result listener, while release events go to
 * the status listener. A timeout builds a synthetic require-result URI carrying the TIMEOUT code
 * and passes it through the same result path.
 */
package resource.lock.client;

import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import app.resource.lock.AllocationResult;
import app.resource.lock.ResourceLockCallback;
import app.resource.lock.ResourceLockLog;
import app.resource.lock.ResourceLockUris;
import com.xiaomi.resource.lock.common.Resource;
import threading.HandlerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestController {
    public final Context context;
    public final String bizId;
    public String packageName;
    public String remoteDeviceId;
    /**
     * Copied into each AllocationResult as its service name.
     */
    public String requestTag;
    /**
     * Built as packageName + "_" + bizId, e.g. "com.demo_cast"; it is the path segment under
     * notify that carries this request's own notifications.
     */
    public final String resourceKey;
    /**
     * Zero or negative means no timeout message is scheduled.
     */
    public long timeoutMillis;
    public ResourceResultListener callback;
    public ResourceLockCallback statusListener;
    /**
     * When set, it takes precedence over callback: results complete it and the listener is not
     * called.
     */
    public CompletableFuture future;
    public ContentObserver selfObserver;
    /**
     * Must be set before registerResourceListener, where it decides whether the second observer is
     * registered; cancelMonitor clears it.
     */
    public boolean listenOther;
    public ContentObserver otherObserver;

    public HandlerFactory.HandlerHolder handlerHolder;
    public Handler handler;
    public ExecutorService executor;


    public RequestController(Context context, ResourceRequest request) {
        this.context = context;
        this.bizId = request.getBizId();
        this.packageName = request.getPackageName();
        this.requestTag = request.getTag();
        // The key is fixed at construction, so assigning packageName later does not change the
        // URIs the observers listen on.
        this.resourceKey = buildResourceKey(request.getPackageName(), request.getBizId());
        this.remoteDeviceId = request.getRemoteDeviceId();
        // The handler has to exist before registerResourceListener, which uses it for the timeout
        // message and as the observers' callback handler.
        initHandler();
    }

    public void setListenOther(boolean listenOther) {
        this.listenOther = listenOther;
    }

    public final String buildResourceKey(String packageName, String bizId) {
        return packageName + "_" + bizId;
    }

    public final void initHandler() {
        // Only what == 1, the message sent by registerResourceListener, triggers the timeout path;
        // every message returns true so no other handling follows.
        handlerHolder = HandlerFactory.createHandler("resource_lock_countdown", msg -> {
                    int what = msg.what;
                    ResourceLockLog.debug("RequestController", "received timeout msg, msg.what=" + what + ", thread=" + Thread.currentThread().getName());
                    if (what == 1) {
                        // The self observer is removed first so that a real result arriving after
                        // the timeout is not delivered as a second result.
                        unregister();
                        // The synthetic URI carries this request's own remote device id, so it
                        // passes the device check in handleRequireResult; it has no
                        // available-resource or current-holder parameter.
                        Uri timoutUri = Uri.parse("content://" + BASE_URI).buildUpon()
                                .appendPath(PATH_NOTIFY)
                                .appendPath(PATH_REQUIRE_RESULT)
                                .appendQueryParameter(PARAM_KEY_BIZ_ID, bizId)
                                .appendQueryParameter(PARAM_KEY_REQUIRE_RESULT_CODE, String.valueOf(TIMEOUT))
                                .appendQueryParameter(PARAM_KEY_REMOTE_DEVICE_ID, remoteDeviceId)
                                .build();
                        handleRequireResult(timoutUri);
                        return true;
                    }
                    return true;
                }
        );
        handler = handlerHolder.getHandler();
        executor = HandlerFactory.createExecutor("resource_lock_process", 1, new ThreadPoolExecutor.AbortPolicy(),null);
    }

    public void setCallback(ResourceResultListener callback) {
        this.callback = callback;
    }

    public void setFuture(CompletableFuture future) {
        this.future = future;
    }

    public void setStatusListener(ResourceLockCallback callback) {
        this.statusListener = callback;
    }

    public void registerResourceListener(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        if (timeoutMillis > 0) {
            // Clears any timeout left by an earlier registration so only the newest deadline
            // counts; with timeoutMillis 5000 the timeout result arrives 5 s after the last call
            // unless a result or release cancels it first.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(1, this.timeoutMillis);
        }
        // One matcher serves both observers: notify/on_release_resource,
        // notify/<resourceKey>/require_result and notify/<resourceKey>/release_resource map to the
        // three MATCH codes, and any other path gives NO_MATCH and is ignored.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(
                BASE_URI, PATH_NOTIFY + "/" + PATH_ON_RELEASE_RESOURCE, MATCH_ON_OTHER_RELEASE);
        matcher.addURI(
                BASE_URI, PATH_NOTIFY + "/" + resourceKey + "/" + PATH_REQUIRE_RESULT, MATCH_REQUIRE_RESULT);
        matcher.addURI(BASE_URI,  PATH_NOTIFY + "/" + resourceKey + "/" + PATH_RELEASE_RESOURCE, MATCH_RELEASE);

        final Uri selfBizUri = ResourceLockUris.contentUri.buildUpon()
                .appendPath(PATH_NOTIFY)
                .appendPath(resourceKey)
                .build();

        // Re-registering replaces the previous observer, so calling this twice does not leave two
        // observers delivering the same event.
        if (selfObserver != null) {
            context.getContentResolver().unregisterContentObserver(selfObserver);
        }
        selfObserver = new ResourceObserver(handler, this, matcher, this.hashCode() + "-self");
        ResourceLockLog.debug("RequestController", "registerResourceListener: register uri=" + selfBizUri);
        // Descendants are observed, so changes under require_result and release_resource below
        // this request's key reach the observer.
        context.getContentResolver().registerContentObserver(selfBizUri, true, selfObserver);

        // listen other resource status
        if (listenOther) {
            final Uri otherBizReleaseUri = ResourceLockUris.contentUri.buildUpon()
                    .appendPath(PATH_NOTIFY)
                    .appendPath(PATH_ON_RELEASE_RESOURCE)
                    .build();
            ResourceLockLog.debug("RequestController", "registerResourceListener: listen other res status, otherBizReleaseUri=" + otherBizReleaseUri);
            if (otherObserver != null) {
                context.getContentResolver().unregisterContentObserver(otherObserver);
            }
            otherObserver = new ResourceObserver(handler, this, matcher, this.hashCode() + "-other");
            // Also observes descendants, so sub-paths of the shared on_release_resource URI reach
            // this observer.
            context.getContentResolver().registerContentObserver(otherBizReleaseUri, true, otherObserver);
        }
    }

    public void cancelMonitor() {
        ResourceLockLog.debug("RequestController", "cancelMonitor: " + listenOther + ", mBizId=" + bizId);
        // Only the second observer is removed; the self observer and any pending timeout stay
        // until unregister.
        if (listenOther) {
            listenOther = false;
            context.getContentResolver().unregisterContentObserver(otherObserver);
        }
    }

    public void unregister() {
        ResourceLockLog.debug("RequestController", "unregister: mBizId=" + bizId);
        // Removes the pending timeout and the self observer; the second observer stays registered.
        handler.removeCallbacksAndMessages(null);
        context.getContentResolver().unregisterContentObserver(selfObserver);
    }

    public final void handleRequireResult(Uri requireResultUri) {
        ResourceLockLog.debug("RequestController", "handleRequireResult: uri=" + requireResultUri + ", mBizId=" + bizId);
        // Notifications for another remote device, or without a device id, are ignored and leave
        // the pending timeout running.
        String remoteDeviceId = requireResultUri.getQueryParameter(PARAM_KEY_REMOTE_DEVICE_ID);
        if (remoteDeviceId == null || !TextUtils.equals(remoteDeviceId, this.remoteDeviceId)) {
            ResourceLockLog.debug("RequestController", "handleRequireResult: not same request, ignore. remoteDeviceId=" + remoteDeviceId + ", mRemoteDeviceId=" + this.remoteDeviceId);
            return;
        }
        // Cancelling here keeps a later timeout from producing a second result for the same
        // request.
        handler.removeCallbacksAndMessages(null);
        String bizId = requireResultUri.getQueryParameter(PARAM_KEY_BIZ_ID);
        String resultEncoded = requireResultUri.getQueryParameter(PARAM_KEY_REQUIRE_RESULT_CODE);
        String availableResource = requireResultUri.getQueryParameter(PARAM_KEY_REQUIRE_AVAILABLE_RESOURCE);
        // A notification without a result code delivers nothing, and since the timeout was
        // cancelled above, no timeout result follows either.
        if (resultEncoded == null) {
            return;
        }

        AllocationResult allocationResult = new AllocationResult(bizId);
        // A non-numeric code makes parseInt throw NumberFormatException out of the observer
        // callback.
        int resultCode = Integer.parseInt(resultEncoded);
        allocationResult.setResultCode(resultCode);
        allocationResult.setAvailableResource(new Resource(availableResource));
        allocationResult.setPackageName(packageName);
        allocationResult.setServiceName(requestTag);

        // Code 0 is a grant and records the requested bizId as the current holder; any other code,
        // including TIMEOUT from the countdown, is a rejection that records cur_biz_id, which is
        // null for the synthetic timeout URI.
        if (resultCode == 0) {
            allocationResult.setCurBizId(bizId);
            if (future != null) {
                future.complete(allocationResult);
            } else if (callback != null) {
                callback.onGranted(allocationResult);
            }
        } else {
            String curBizId = requireResultUri.getQueryParameter(PARAM_KEY_CUR_BIZ_ID);
            allocationResult.setCurBizId(curBizId);
            if (future != null) {
                future.complete(allocationResult);
            } else if (callback != null) {
                callback.onRejected(allocationResult);
            }
        }
    }

    /**
     * Reports another business's release, with its resource type, to the status listener; a
     * release of this request's own bizId is skipped, and no device check is applied here.
     */
    public final void handleOnReleaseResource(Uri uri) {
        ResourceLockLog.debug("RequestController", "handleOnReleaseResource: uri=" + uri + ", mBizId=" + bizId);
        String releaseBizId = uri.getQueryParameter(PARAM_KEY_BIZ_ID);
        String resourceType = uri.getQueryParameter("resource_type");
        if (TextUtils.equals(releaseBizId, bizId)) {
            ResourceLockLog.debug("RequestController", "handleOnReleaseResource: release biz same as current, ignore");
            return;
        }
        if (statusListener != null) {
            statusListener.onMessage(releaseBizId, resourceType);
        }
    }

    /**
     * Reports the outcome for this request's resource, including the winning bizId and resource
     * type, to the status listener after the same device check as handleRequireResult; it cancels
     * the pending timeout but keeps the observers registered.
     */
    public final void handleRelease(Uri uri) {
        ResourceLockLog.debug("RequestController", "handleRelease: uri=" + uri + ", mBizId=" + bizId);
        String remoteDeviceId = uri.getQueryParameter(PARAM_KEY_REMOTE_DEVICE_ID);
        if (remoteDeviceId == null || !TextUtils.equals(remoteDeviceId, this.remoteDeviceId)) {
            ResourceLockLog.debug("RequestController", "handleRelease: not same request, ignore. remoteDeviceId=" + remoteDeviceId + ", mRemoteDeviceId=" + this.remoteDeviceId);
            return;
        }

        String bizId = uri.getQueryParameter(PARAM_KEY_BIZ_ID);
        String winnerBizId = uri.getQueryParameter("winner_biz_id");
        String resourceType = uri.getQueryParameter("resource_type");

        handler.removeCallbacksAndMessages(null);
        if (statusListener != null) {
            statusListener.onResult(bizId, winnerBizId, remoteDeviceId, resourceType);
        }
    }

    private static final String BASE_URI = "com.xiaomi.resource.lock";
    private static final String PATH_NOTIFY = "notify";
    private static final String PATH_REQUIRE_RESULT = "require_result";
    private static final String PATH_RELEASE_RESOURCE = "release_resource";
    private static final String PATH_ON_RELEASE_RESOURCE = "on_release_resource";
    /**
     * Used as the result code of the countdown-generated result, so that result always takes the
     * rejection branch of handleRequireResult.
     */
    private static final int TIMEOUT = 200;

    private static final String PARAM_KEY_BIZ_ID = "biz_id";
    private static final String PARAM_KEY_CUR_BIZ_ID = "cur_biz_id";
    private static final String PARAM_KEY_REQUIRE_RESULT_CODE = "require_resource_code";
    private static final String PARAM_KEY_REQUIRE_AVAILABLE_RESOURCE = "require_available_resource";
    private static final String PARAM_KEY_REMOTE_DEVICE_ID = "remote_device_id";

    /**
     * Codes returned by the matcher built in registerResourceListener; they must stay distinct
     * from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int MATCH_REQUIRE_RESULT = 1;
    private static final int MATCH_RELEASE = 2;
    private static final int MATCH_ON_OTHER_RELEASE = 3;

    /**
     * Content observer that forwards matched notify URIs to its controller. Because it is
     * constructed with the controller's handler, its callbacks run on the same thread as the
     * timeout message, so result, release and timeout handling never run at the same time.
     */
    public static class ResourceObserver extends ContentObserver {
        public final RequestController controller;
        public final String bizId;
        public final UriMatcher matcher;
        public final String mObserverTag;

        public ResourceObserver(Handler handler, RequestController controller, UriMatcher matcher, String observerTag) {
            super(handler);
            this.controller = controller;
            this.matcher = matcher;
            this.bizId = controller.bizId;
            this.mObserverTag = observerTag;
            ResourceLockLog.debug("RequestController", "ResourceObserver: mObserverTag=" + mObserverTag + ", observer=" + this.hashCode());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ResourceLockLog.debug("RequestController", "onChange: selfChange=" + selfChange + ", uri=" + uri + ", mBizId=" + bizId + ", mObserverTag=" + mObserverTag + ", observer=" + this.hashCode());
            // A change reported without a URI has no path to match and is dropped.
            if (uri == null) {
                return;
            }
            final int match = matcher.match(uri);
            ResourceLockLog.debug("RequestController", "onChange: match=" + match + ", mBizId=" + bizId + ", mObserverTag=" + mObserverTag + ", observer=" + this.hashCode());
            if (match == MATCH_REQUIRE_RESULT) {
                controller.handleRequireResult(uri);
            } else if (match == MATCH_RELEASE) {
                controller.handleRelease(uri);
            } else if (match == MATCH_ON_OTHER_RELEASE) {
                controller.handleOnReleaseResource(uri);
            }
        }
    }

}
