/*
 * Tells a system window-projection service when this app starts and stops projecting. A shared
 * volatile flag records the state, so a connect is skipped while already connected and a
 * disconnect is skipped while not connected. Both entry points do nothing on tablets or when
 * screen mirroring is off. connectProjection first cancels any pending delayed disconnect, so a
 * reconnect within the delay keeps the existing session. disconnectProjection acts only once no
 * remote screens remain, and can defer the call by 500 ms on the main handler.
 */
package app.mirror.util;

import android.os.Binder;
import android.os.ServiceManager;
import android.view.Surface;

import com.miui.window.IMiuiEmbeddingWindow;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import mirror.display.DisplayManagerImpl;

import miui.os.Build;

public abstract class WindowProjectionUtil {
    public static String TAG = "WindowProjectionUtil";

    public static volatile boolean connected;

    public static final Runnable disconnectRunnable = () -> notifyDisconnected();

    public static void notifyDisconnected() {
        IMiuiEmbeddingWindow instance = IMiuiEmbeddingWindow.Stub.asInterface(ServiceManager.getService("miui_embedding_window_projection"));
        try {
            // The flag is cleared only after the call returns, so a failed disconnect leaves it
            // set and can be attempted again.
            boolean disconnected = instance.onProjectionDisconnected(Mirror.getApp().getPackageName());
            MirrorLogger.info3(TAG, "onProjectionDisconnected" + disconnected);
            connected = false;
        } catch (Throwable t) {
            MirrorLogger.error3(TAG, "onProjectionDisconnected error: " + t.getMessage());
            t.printStackTrace();
        }
    }

    public static void connectProjection() {
        if (Build.IS_TABLET || !DragDropUtils.isScreenMirrorEnabled()) {
            return;
        }
        Mirror.getApp().getMainHandler().removeCallbacks(disconnectRunnable);
        if (connected) {
            return;
        }

        IMiuiEmbeddingWindow instance = IMiuiEmbeddingWindow.Stub.asInterface(ServiceManager.getService("miui_embedding_window_projection"));
        try {
            // A new Binder object is created for each connect and passed along with the package
            // name.
            boolean result = instance.onProjectionConnected(Mirror.getApp().getPackageName(), new Binder());
            MirrorLogger.info3(TAG, "onProjectionConnected" + result);
            connected = true;
        } catch (Throwable t) {
            MirrorLogger.error3(TAG, "onProjectionConnected error: " + t.getMessage());
            t.printStackTrace();
        }
    }

    public static void disconnectProjection(boolean delayed) {
        int projectionDisplayCount = DisplayManagerImpl.getInstance().countRemoteScreens();
        MirrorLogger.debug3(TAG, "disconnectProjection: projectionDisplayCount " + projectionDisplayCount);
        if (Build.IS_TABLET || !connected || !DragDropUtils.isScreenMirrorEnabled() || projectionDisplayCount != 0) {
            return;
        }
        if (delayed) {
            Mirror.getApp().getMainHandler().postDelayed(disconnectRunnable, 500);
        } else {
            notifyDisconnected();
        }
    }

    public static int getDisplayRotation(int displayId) {
        IMiuiEmbeddingWindow instance = IMiuiEmbeddingWindow.Stub.asInterface(ServiceManager.getService("miui_embedding_window_projection"));
        // Stays ROTATION_90 if the service call throws, including when the service lookup yields
        // nothing.
        int rotate = Surface.ROTATION_90;
        try {
            rotate = instance.getTopActivityOrientation(displayId);
            MirrorLogger.info3(TAG, "getDisplayRotation" + rotate);
        } catch (Throwable t) {
            MirrorLogger.error3(TAG, "getDisplayRotation error: " + t.getMessage());
            t.printStackTrace();
        }
        return rotate;
    }
}
