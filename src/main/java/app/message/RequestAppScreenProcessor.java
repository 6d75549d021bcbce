/*
 * Handles requests to open or resize an app screen, filling in missing fields before passing each
 * request on. An open request falls back to the current task package on display 0 and may force
 * window type 0, then goes to the drag-and-drop handler. A resize request is refused while a drop
 * is in progress and derives screenFrom when it is 0. It then either resizes the existing display
 * in place or sends a fixed 3048 by 2032 request to the drag-and-drop handler. The message object
 * is changed in place, so later steps see the adjusted values.
 */
package app.message;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RequestAppScreenMessage;

import app.dragdrop.StartDragAndDropMessageHandler;
import app.message3.DeviceStatusGenerator;
import session.PackageWindowStore;
import session.SessionStore;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;
import mirror.display.SystemDisplayHelper;
import mirror.display.TaskStackManager;
import mirror.relay.MacDragHelper;

public class RequestAppScreenProcessor implements MessageProcessor {
    private static final String TAG = "RequestAppScreenMessageProcessor";

    @Override
    public boolean process(String from, Message message) {
        return processRequestAppScreen(from, (RequestAppScreenMessage) message);
    }

    public boolean processRequestAppScreen(String from, RequestAppScreenMessage msg) {
        MirrorLogger.debug3(TAG, "process, requestType:" + msg.requestType + ", packageName:" + msg.packageName + ", screenFrom:" + msg.screenFrom);
        switch (msg.requestType) {
            case RequestAppScreenMessage.REQUEST_TYPE_OPEN: // open
                if (TextUtils.isEmpty(msg.packageName)) {
                    MirrorLogger.warn3(TAG, "REQUEST_TYPE_OPEN, packageName is empty");

                    // An empty package name is replaced rather than rejected, so the open still
                    // proceeds with whatever task is current on display 0.
                    msg.packageName = TaskStackManager.get().getCurrentTaskPackage(0);
                }
                if (PackageWindowStore.getInstance().shouldLaunchInPortraitMode(msg.packageName)) {
                    MirrorLogger.debug3(TAG, "REQUEST_TYPE_OPEN, shouldLunchInPortraitMode");
                    // Only the window type is overridden here; the rest of the message is passed
                    // on as sent.
                    msg.windowType = 0;
                }
                StartDragAndDropMessageHandler.getInstance()
                        .handleRequestAppScreen(TAG, msg, from);
                return true;

            case RequestAppScreenMessage.REQUEST_TYPE_RESIZE: // resize
                // During a drop the display is not resized; its current state is announced again
                // instead. If no display matches screenId, execution falls through to the normal
                // resize path below.
                if (MacDragHelper.getInstance().isInDropState()) {
                    MirrorLogger.warn3(TAG, "REQUEST_TYPE_RESIZE, but isInDropState, can't resize");

                    MirrorDisplay mirrorDisplay = DisplayManagerImpl.getInstance().getDisplayMap().get(msg.screenId);
                    if (mirrorDisplay != null) {
                        MessageManagerImpl.get().notifyDisplayChanged(mirrorDisplay);
                        return true;
                    }
                }

                // No origin given: derive it from the package
                if (msg.screenFrom == 0) {
                    // A screenFrom of 0 becomes 1 for a switch-task package and 19 otherwise, as
                    // the log text shows. Only the value 1 takes the in-place resize branch below.
                    if (SessionStore.getInstance().isSwitchTaskPackage(msg.packageName)) {
                        msg.screenFrom = 1;
                        MirrorLogger.debug3(TAG, "screenFrom is convert to SWITCH_TASK_VALUE");
                    } else {
                        msg.screenFrom = 19;
                        MirrorLogger.debug3(TAG, "screenFrom is convert to RECENT_TASK_LIST_QUICK_START_VALUE");
                    }
                }

                // With value 1 the existing display is resized directly. Any other value,
                // including 19, is routed through the drag-and-drop handler with a fixed size, as
                // an open is.
                if (msg.screenFrom == 1) {
                    if (SessionStore.getInstance().isFullScreenPackage(msg.packageName)) {
                        msg.windowType = 0;
                    }
                    updateScreenSize(msg);
                } else {
                    if (PackageWindowStore.getInstance().shouldUseDefaultWindow(msg.packageName)) {
                        msg.windowType = 0;
                    }

                    msg.screenWidth = 3048;
                    msg.screenHeight = 2032;
                    StartDragAndDropMessageHandler.getInstance()
                            .handleRequestAppScreen(TAG, msg, from);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Picks the target size in order: window type 1 uses 3048 by 2032, otherwise desktop mode uses
     * 1224 by 2912, otherwise the device's own metrics apply. Density always comes from the device
     * metrics, whichever size wins.
     */
    public final void updateScreenSize(RequestAppScreenMessage msg) {
        SystemDisplayHelper displayHelper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics metric = displayHelper.getDisplayMetrics();
        int width;
        int height;
        if (msg.windowType == 1) {
            width = 3048;
            height = 2032;
        } else if (DeviceStatusGenerator.hasDesktopMode()) {
            width = 1224;
            height = 2912;
        } else {
            width = metric.widthPixels;
            height = metric.heightPixels;
        }
        DisplayManagerImpl.getInstance().resizeDisplay(msg.screenId, width, height, 1,
                metric.densityDpi, true, msg.windowType, msg.activityMode, true);
    }
}
