/*
 * Coordinates the receiving side of dragging a mirrored app out into its own window, and handles
 * requests to show or resize an app screen. Each drag message type drives one step: a screenshot
 * is decoded and shown and a 3-second allow-dragging timeout is armed; a prepare message is stored
 * and the local task closed; an allow-dragging message starts the platform drag through
 * StartDragAndDropHelper with a DragListener; an operation-window message reopens the task or
 * stops the sink window. deviceId, the stored messages and both timeout tasks are shared state on
 * the single instance, and most work is posted to the main thread. Force-pop requests run at once
 * when the subscreen is inactive, otherwise after a delay that resetRequestTimeout can cut short.
 */
package app.dragdrop;

import app.report.MiReportUtils;
import app.report.EventCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.SubScreenDragDropAllowDraggingMessage;
import com.xiaomi.mirror.message.SubScreenDragDropMessage;
import com.xiaomi.mirror.message.SubScreenDragDropOperationWindowMessage;
import com.xiaomi.mirror.message.SubScreenDragDropPrepareDragMessage;
import com.xiaomi.mirror.message.SubScreenDragDropScreenShotMessage;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.concurrent.TimeUnit;

import app.mirror.util.FusionUtils;
import app.mirror.util.SystemUtils;

import app.synergy4.SubscreenImeHelper;

import mirror.display.RequestAppScreenHelper;

/**
 * Request app screen and handle the message
 */
public class StartDragAndDropMessageHandler {
    /**
     * Created on the first allow-dragging message and kept, so its binder holders are reused until
     * releaseDragHelper empties them.
     */
    public StartDragAndDropHelper dragHelper;
    /**
     * Overwritten by every drag message; hideScreenshot, sendAllowDraggingMessage and
     * resendDragDropMessage reply to this last device.
     */
    public String deviceId;
    /**
     * Set by the last prepare message; its ids address the replies from hideScreenshot and
     * sendAllowDraggingMessage.
     */
    public SubScreenDragDropPrepareDragMessage prepareDragMessage;
    /**
     * Last screenshot message, resent as a prepare request by resendDragDropMessage and read by
     * the allow-dragging timeout to pick the cache entry to remove.
     */
    public SubScreenDragDropMessage pendingDragMessage;
    /**
     * Non-null while a deferred force-pop request waits; it blocks repeat requests until it runs.
     */
    public DelayedTaskQueue.DelayedTask requestTimeoutTask;
    public DelayedTaskQueue.DelayedTask allowDraggingTimeoutTask;

    public StartDragAndDropMessageHandler() {

    }

    public static abstract class InstanceHolder {
        public static final StartDragAndDropMessageHandler INSTANCE = new StartDragAndDropMessageHandler();

        public static StartDragAndDropMessageHandler getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Only the holders are emptied; the helper itself stays and recreates them on the next
     * startDrag.
     */
    public void releaseDragHelper() {
        if (dragHelper != null) {
            dragHelper.release();
        }
    }

    public final DelayedTaskQueue.DelayedTask createRequestTimeoutTask(RequestAppScreenMessage m, String deviceId) {
        DelayedTaskQueue.DelayedTask task = new DelayedTaskQueue.DelayedTask();
        // Because scheduled is true, the 2-second delay is applied by the main handler rather than
        // by sleeping.
        task.delayMillis = TimeUnit.SECONDS.toMillis(2);
        task.scheduled = true;
        task.task = () -> {
            // Clearing the inner task makes any later run of this object a no-op, and clearing
            // requestTimeoutTask lets the next force-pop request through.
            task.task = null;

            requestTimeoutTask = null;
            RequestAppScreenHelper.handleRequestAppScreen(m, deviceId, m.screenFrom);
        };

        return task;
    }

    public static StartDragAndDropMessageHandler getInstance() {
        return InstanceHolder.getInstance();
    }

