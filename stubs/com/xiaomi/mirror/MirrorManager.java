// Stand-in for the OS framework's mirror service client (com.xiaomi.mirror.MirrorManager, with its
// IMirrorManager face): keeps what the app registers and reads back (its delegate, the drag token,
// synergy, the input method's display and the callbacks), and answers from it. The model is supported
// unless system property "ro.config.mirror_model_support" says false. A run plays the framework's side
// through notifyCursorPosition and notifyDragStart/Finish, which tell the registered listeners.
package com.xiaomi.mirror;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.view.IWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mirror fetches one instance through get, caches it, and also casts it to IMirrorManager, so that
 * instance must implement both types.
 */
public class MirrorManager implements IMirrorManager {
    public static final int VIRTUAL_DEVICE_ID = -100;
    private static MirrorManager instance;

    private MirrorDelegate delegate;
    private IBinder dragToken;
    private int synergyCount;
    private AcceptInputCallback acceptInputCallback;
    private int inputMethodDisplayId;
    private final List<ListenerEntry<CursorPositionListener>> cursorListeners = new CopyOnWriteArrayList<>();
    private final List<ListenerEntry<DragListener>> dragListeners = new CopyOnWriteArrayList<>();

    /** The pointer moved on a device (the framework's cursor callback). */
    public interface CursorPositionListener {
        void onCursorPositionChanged(int deviceId, float x, float y);
    }

    /** A drag began on a device, or a drop landed in a package (the framework's drag callbacks). */
    public interface DragListener {
        void onDragStart(ClipData data, int deviceId, int x, int y, Bitmap shadow);

        void onDragFinish(String packageName, boolean dropResult);
    }

    /** A registered listener with the handler it is called on (none: on the caller's thread). */
    private static final class ListenerEntry<L> {
        final Handler handler;
        final L listener;

        ListenerEntry(Handler handler, L listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    public void registerMirrorDelegate(MirrorDelegate delegate, String fromPkg) {
        this.delegate = delegate;
    }

    public void unregisterMirrorDelegate() {
        delegate = null;
    }

    public MirrorDelegate getMirrorDelegate() {
        return delegate;
    }

    /**
     * 获取MirrorManager对象
     */
    public static MirrorManager get(Context context) {
        return get();
    }

    public static synchronized MirrorManager get() {
        if (instance == null) {
            instance = new MirrorManager();
        }
        return instance;
    }

    /** Key interception, injected drags and URI grants act on windows and packages this host lacks. */
    public void registerInterceptKeyEventActivity(List<String> supportInterceptKeyActivity) {
    }


    /**
     * 注入拖拽事件
     */
    public void injectDragEvent(int action, int device, float x, float y) {
    }


    public void grantUriPermissionsToPackage(List<Uri> uri, int sourceUserId, String access, int pid,
                                             int targetUserId) {
    }

    public void revokePermissions(ClipData clipData, int deviceId) {
    }

    /**
     * Returns an IBinder for the drag; cancelDragAndDrop also takes an IBinder.
     */
    public IBinder startMirrorDrag(ClipData data, int displayId, int flags) {
        dragToken = new Binder();
        return dragToken;
    }

    public void reportDropResult(IWindow window, boolean result) {
        dragToken = null;
    }

    public void cancelDragAndDrop(IBinder dragToken) {
        if (this.dragToken == dragToken) {
            this.dragToken = null;
        }
    }

    public void cancelCurrentDrag() {
        dragToken = null;
    }

    public void registerCursorPositionListener(Handler handler, CursorPositionListener listener) {
        cursorListeners.add(new ListenerEntry<>(handler, listener));
    }

    /** By identity: the app's listeners may be proxies whose equals answers nothing. */
    public void unregisterCursorPositionListener(CursorPositionListener listener) {
        cursorListeners.removeIf(e -> e.listener == listener);
    }

    public void registerDragListener(Handler handler, DragListener listener) {
        dragListeners.add(new ListenerEntry<>(handler, listener));
    }

    public void unregisterDragListener(DragListener listener) {
        dragListeners.removeIf(e -> e.listener == listener);
    }

    /** Mouse share mode, the drag surface and its finish animation are drawn by a framework this host lacks. */
    public void notifyMouseShareModeState(boolean on) {
    }

    public void setDragSurfaceVisible(boolean visible) {
    }

    public void setFinishAnimatorNeeded(boolean needed) {
    }

    /** The pointer moved on a device: tells each cursor listener (on its handler, if it gave one). */
    public void notifyCursorPosition(int deviceId, float x, float y) {
        for (ListenerEntry<CursorPositionListener> e : cursorListeners) {
            run(e.handler, () -> e.listener.onCursorPositionChanged(deviceId, x, y));
        }
    }

    /** A drag began on this device: tells each drag listener. */
    public void notifyDragStart(ClipData data, int deviceId, int x, int y, Bitmap shadow) {
        for (ListenerEntry<DragListener> e : dragListeners) {
            run(e.handler, () -> e.listener.onDragStart(data, deviceId, x, y, shadow));
        }
    }

    /** A drop landed in that package: tells each drag listener. */
    public void notifyDragFinish(String packageName, boolean dropResult) {
        for (ListenerEntry<DragListener> e : dragListeners) {
            run(e.handler, () -> e.listener.onDragFinish(packageName, dropResult));
        }
    }

    private static void run(Handler handler, Runnable call) {
        if (handler == null) {
            call.run();
        } else {
            handler.post(call);
        }
    }

    @Override
    public boolean isModelSupport() {
        return SystemProperties.getBoolean("ro.config.mirror_model_support", true);
    }

    @Override
    public boolean isWorking() {
        return synergyCount > 0;
    }

    @Override
    public void beginSynergy(Context context) {
        synergyCount++;
    }

    @Override
    public void endSynergy(Context context) {
        if (synergyCount > 0) {
            synergyCount--;
        }
    }

    @Override
    public void regAcceptInputCallback(AcceptInputCallback callback) {
        acceptInputCallback = callback;
    }

    @Override
    public void unRegAcceptInputCallback() {
        acceptInputCallback = null;
    }

    /** No secure windows show on this host, so the callback is never called. */
    @Override
    public void regSecureWinCallback(SecureWinCallback callback) {
    }

    @Override
    public void unRegSecureWinCallback() {
    }

    @Override
    public void notifyLockScreen() {
    }

    @Override
    public void setDisplayIdForInputMethod(int displayId) {
        inputMethodDisplayId = displayId;
    }

    /** The input method now takes (1) or leaves (0) mirror input: the framework reports it on the display. */
    @Override
    public void setMirrorInputMethodState(Context context, int state) {
        if (acceptInputCallback != null) {
            acceptInputCallback.onAcceptInputStatus(state, inputMethodDisplayId);
        }
    }
}
