/*
 * Grants one local P2P channel lock to callers identified by a business id, and blocks the caller
 * until the lock framework reports a grant or denial or the request's timeout runs out.
 * requireResourceInternal first registers a PendingRequest that holds a future. It then creates or
 * reuses a per-bizId lock whose callbacks complete that future, and either requests the lock or
 * rejects at once, depending on the conflict manager. The locks and pendingRequests maps are
 * shared between the calling thread and the lock callbacks. releaseResource removes and releases
 * the cached lock for the same bizId.
 */
package resource.service;

import android.content.Context;
import android.text.TextUtils;

import com.drariro.kit.lock.LockHolder;
import com.drariro.kit.lock.LockProviderFacade;
import com.drariro.kit.lock.LockStatusListener;
import com.drariro.kit.lock.DrariRoLock;
import com.drariro.kit.lock.DrariRoLockCallback;
import com.xiaomi.resource.lock.common.Resource;

import app.resource.lock.AllocationResult;
import app.resource.lock.RulesManager;
import app.resource.lock.ResourceLockLog;
import resource.lock.client.ResourceConflictManager;
import resource.lock.client.ResourceRequest;
import resource.lock.client.ResourceResultListener;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * P2p lock service implementation
 */
public class P2pLockServiceImpl implements ResourceService {
    private static final String TAG = "P2PLockServiceImpl";
    /**
     * Double-checked singleton; volatile keeps another thread from seeing a partly built instance.
     */
    public static volatile P2pLockServiceImpl instance;
    public final Context context;
    /**
     * Cached lock per bizId, created on the first P2P require and removed by releaseResource.
     */
    public final Map<String, DrariRoLock> locks = new ConcurrentHashMap<>();
    /**
     * Latest in-flight request per bizId; put overwrites, so the callbacks always read the most
     * recent request and future for that id.
     */
    public final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    public final ResourceConflictManager p2pManager;

