package com.xiaomi.mirror;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.view.IWindow;

import java.util.List;

/**
 * Mirror fetches one instance through get, caches it, and also casts it to IMirrorManager, so that
 * instance must implement both types.
 */
public class MirrorManager {
    public static final int VIRTUAL_DEVICE_ID = -100;

    public void registerMirrorDelegate(MirrorDelegate delegate, String fromPkg) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void unregisterMirrorDelegate() {
        throw new UnsupportedOperationException("Stub!");
    }

    /**
     * 获取MirrorManager对象
     */
    public static MirrorManager get(Context context) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void registerInterceptKeyEventActivity(List<String> supportInterceptKeyActivity) {
        throw new UnsupportedOperationException("Stub!");
    }


    /**
     * 注入拖拽事件
     */
    public void injectDragEvent(int action, int device, float x, float y) {
        throw new UnsupportedOperationException("Stub!");
    }


    public void grantUriPermissionsToPackage(List<Uri> uri, int sourceUserId, String access, int pid,
                                             int targetUserId) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void revokePermissions(ClipData clipData, int deviceId) {
        throw new UnsupportedOperationException("Stub!");
    }

    /**
     * Returns an IBinder for the drag; cancelDragAndDrop also takes an IBinder.
     */
    public IBinder startMirrorDrag(ClipData data, int displayId, int flags) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void reportDropResult(IWindow window, boolean result) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void cancelDragAndDrop(IBinder dragToken) {
        throw new UnsupportedOperationException("Stub!");
    }
}
