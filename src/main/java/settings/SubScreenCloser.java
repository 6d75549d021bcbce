/*
 * Singleton, held in a nested Holder class, that closes mirror displays through DisplayManagerImpl
 * and sends car icon hide state messages. Screen id 0 is treated as the main display and skipped
 * by all three sub-screen loops. The loops differ only in what else they spare: nothing,
 * local-only displays, or local-only plus app-access-controlled displays. Car messages go out only
 * when LyraManager is connected and has a cast server with a mirror service; otherwise they are
 * dropped without notice.
 */
package settings;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.CarIconHideStateMessage;
import com.xiaomi.mirror.sink.SinkViewController;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;

import car.cast.CarCastServer;

import mirror.display.MirrorDisplay;
import mirror.display.DisplayManagerImpl;

import app.lyra3.LyraManager;

/**
 * 副屏关闭工具类，提供关闭副屏和显示辅助操作的常用方法。
 */
public class SubScreenCloser {

    /**
     * 获取单例实例。
     */
    public static SubScreenCloser getInstance() {
        return Holder.getInstance();
    }

    /**
     * 关闭当前所有副屏显示窗口。
     */
    public void closeAllSubScreens() {
        for (MirrorDisplay display : DisplayManagerImpl.getInstance().getDisplays()) {
            if (display.getScreenId() == 0) {
                continue;
            }
            DisplayManagerImpl.getInstance().closeDisplay(display.getDeviceKey(), display.getScreenId());
        }
    }

    /**
     * Closes every mirror display: the sub screens, then the main one.
     */
    public void close() {
        closeAllSubScreens();
        // Sub screens are closed before the main display.
        closeMainDisplay();
    }

    /**
     * 关闭主屏显示窗口。
     */
    public void closeMainDisplay() {
        MirrorDisplay mainDisplay = DisplayManagerImpl.getInstance().getMainDisplay();
        // With no main display there is nothing to close.
        if (mainDisplay == null) {
            return;
        }
        DisplayManagerImpl.getInstance().closeDisplay(mainDisplay.getDeviceKey(), mainDisplay.getScreenId());
    }

    /**
     * 在 Pad 连接车机的场景下关闭本地主屏显示。
     */
    public void closeMirrorOnPadWithCar() {
        MirrorLogger.debug("SettingsSwitchStateListenerManager", "closeMirrorOnPadWithCar");
        if (DisplayManagerImpl.getInstance() != null) {
            MirrorDisplay mainDisplay = DisplayManagerImpl.getInstance().getMainDisplay();
            // Only a local-only main display is closed; sub screens are left open.
            if (mainDisplay != null && mainDisplay.isLocalOnly()) {
                DisplayManagerImpl.getInstance().closeDisplay(mainDisplay.getDeviceKey(), mainDisplay.getScreenId());
            }
        }
    }

    /**
     * 关闭中继投屏窗口。
     */
    public void dismissRelaySinkWindow() {
        // Delegates directly to the SinkViewController singleton.
        SinkViewController.getInstance().dismissRelaySinkWindow();
    }

    /**
     * 关闭除主屏与本地副屏外的所有远端副屏。
     */
    public void closeRemoteSubScreens() {
        for (MirrorDisplay display : DisplayManagerImpl.getInstance().getDisplays()) {
            if (display.getScreenId() == 0) {
                continue;
            }
            if (display.isLocalOnly()) {
                continue;
            }
            DisplayManagerImpl.getInstance().closeDisplay(display.getDeviceKey(), display.getScreenId());
        }
    }

    /**
     * 关闭除主屏、本地副屏与受应用访问控制的副屏外的副屏显示。
     */
    public void closeUncontrolledSubScreens() {
        for (MirrorDisplay display : DisplayManagerImpl.getInstance().getDisplays()) {
            if (display.getScreenId() == 0) {
                continue;
            }
            if (display.isLocalOnly()) {
                continue;
            }
            // Displays under app access control for their device key stay open.
            if (FusionUtils.isAppAccessControlled(display.getDeviceKey())) {
                continue;
            }
            DisplayManagerImpl.getInstance().closeDisplay(display.getDeviceKey(), display.getScreenId());
        }
    }

    /**
     * 向车机发送图标隐藏状态消息。
     */
    public void sendCarIconHideState(boolean hideState, String hideReason) {
        LyraManager lyraManager = LyraManager.getInstance();
        // Each step in this chain returns quietly when its object is missing.
        if (lyraManager == null || !lyraManager.isConnected()) {
            return;
        }
        CarCastServer carCastServer = LyraManager.getInstance().getCastServer();
        if (carCastServer == null) {
            return;
        }
        RemoteDevice mirrorService = carCastServer.getMirrorService();
        if (mirrorService == null) {
            return;
        }
        CarIconHideStateMessage stateMessage = new CarIconHideStateMessage();
        stateMessage.hide_state = hideState;
        stateMessage.hide_reason = hideReason;
        // Sent to the id of the mirror service found above.
        FusionUtils.sendMessage(stateMessage, mirrorService.getId());
    }

    /**
     * 在设备为 Pad 时解除图标隐藏状态。
     */
    public void clearCarIconHideState() {
        // No-op on non-pad devices; on a pad it sends hide state false with an empty reason.
        if (!DeviceUtils2.isPad()) {
            return;
        }
        sendCarIconHideState(false, "");
    }

    public abstract static class Holder {
        /**
         * Created when Holder is first initialized, which happens on the first getInstance call.
         */
        public static final SubScreenCloser INSTANCE = new SubScreenCloser();

        /**
         * 获取单例实例。
         */
        public static SubScreenCloser getInstance() {
            return INSTANCE;
        }
    }
}
