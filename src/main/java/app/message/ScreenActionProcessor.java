/*
 * Handles screen action messages: creating a sub screen for the current task, or locking and
 * unlocking an existing screen by screenId. Creating first checks the active display limit and
 * that the foreground package is supported. It then builds a display config sized for the current
 * task package and opens the display asynchronously. When the display exists, the callback moves
 * the task onto it, sends the new screen's details back to the sender over the peer channel, and
 * records the creation in the session store.
 */
package app.message;

import android.util.DisplayMetrics;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;

import app.message3.DeviceStatusGenerator;
import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;
import session.SessionStore;

import mirror.display.DisplayConfig;
import mirror.display.DisplayManagerImpl;
import mirror.display.SystemDisplayHelper;
import mirror.display.TaskStackManager;

public class ScreenActionProcessor implements MessageProcessor {

    private static final String TAG = "ScreenActionMessageProcessor";

    @Override
    public boolean process(String from, Message message) {
        return handleAction(from, (ScreenActionMessage) message);
    }

    /**
     * Packages that use the device size get 1224 by 2912 in desktop mode, or the device metrics
     * otherwise; all other packages get 3048 by 2032. For example, 3048 by 2032 yields orientation
     * 2 and, unless the default rotation is 2, window type 1.
     */
    public final DisplayConfig.Builder buildSubMirrorDisplayConfig(String packageName) {
        MirrorLogger.debug3(TAG, "buildSubMirrorDisplayConfigForMac: " +
                 "params {" + ", packageName = " + packageName + "}");

        SystemDisplayHelper systemDisplayHelper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics metric = systemDisplayHelper.getDisplayMetrics();
        int width;
        int height;
        int destiny = metric.densityDpi;
        if (SessionStore.getInstance().usesDeviceSize(packageName)) {
            if (DeviceStatusGenerator.hasDesktopMode()) {
                width = 1224;
                height = 2912;
            } else {
                width = metric.widthPixels;
                height = metric.heightPixels;
            }
        } else {
            width = 3048;
            height = 2032;
        }
        int orientation = 1;
        // Orientation 2 applies only when the size is strictly wider than tall, so a square size
        // keeps orientation 1.
        if (width > height) {
            orientation = 2;
        }
        int windowtype = 0;
        // Unlike orientation, a square size qualifies here because of the >= test, while a default
        // rotation of 2 always keeps window type 0.
        if (systemDisplayHelper.getDefaultRotation() != 2
                && width >= height) {
            windowtype = 1;
        }

        MirrorLogger.debug3(TAG, "buildSubMirrorDisplayConfigForMac:, width = " + width
                + ", height = " + height
                + ", destiny = " + destiny
                + ", orientation = " + orientation
                + ", windowtype = " + windowtype);

        DisplayConfig.Builder builder = new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setFrom(1)
                .setDensity(destiny)
                .setOrientation(orientation)
                .setFps(60)
                .setOutScreen(DeviceUtils2.isTinyScreen())
                .setHasAudio(true)
                .setDisplayId(windowtype)
                .setFullScreen(true)
                .setSupportAdjustDisplay(false)
                .setUpdateAppIcon(false)
                .setSwitchTaskToNewDisplay(true);
        return builder;
    }

    public final boolean canCreateSubScreen() {
        // Only this failure shows a toast to the user; an unsupported package is just logged.
        if (TaskStackManager.get().countActiveDisplays() >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
            // too many screens open
            ToastUtils.showToastResId(2131821418);
            return false;
        }

        // Support is checked for the foreground package, while createSubScreen configures the
        // display for the current task package on display 0; the two are fetched by separate
        // calls.
        String packageName = TaskStackManager.get().getForegroundPackage();
        if (!TaskStackManager.get().isSupportedPackage(packageName)) {
            MirrorLogger.error3(TAG, packageName + " not support sub screen");
            return false;
        }
        return true;
    }

    public final void createSubScreen(String from, ScreenActionMessage msg) {
        if (!canCreateSubScreen()) {
            MirrorLogger.error3(TAG, "not support sub screen");
            return;
        }

        String packageName = TaskStackManager.get().getCurrentTaskPackage(0);
        DisplayConfig config =
                buildSubMirrorDisplayConfig(packageName).build();
        // The callback runs only after the display is opened, and the task move belongs there
        // because the new screen id is not known before then.
        DisplayManagerImpl.getInstance().openDisplay(config, from, packageName, (display) -> {
            TaskStackManager.get().moveCurrentTaskToNewDisplay(display.getScreenId());

            // The created-screen notice goes back to the sender and carries the new display's id,
            // port and config.
            FusionUtils.sendMessageByP2pWithChannel(ScreenConfigurationChangedMessage.generateOnCreateMsg(from,
                    display.getScreenId(), display.getPort(), display.getConfig(),
                            1, packageName, true), from, false);

            SessionStore.getInstance().onSubScreenCreated(packageName);
        });
    }

    public boolean handleAction(String from, ScreenActionMessage msg) {
        // Lock passes false and unlock passes true to setDisplayState. Any other action returns
        // false, so the message is reported as not handled.
        switch (msg.action) {
            case SWITCH_TASK_TO_NEW_SCREEN:
                createSubScreen(from, msg);
                return true;
            case LOCK_SUBSCREEN:
                DisplayManagerImpl.getInstance().setDisplayState(msg.screenId, false);
                return true;
            case UNLOCK_SUBSCREEN:
                DisplayManagerImpl.getInstance().setDisplayState(msg.screenId, true);
                return true;
        }

        return false;
    }
}
