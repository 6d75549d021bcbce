/*
 * Binder stub that exposes mirroring state and task events to other processes. Most public methods
 * first call enforceSignature, which throws SecurityException unless DeviceUtils.signatureMatch
 * accepts the calling uid. They then check whether Mirror's service is running and hand the work
 * to shared singletons: SinkViewController, ConnectionManagerImpl, InputStateManager,
 * DisplayManagerImpl's mirror delegate and TaskStackManager. When the service is not working, the
 * notify methods return without effect, and the queries return false or a fallback name.
 */
package com.xiaomi.mirror;

import android.content.ClipData;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.display.TaskStackManager;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.utils.DeviceUtils;

public class MirrorAppService extends IMirrorAppService.Stub {

    public static final String TAG = "MirrorAppService";

    /**
     * Passes the binder caller's uid. A SecurityException thrown here makes the incoming call fail
     * rather than return a value.
     */
    private void enforceSignature() {
        if (!DeviceUtils.signatureMatch(Mirror.getInstance(), 1000, Binder.getCallingUid())) {
            throw new SecurityException("Permission denial");
        }
    }

    @Override
    public boolean isWorking() {
        enforceSignature();
        return isWorkingWithoutCheck();
    }

    @Override
    public boolean isMirrorFloatWindowShow() {
        enforceSignature();
        return isWorking() && Mirror.getService() != null && SinkViewController.getInstance().isSinkWindowShowing();
    }

    /**
     * Same check without the signature gate, for internal use.
     */
    private boolean isWorkingWithoutCheck() {
        return Mirror.getService() != null && Mirror.getService().isWorking();
    }

    private boolean isPCWorking() {
        return Mirror.getService() != null && Mirror.getService().isPCWorking();
    }

    @Override
    public String getMasterName() {
        enforceSignature();
        // When connected to a PC, returns the PC terminal's display name, falling back to the
        // default string resource if the terminal is missing or its name is empty. Otherwise it
        // returns the Android terminal's name, or "" when there is none.
        if (isPCWorking()) {
            if (ConnectionManagerImpl.getInstance() == null || ConnectionManagerImpl.getInstance().safeGetPCTerminal() == null) {
                Logs.w(TAG, "getMasterName-> terminal is null, name is default");
                return Mirror.getInstance().getText(R.string.default_boss_terminal_name).toString();
            } else {
                if (TextUtils.isEmpty(ConnectionManagerImpl.getInstance().safeGetPCTerminal().getDisplayName())) {
                    Logs.w(TAG, "getMasterName-> display name is empty, name is default");
                    return Mirror.getInstance().getText(R.string.default_boss_terminal_name).toString();
                }
                Logs.d(TAG, "getMasterName-> " + ConnectionManagerImpl.getInstance().safeGetPCTerminal().getDisplayName());
                return ConnectionManagerImpl.getInstance().safeGetPCTerminal().getDisplayName();
            }
        } else {
            if (ConnectionManagerImpl.getInstance().safeGetAndroidTerminal() != null) {
                return ConnectionManagerImpl.getInstance().safeGetAndroidTerminal().getDisplayName();
            } else {
                Logs.w(TAG, "getMasterName-> don't isWorking, name is null");
                return "";
            }
        }
    }

    @Override
    public void notifyInputTypeAndPos(int inputType, int posX, int posY) {
        if (!isWorkingWithoutCheck()) {
            return;
        }
        // Shifts the vertical position by 50 before it is stored; posY 100 becomes 150, and the
        // adjusted value is what gets logged.
        posY = 50 + posY;
        Logs.d(TAG, "notifyInputTypeAndPos inputType=" + inputType + ", posX=" + posX + ", posY=" + posY);
        // The cursor is stored before sendInputState so the sent state carries the new position.
        InputStateManager.getInstance().setCursorXY(posX, posY);
        InputStateManager.getInstance().sendInputState();
    }

    @Override
    public boolean tryToShareDrag(String shareTag, int isClipData, ClipData data) {
        enforceSignature();
        // Returns false when the display manager or its mirror delegate is absent.
        if (DisplayManagerImpl.get() != null && DisplayManagerImpl.get().getMirrorDelegate() != null) {
            return DisplayManagerImpl.get().getMirrorDelegate().tryToShareDrag(shareTag, isClipData, data);
        }
        return false;
    }

    @Override
    public void notifyMoveTaskToBack(IBinder taskToken, boolean nonRoot) {
        enforceSignature();
        // Task notifications are ignored while mirroring is not working.
        if (!isWorking()) {
            return;
        }
        Logs.d(TAG, "notifyMoveTaskToBack token=" + taskToken + ", nonRoot=" + nonRoot);
        TaskStackManager.getInstance().notifyMoveTaskToBack(taskToken, nonRoot);
    }

    @Override
    public void notifyStartActivity(Intent intent, boolean fromMirror) {
        enforceSignature();
        if (!isWorking()) {
            return;
        }
        Logs.d(TAG, "notifyStartActivity intent=" + intent + ", fromMirror=" + fromMirror);
        TaskStackManager.getInstance().notifyStartActivityFromLauncher(intent, fromMirror);
    }

    @Override
    public void notifyStartActivityFromRecents(int taskId, Bundle options, boolean fromMirror) {
        enforceSignature();
        if (!isWorking()) {
            return;
        }
        Logs.d(TAG, "notifyStartActivityFromRecents taskId=" + taskId + ", fromMirror=" + fromMirror);
        TaskStackManager.getInstance().notifyStartActivityFromRecent(taskId, options, fromMirror);
    }

}
