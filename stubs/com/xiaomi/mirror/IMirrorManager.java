// Stand-in for the OS framework's mirror service interface (com.xiaomi.mirror.IMirrorManager).
package com.xiaomi.mirror;

import android.content.Context;

public interface IMirrorManager {
    interface AcceptInputCallback {
        void onAcceptInputStatus(int acceptInputState, int displayId);
    }

    interface SecureWinCallback {
        void onSecureWinStatus(int securityState, int layerStackId);
    }

    boolean isModelSupport();

    boolean isWorking();

    void beginSynergy(Context context);

    void endSynergy(Context context);

    void regAcceptInputCallback(AcceptInputCallback callback);

    void unRegAcceptInputCallback();

    void regSecureWinCallback(SecureWinCallback callback);

    void unRegSecureWinCallback();

    void notifyLockScreen();

    void setDisplayIdForInputMethod(int displayId);

    void setMirrorInputMethodState(Context context, int state);
}