    public void handleRequestAppScreen(String tag, RequestAppScreenMessage m, String deviceId) {
        MirrorLogger.debug3(tag, "RequestAppScreenMessage:" + m);

        // Type 0 is force-pop: handled immediately when the subscreen is inactive, otherwise
        // deferred.
        if (m.requestType == mRequestTypeForcePop) {
            if (!SinkViewController.getInstance().isSubScreenActive()) {
                if (m.preferShowImeInSubscreen) {
                    SubscreenImeHelper.addSubscreenPackage(m.packageName);
                }
                RequestAppScreenHelper.handleRequestAppScreen(m, deviceId, m.screenFrom);

                return;
            }

            // Only one deferred request at a time; a second one arriving while the first waits is
            // dropped, not queued.
            if (requestTimeoutTask != null) {
                MirrorLogger.warn3(tag, "repeat Request");
                return;
            }

            requestTimeoutTask = createRequestTimeoutTask(m, deviceId);
            DelayedTaskQueue.getInstance().postTask(requestTimeoutTask);
        } else if (m.requestType == mRequestTypeResize) {
            RequestAppScreenHelper.applyScreenSizeMessage(m, deviceId);
        } else {
            MirrorLogger.info3(tag, ("RequestAppScreenMessage: unknown error!"));
        }
    }

