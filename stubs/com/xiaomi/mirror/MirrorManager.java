// Stand-in for the OS framework's mirror service client (com.xiaomi.mirror.MirrorManager, with its
// IMirrorManager face): keeps what the app registers and sets, and answers from it. The model is
// supported unless system property "ro.config.mirror_model_support" says false.
package com.xiaomi.mirror;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemProperties;
import android.view.IWindow;

import java.util.ArrayList;
import java.util.List;

public class MirrorManager implements IMirrorManager {
    public static final int VIRTUAL_DEVICE_ID = -100;
    private static MirrorManager instance;

    private MirrorDelegate delegate;
    private String delegatePackage;
    private final List<String> interceptKeyActivities = new ArrayList<>();
    private final List<float[]> injectedDragEvents = new ArrayList<>();
    private final List<Uri> grantedUris = new ArrayList<>();
    private IBinder dragToken;
    private Boolean lastDropResult;
    private int synergyCount;
    private AcceptInputCallback acceptInputCallback;
    private SecureWinCallback secureWinCallback;
    private int inputMethodDisplayId;
    private int inputMethodState;
    private int lockScreenNotifications;

    public void registerMirrorDelegate(MirrorDelegate delegate, String fromPkg) {
        this.delegate = delegate;
        this.delegatePackage = fromPkg;
    }

    public void unregisterMirrorDelegate() {
        delegate = null;
        delegatePackage = null;
    }

    public MirrorDelegate getMirrorDelegate() {
        return delegate;
    }

    public static synchronized MirrorManager get(Context context) {
        return get();
    }

    public static synchronized MirrorManager get() {
        if (instance == null) {
            instance = new MirrorManager();
        }
        return instance;
    }

    public void registerInterceptKeyEventActivity(List<String> supportInterceptKeyActivity) {
        interceptKeyActivities.clear();
        interceptKeyActivities.addAll(supportInterceptKeyActivity);
    }


    public void injectDragEvent(int action, int device, float x, float y) {
        injectedDragEvents.add(new float[]{action, device, x, y});
    }


    public void grantUriPermissionsToPackage(List<Uri> uri, int sourceUserId, String access, int pid,
                                             int targetUserId) {
        grantedUris.addAll(uri);
    }

    public void revokePermissions(ClipData clipData, int deviceId) {
        for (int i = 0; i < clipData.getItemCount(); i++) {
            grantedUris.remove(clipData.getItemAt(i).getUri());
        }
    }

    public IBinder startMirrorDrag(ClipData data, int displayId, int flags) {
        dragToken = new Binder();
        return dragToken;
    }

    public void reportDropResult(IWindow window, boolean result) {
        lastDropResult = result;
        dragToken = null;
    }

    public void cancelDragAndDrop(IBinder dragToken) {
        if (this.dragToken == dragToken) {
            this.dragToken = null;
        }
    }

    public List<Uri> getGrantedUris() {
        return grantedUris;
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

    @Override
    public void regSecureWinCallback(SecureWinCallback callback) {
        secureWinCallback = callback;
    }

    @Override
    public void unRegSecureWinCallback() {
        secureWinCallback = null;
    }

    /** A secure window shows or hides on a layer stack: tells the registered callback. */
    public void notifySecureWindow(int securityState, int layerStackId) {
        if (secureWinCallback != null) {
            secureWinCallback.onSecureWinStatus(securityState, layerStackId);
        }
    }

    @Override
    public void notifyLockScreen() {
        lockScreenNotifications++;
    }

    @Override
    public void setDisplayIdForInputMethod(int displayId) {
        inputMethodDisplayId = displayId;
    }

    /** The input method now takes (1) or leaves (0) mirror input: the framework reports it on the display. */
    @Override
    public void setMirrorInputMethodState(Context context, int state) {
        inputMethodState = state;
        if (acceptInputCallback != null) {
            acceptInputCallback.onAcceptInputStatus(state, inputMethodDisplayId);
        }
    }

    public int getMirrorInputMethodState() {
        return inputMethodState;
    }
}
