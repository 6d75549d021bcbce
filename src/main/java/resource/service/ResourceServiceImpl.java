/*
 * Routes each require and release to one of two singleton services. The choice is made again on
 * every call by a runtime support check, using the context kept from the first getInstance.
 */
package resource.service;

import android.content.Context;

import app.resource.lock.ResourceLockLog;
import resource.lock.client.ResourceRequest;
import resource.lock.client.ResourceResultListener;
import resource.lock.client.ResourceUtils;

/**
 * Resource service impl
 */
public class ResourceServiceImpl implements ResourceService {
    private static final String TAG = "ResourceServiceImpl";
    public static volatile ResourceServiceImpl instance;
    public final Context context;

    public ResourceServiceImpl(Context context) {
        this.context = context;
    }

    public static ResourceServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceServiceImpl.class) {
                if (instance == null) {
                    instance = new ResourceServiceImpl(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void requireResource(ResourceRequest request, ResourceResultListener listener) {
        resolveDelegate().requireResource(request, listener);
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        return resolveDelegate().releaseResource(request);
    }

    /**
     * Because the check repeats on each call, require and release for one request reach the same
     * service only while the check result stays the same; each service keeps its own state, such
     * as held locks or controllers.
     */
    public final ResourceService resolveDelegate() {
        // use the resource lock provider when the Lyra runtime is supported, else the P2P lock
        boolean supported = ResourceUtils.isLyraRuntimeSupported(context);
        ResourceLockLog.debug(TAG, "getInstance: lyraRuntimeSupported: " + supported);
        if (supported) {
            return ResourceLockServiceImpl.getInstance(context);
        } else {
            return P2pLockServiceImpl.getInstance(context);
        }
    }
}
