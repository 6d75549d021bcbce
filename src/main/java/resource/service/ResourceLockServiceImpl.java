/*
 * Forwards resource require and release calls to a content provider, and keeps one
 * RequestController per bizId and remote device to receive the asynchronous allocation outcome.
 * requireResource prepares or reuses the controller before calling the provider, so a result can
 * be routed once the provider accepts. On an immediate failure it rejects through the listener and
 * unregisters the controller. releaseResource calls the provider first and drops the controller
 * only when a response comes back.
 */
package resource.service;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.xiaomi.resource.lock.common.Call;

import app.resource.lock.AllocationResult;
import app.resource.lock.ResourceLockLog;
import resource.lock.client.RequestController;
import resource.lock.client.ResourceRequest;
import resource.lock.client.ResourceResultListener;
import resource.lock.client.ResourceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resource lock service implementation
 */
public class ResourceLockServiceImpl implements ResourceService {
    private static final String TAG = "ResourceLockServiceImpl";
    public static volatile ResourceLockServiceImpl instance;
    public static final Uri lockUri = Uri.parse("content://com.xiaomi.resource.lock");
    /**
     * One binder object shared by every provider call from this instance, sent under the
     * dist_data_token_binder key.
     */
    public final Binder tokenBinder = new Binder();
    public final Context context;
    /**
     * Keyed by buildResourceKey, so the same bizId on two remote devices gets separate
     * controllers.
     */
    public final Map<String, RequestController> requests;

    public ResourceLockServiceImpl(Context context) {
        this.context = context;
        requests = new ConcurrentHashMap<>();
    }

    public static ResourceLockServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceLockServiceImpl.class) {
                if (instance == null) {
                    instance = new ResourceLockServiceImpl(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void requireResource(ResourceRequest request, ResourceResultListener listener) {
        ResourceLockLog.debug(TAG, "requireResource: async require resource");
        RequestController controller;
        // Locking the map makes the get-then-put atomic, so concurrent requests for one key share
        // a single controller.
        synchronized (requests) {
            controller = requests.get(buildResourceKey(request));
            if (controller == null) {
                controller = new RequestController(context, request);
                requests.put(buildResourceKey(request), controller);
            }
        }
        // update status listener
        controller.setStatusListener(request.getListener());
        // Each require overwrites the controller's listeners, callback and future, so a reused
        // controller serves only the latest request.
        controller.setCallback(listener);
        controller.setFuture(null);
        controller.setListenOther(request.isPreemptable());
        // use request timeout
        controller.registerResourceListener(request.getTimeout());
        Bundle extras = new Bundle();
        Call call = buildCall(request);
        ResourceLockLog.debug(TAG, "requireResource: call=" + call);
        extras.putParcelable("resource_call", call);
        extras.putLong("require_timestamp", call.getRequireTimestamp());
        extras.putBoolean("no_decision", call.getNoDecision());
        // call_result 0 means the provider accepted and the outcome arrives later through the
        // registered controller; a null response is treated as code 1.
        Bundle response = callProvider("require_resources", extras);
        ResourceLockLog.debug(TAG, "requireResource: async response=" + response);
        int result;
        if (response != null) {
            result = response.getInt("call_result");
            // waiting resource allocation result
            if (result == 0) {
                // waiting listener callback
                return;
            }
        } else {
            result = 1;
        }
        // request failed, return error
        if (listener != null) {
            AllocationResult allocationResult = new AllocationResult(request.getBizId());
            allocationResult.setResultCode(result);
            listener.onRejected(allocationResult);
        }
        controller.unregister();
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        Bundle extras = new Bundle();
        Call call = buildCall(request);
        extras.putParcelable("resource_call", call);
        extras.putLong("require_timestamp", call.getRequireTimestamp());
        extras.putBoolean("no_decision", call.getNoDecision());
        Bundle response = callProvider("release_resources", extras);
        // A null response leaves the controller registered and mapped; only a real response clears
        // it.
        if (response == null) {
            return 1;
        }
        // remove release resource
        RequestController controller = requests.remove(buildResourceKey(request));
        if (controller != null) {
            // unregister resource listener
            controller.unregister();
            // cancel local tasks
            controller.cancelMonitor();
        }
        return response.getInt("call_result");
    }

    public final Bundle callProvider(final String method, final Bundle extras) {
        extras.putBinder("dist_data_token_binder", tokenBinder);
        ResourceLockLog.debug(TAG, "call: method=" + method + ", bundle=" + extras);
        return ResourceUtils.callWithRetry(context, lockUri, method, extras);
    }

    public final String buildResourceKey(ResourceRequest request) {
        return request.getBizId() + ":" + request.getRemoteDeviceId();
    }

    /**
     * A null map yields null while a missing key yields an empty list; for example, with a null
     * preemptConfig every grab list is null, but a config holding only "grab" gives empty grab_all
     * and grab_none lists.
     */
    public final List getListOrEmpty(String key, Map map) {
        if (map == null) {
            return null;
        }
        List list = (List) map.get(key);
        return list == null ? Collections.emptyList() : list;
    }

    public final Call buildCall(ResourceRequest request) {
        Map preemptConfig = request.getPreemptConfig();
        Map yieldConfig = request.getYieldConfig();
        Call resourceCall = new Call(request.getBizId(), request.getPackageName(),
                request.getTag(), 0, request.getResource(),
                getListOrEmpty("grab", preemptConfig), getListOrEmpty("yield", yieldConfig),
                getListOrEmpty("grab_all", preemptConfig),
                getListOrEmpty("grab_none", preemptConfig),
                getListOrEmpty("yield_all", yieldConfig),
                getListOrEmpty("yield_none", yieldConfig),
                request.getTimeout(), request.getRemoteDeviceId(), request.getExtras());
        // The no-decision flag comes from the request's yieldable setting and is also copied into
        // the extras of each provider call.
        resourceCall.setNoDecision(request.isYieldable());
        return resourceCall;
    }
}
