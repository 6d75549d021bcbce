/*
 * Entry point that returns the process-wide ResourceServiceImpl, which picks the concrete service
 * on each call.
 */
package resource.service;

import android.content.Context;

import app.resource.lock.ResourceLockLog;

/**
 * Resource service factory
 */
public abstract class ResourceServiceFactory {
    private static final String TAG = "ResourceServiceFactory";

    public static ResourceService getInstance(Context context) {
        ResourceLockLog.debug(TAG, "getInstance");
        return ResourceServiceImpl.getInstance(context);
    }
}