    public void handleDragDropMessage(String tag, SubScreenDragDropMessage message, String deviceId) {
        if (message == null) {
            MirrorLogger.error3(TAG, ("SubScreenDragDropMessage is empty"));
            return;
        }

        // Set before dispatch so replies here, and later ones from the other send methods, go to
        // this device.
        setDeviceId(deviceId);

        MirrorLogger.debug3(TAG, ("SubScreenDragDropMessage:" + message));

        if (message instanceof SubScreenDragDropScreenShotMessage) {
            SubScreenDragDropScreenShotMessage screenShotMessage = (SubScreenDragDropScreenShotMessage)message;
            // Stored before decoding so resendDragDropMessage and the timeout see this message.
            pendingDragMessage = message;

            byte[] screenshotBytes = screenShotMessage.image.toByteArray();
            // Decoding happens on the calling thread and only setSnapshot runs on the main thread;
            // undecodable bytes give a null bitmap that is passed on as is.
            Bitmap snapshotBmp = BitmapFactory.decodeByteArray(screenshotBytes, 0, screenshotBytes.length);
            Mirror.runOnMainThread(() -> {
                SinkViewController.getInstance().setSnapshot(snapshotBmp);
            });

            // Unless an allow-dragging or DONE message cancels it within 3 seconds, the timeout
            // stops the sink window and drops the cache entry.
            startAllowDraggingTimeout();

            //上报划走埋点
            MiReportUtils.reportDragApp(message.packageName);
            EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name", message.packageName);
            EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type",
                    "\u62d6\u62fd");
            EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime",
                    System.currentTimeMillis());
        } else if (message instanceof SubScreenDragDropPrepareDragMessage) {
            setPrepareDragMessage((SubScreenDragDropPrepareDragMessage) message);
            Mirror.runOnMainThread(() -> {
                try {
                    if (ShellMirrorManager.getInstance() != null) {
                        // The task id is looked up by package and that task is then closed through
                        // ShellMirrorManager.
                        int taskId = SystemUtils.getAppTaskId(0, message.packageName);
                        ShellMirrorManager.getInstance().closeGarviZoApp(taskId);
                    } else {
                        MirrorLogger.error3(TAG, ("framework unregister service !!!"));
                    }
                } catch (NoSuchMethodError e) {
                    MirrorLogger.error3(TAG, "framework error:" + e.getMessage());
                }
            });
        } else if (message instanceof SubScreenDragDropAllowDraggingMessage) {
            Mirror.runOnMainThread(() -> {
                SinkViewController sinkView = SinkViewController.getInstance();

                // The allow message has arrived, so the pending timeout must not stop the window.
                cancelAllowDraggingTimeout();
                // The drag starts only while the window is shown and the finger is still down.
                if (sinkView.isWindowShowing(false) && !sinkView.isFingerLifted()) {
                    if (dragHelper == null) {
                        dragHelper = new StartDragAndDropHelper();
                    }
                    // On failure the device gets a CANCEL and the cached package entry is dropped;
                    // on success DragListener handles the outcome.
                    if (!dragHelper.startDrag(deviceId, message.packageName,
                            Mirror.getApp().getApplicationContext(),
                            SinkViewController.getInstance().getSnapshot(),
                            SinkViewController.getInstance().getRemoteSurfaceView(), SinkViewController.getInstance().getSurfaceControl(),
                            new DragListener(this, sinkView, message, deviceId))) {
                        sendOperationWindow(message.sessionId, message.taskId, message.packageName, deviceId, false);

                        MirrorController.getInstance().removeCache(message.packageName);
                    }
                } else {
                    //用户在开始拖拽前断开连接，或者用户抬起手指
                    startAllowDraggingTimeout();
                    // Like the failure path above, the device gets a CANCEL and the cache entry is
                    // removed, after a fresh 3-second timeout has been armed.
                    sendOperationWindow(message.sessionId, message.taskId, message.packageName, deviceId, false);
                    MirrorLogger.warn3(TAG,
                            "deviceId:" + deviceId + ",user finger leaver mirror,drop this message");

                    MirrorController.getInstance().removeCache(message.packageName);
                }
            });
        } else if (message instanceof SubScreenDragDropOperationWindowMessage) {
            Mirror.runOnMainThread(() -> {
                // CANCEL reopens the task through ShellMirrorManager by the message's task id;
                // DONE cancels the timeout and stops the sink window.
                if (((SubScreenDragDropOperationWindowMessage) message).type == SubScreenDragDropOperationWindowMessage.OPERATION_WINDOW_TYPE_CANCEL) {
                    try {
                        if (ShellMirrorManager.getInstance() != null) {
                            ShellMirrorManager.getInstance().openGarviZoApp(message.taskId);
                        } else {
                            MirrorLogger.error3(TAG, (
                                    "SubScreenDragDropOperationWindowMessage is dropped since framework unregister service !!!"));
                        }
                    } catch (NoSuchMethodError e) {
                        MirrorLogger.error3(TAG, "framework error:" + e.getMessage());
                    }
                } else if (((SubScreenDragDropOperationWindowMessage) message).type == SubScreenDragDropOperationWindowMessage.OPERATION_WINDOW_TYPE_DONE) {
                    cancelAllowDraggingTimeout();
                    SinkViewController.getInstance().stopSinkWindow();
                }
            });
        } else {
            MirrorLogger.error3(TAG, ("invalid SubScreenDragDropMessage"));
        }
    }

    public void hideScreenshot() {
        if (prepareDragMessage == null) {
            MirrorLogger.error3(TAG, ("hideScreenshot msg is null"));
            return;
        }

        // Reports the window as opened, which sendOperationWindow maps to DONE, using the stored
        // prepare message's ids.
        sendOperationWindow(prepareDragMessage.sessionId, prepareDragMessage.taskId, prepareDragMessage.packageName, deviceId,
                true);
    }

    /**
     * Removes the pending request from the main handler and posts it again with zero delay, so it
     * runs without waiting out the rest of its 2 seconds; nothing happens if no request is
     * waiting.
     */
    public void resetRequestTimeout() {
        if (requestTimeoutTask != null) {
            DelayedTaskQueue.getInstance().cancelTask(requestTimeoutTask);
            requestTimeoutTask.delayMillis = 0;
            DelayedTaskQueue.getInstance().postTask(requestTimeoutTask);
        }
    }

    /**
     * Only removes the callback from the main handler; a task already running is unaffected and
     * the field keeps its reference.
     */
    public final void cancelAllowDraggingTimeout() {
        if (allowDraggingTimeoutTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(allowDraggingTimeoutTask);
        }
    }

    public void sendAllowDraggingMessage() {
        if (prepareDragMessage == null) {
            MirrorLogger.error3(TAG, ("sendAllowDraggingMessage msg is null"));
            return;
        }
        sendAllowDragging(prepareDragMessage.sessionId, prepareDragMessage.taskId, prepareDragMessage.packageName, deviceId);
    }

    public final void sendAllowDragging(long sessionId, int taskId, String packageName, String deviceId) {
        // Sent peer-to-peer, unlike the resize request, which goes through sendMessage.
        FusionUtils.sendMessageByP2p(SubScreenDragDropAllowDraggingMessage.newInstance(sessionId, taskId, packageName), deviceId);
    }

    public void resendDragDropMessage() {
        // Sends the stored screenshot message's ids as a prepare-drag request; sendDragDropMessage
        // logs and sends nothing when none is stored.
        sendDragDropMessage(pendingDragMessage, deviceId);
    }

    public void sendRequestAppScreenResize(int requestType, String pkg, int width, int height,
                                           int orientation, int dpi, int flag, String deviceId, int displayId, int userId) {
        FusionUtils.sendMessage(RequestAppScreenMessage.getRequestAppScreenResizeMessage(requestType, pkg, width, height,
                orientation, dpi, flag, displayId, userId), deviceId);
    }

    public final void sendPrepareDrag(long sessionId, int taskId, String packageName, String deviceId) {
        FusionUtils.sendMessageByP2p(SubScreenDragDropPrepareDragMessage.newInstance(sessionId, taskId,
                packageName), deviceId);
    }

    public final void sendDragDropMessage(SubScreenDragDropMessage message, String deviceId) {
        if (message == null) {
            MirrorLogger.warn3(TAG, "SubScreenDragDropMessage is null.");
            return;
        }

        sendPrepareDrag(message.sessionId, message.taskId,
                message.packageName, deviceId);
    }

    public final void startAllowDraggingTimeout(){
        // Cancelling first keeps at most one allow-dragging timeout in the main handler, since
        // each call creates a new task object.
        cancelAllowDraggingTimeout();

        allowDraggingTimeoutTask = new DelayedTaskQueue.DelayedTask();
        allowDraggingTimeoutTask.delayMillis = TimeUnit.SECONDS.toMillis(3);
        allowDraggingTimeoutTask.scheduled = true;
        allowDraggingTimeoutTask.task = () -> {
            //屏幕截图弹窗超时，断开连接
            EventCache.getInstance().putEventParam("758.0.0.0.36465", "result",
                    "\u4e2d\u65ad");
            SinkViewController.getInstance().stopSinkWindow();
            // pendingDragMessage is read when the timeout fires, so the package is that of the
            // latest screenshot message rather than the one current when armed.
            String packageName = pendingDragMessage == null ? "" : pendingDragMessage.packageName;
            MirrorController.getInstance().removeCache(packageName);
        };

        DelayedTaskQueue.getInstance().postTask(allowDraggingTimeoutTask);

        //上报
        MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
    }

    /**
     * opened true maps to DONE and false to CANCEL; DragListener and the failure paths choose
     * between them.
     */
    public final void sendOperationWindow(long sessionId, int taskId, String packageName, String deviceId, boolean opened) {
        FusionUtils.sendMessageByP2p(SubScreenDragDropOperationWindowMessage.newInstance(sessionId,
                taskId, packageName, opened ? SubScreenDragDrop.OperationWindow.Type.DONE
                        : SubScreenDragDrop.OperationWindow.Type.CANCEL), deviceId);
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setPrepareDragMessage(SubScreenDragDropPrepareDragMessage message) {
        prepareDragMessage = message;
    }

    private static final String TAG = "StartDragAndDropMessageHandler";

    /**
     * Values compared with RequestAppScreenMessage.requestType; any other value is only logged.
     */
    private static final int mRequestTypeForcePop = 0;
    private static final int mRequestTypeResize = 1;
}