    public P2pLockServiceImpl(Context context) {
        this.context = context;
        // The shared rules manager is initialised with this context before the conflict manager is
        // constructed.
        RulesManager.getInstance().init(context);
        p2pManager = new ResourceConflictManager(context);
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored once the
     * instance exists.
     */
    public static P2pLockServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (P2pLockServiceImpl.class) {
                if (instance == null) {
                    instance = new P2pLockServiceImpl(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void requireResource(ResourceRequest request, ResourceResultListener listener) {
        ResourceLockLog.info(TAG, "requireResource: async require resource");
        // Blocks the calling thread until the lock outcome arrives or the request timeout ends, so
        // the listener is invoked on this same thread.
        AllocationResult result = requireResourceInternal(request);
        int resultCode = result.getResultCode();
        // Only code 0 counts as granted; every other code produced here (1, 100, 200, 203) goes to
        // onRejected.
        if (resultCode == 0) {
            listener.onGranted(result);
        } else {
            listener.onRejected(result);
        }
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        // Removing before releasing means a second release for the same bizId finds nothing and
        // returns 1.
        DrariRoLock resource = locks.remove(request.getBizId());
        if (resource != null) {
            return resource.release();
        } else {
            ResourceLockLog.error(TAG, "releaseResource: p2p resource is null");
            return 1;
        }
    }

    /**
     * If true is returned, it indicate p2p resource
     *
     * @param requireResource require resource
     * @return true if resource is p2p, other false
     */
    public final boolean isRequireP2p(Resource requireResource) {
        if (requireResource == null) {
            return false;
        }

        // Both the plain and the only-P2P channel types are accepted; any other type, including a
        // null type, returns false.
        String type = requireResource.getType();
        if (Objects.equals(type, "res:channel_p2p")
                || Objects.equals(type, "res:channel_p2p_only")) {
            ResourceLockLog.info(TAG, "isRequireP2p: required resource is P2P");
            return true;
        }
        return false;
    }

    public final AllocationResult requireResourceInternal(ResourceRequest request) {
        String bizId = request.getBizId();
        Resource requireResource = request.getResource();
        ResourceLockLog.debug(TAG, "requireResourceInternal: requireResource="
                + requireResource);
        // The future is registered before the lock is requested, so a fast grant callback already
        // finds its PendingRequest.
        CompletableFuture<AllocationResult> requireFuture = new CompletableFuture<>();
        pendingRequests.put(bizId, new PendingRequest(request, requireFuture));
        // Default result, returned with only its code set for non-P2P or null resources.
        AllocationResult allocationResult = new AllocationResult(bizId, requireResource);

        if (isRequireP2p(requireResource)) {
            // A lock already cached for this bizId is reused together with the callbacks and
            // listener created for the first request.
            DrariRoLock localLock = locks.get(bizId);
            if (localLock == null) {
                // The callback closes over bizId rather than the request, so each event looks up
                // the current PendingRequest for that id.
                localLock = LockProviderFacade.requireLock(context,
                        "urn:mi-lock:local-device:P2P", bizId,
                        new DrariRoLockCallback() {
                            @Override
                            public boolean onAcceptUnlock(String lockId, String curBizId,
                                                          String curTag) {
                                ResourceLockLog.info(TAG, "onAcceptUnlock: "
                                        + curBizId + " preempt p2p resource");
                                // If the conflict manager says to yield to curBizId, the holder's
                                // status listener is told which id took the channel and true
                                // accepts the unlock; otherwise, or with no pending request, the
                                // unlock is refused.
                                PendingRequest pendingRequest = pendingRequests
                                        .get(bizId);
                                if (pendingRequest != null) {
                                    ResourceRequest curRequest = pendingRequest.getRequest();
                                    if (p2pManager.needYield("res:channel_p2p",
                                            curBizId, curRequest)) {
                                        curRequest.getListener()
                                                .onResult(curRequest.getBizId(), curBizId,
                                                        null, "res:channel_p2p");
                                        return true;
                                    }
                                }
                                return false;
                            }

                            @Override
                            public void onLockGranted(String lockId, String grantedBizId) {
                                ResourceLockLog.info(TAG, "onLockGranted: "
                                        + grantedBizId + " require p2p resource success");
                                PendingRequest pendingRequest = pendingRequests.get(bizId);
                                if (pendingRequest != null) {
                                    ResourceRequest curRequest = pendingRequest.getRequest();
                                    CompletableFuture<AllocationResult> requireFuture =
                                            pendingRequest.getFuture();
                                    // The result always names the plain channel type, even when
                                    // the request asked for the only-P2P variant.
                                    AllocationResult allocationResult =
                                            new AllocationResult(curRequest.getBizId(),
                                                    new Resource("res:channel_p2p"));
                                    allocationResult.setResultCode(0);
                                    ResourceLockLog.debug(TAG, "onLockGranted: "
                                            + "requireFuture=" + requireFuture
                                            + ", requireResource="
                                            + curRequest.getResource());
                                    // Unblocks the wait in requireResourceInternal; completing a
                                    // future that is already completed has no effect.
                                    requireFuture.complete(allocationResult);
                                }
                            }

                            @Override
                            public void onLockRevoked(String lockId, String revokedBizId) {
                                // Revocation is only logged; the cached lock stays in locks until
                                // releaseResource.
                                ResourceLockLog.info(TAG, "onLockRevoked: "
                                        + revokedBizId + " revoked p2p resource");
                            }

                            @Override
                            public void onRequestLockDenied(String lockId, String deniedBizId) {
                                ResourceLockLog.info(TAG, "onRequestLockDenied: "
                                        + deniedBizId + " require p2p resource denied");
                                PendingRequest pendingRequest = pendingRequests.get(bizId);
                                if (pendingRequest != null) {
                                    ResourceRequest curRequest = pendingRequest.getRequest();
                                    CompletableFuture<AllocationResult> requireFuture =
                                            pendingRequest.getFuture();
                                    AllocationResult allocationResult =
                                            new AllocationResult(curRequest.getBizId(),
                                                    new Resource("res:channel_p2p"));
                                    // Denial completes the waiting caller with 203, the same code
                                    // used for a rejected preemption below.
                                    allocationResult.setResultCode(203);
                                    requireFuture.complete(allocationResult);
                                }
                            }
                        });

                // Only preemptable requests watch grants of this lock, so they can learn when the
                // holder changes.
                if (request.isPreemptable()) {
                    final String lockBizId = bizId;
                    LockStatusListener weakListener = new LockStatusListener() {
                        // Last granted bizId seen by this listener; null until the first grant.
                        public String curBizId;

                        @Override
                        public void onLockGranted(String resource, String tag,
                                                  String holder, String grantedBizId) {
                            ResourceLockLog.info(TAG, "onLockGranted: "
                                    + grantedBizId + " p2p resource is granted, curBizId="
                                    + curBizId);
                            // Reports only a change of holder: with curBizId "A" and a grant to
                            // "B", onMessage receives "A"; the first grant, or a repeated grant to
                            // "A", only updates curBizId.
                            if (curBizId != null && !TextUtils.equals(curBizId, grantedBizId)) {
                                PendingRequest pendingRequest =
                                        pendingRequests.get(lockBizId);
                                if (pendingRequest != null) {
                                    ResourceRequest curRequest = pendingRequest.getRequest();
                                    curRequest.getListener().onMessage(
                                            curBizId, "res:channel_p2p");
                                }
                            }
                            curBizId = grantedBizId;
                        }
                    };
                    // Attached only when the lock is first created, so the preemptable flag of the
                    // first request for a bizId decides whether it exists.
                    localLock.setWeakLockStatusListener(weakListener);
                }
                locks.put(bizId, localLock);
            }
            // A lock with no holder is requested straight away; otherwise the conflict manager
            // must allow preempting the current holder's tag.
            LockHolder holder = localLock.getCurrentLockHolder();
            if (holder.isNoneHolder()) {
                ResourceLockLog.info(TAG, "requireResource: p2p resource is free");
                localLock.requestLock(request.getTimeout());
            } else {
                // A rejection returns at once without calling requestLock or waiting, and reports
                // the blocking holder's tag as curBizId.
                if (!p2pManager.canPreempt("res:channel_p2p", holder.tag(), request)) {
                    ResourceLockLog.error(TAG, "requireResource: p2p resource be reject");
                    allocationResult.setBizId(bizId);
                    allocationResult.setCurBizId(holder.tag());
                    allocationResult.setResultCode(203);
                    allocationResult.setAvailableResource(new Resource("res:channel_p2p"));
                    return allocationResult;
                } else {
                    localLock.requestLock(request.getTimeout());
                }
            }

            // The request timeout, read here as milliseconds, bounds the wait for a callback.
            try {
                allocationResult = requireFuture.get(request.getTimeout(),
                        TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                allocationResult = new AllocationResult(bizId,
                        new Resource("res:channel_p2p"));
                allocationResult.setResultCode(200);
                ResourceLockLog.warn(TAG, "requireResource: "
                        + "require p2p source failed, error: ", e);
            }
            return allocationResult;
        }

        // Non-P2P resources get code 1 and a null resource gets 100; neither path touches a lock.
        if (requireResource != null) {
            allocationResult.setResultCode(1);
        } else {
            ResourceLockLog.error(TAG, "requireResource: invalid require, "
                    + "require resource param is null");
            allocationResult.setResultCode(100);
        }

        return allocationResult;
    }

    /**
     * Pairs a request with the future that its lock callbacks complete; both fields are fixed at
     * construction.
     */
    public static class PendingRequest {
        public final ResourceRequest request;
        public final CompletableFuture<AllocationResult> future;

        public PendingRequest(ResourceRequest request,
                              CompletableFuture<AllocationResult> future) {
            this.request = request;
            this.future = future;
        }

        public CompletableFuture<AllocationResult> getFuture() {
            return future;
        }

        public ResourceRequest getRequest() {
            return request;
        }
    }
}
