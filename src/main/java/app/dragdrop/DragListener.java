/*
 * Receives callbacks from the drag started by StartDragAndDropHelper.startDrag and turns its
 * outcome into replies to the remote device and report events. When the drag ends with a new
 * window opened, the sink window is stopped and a DONE operation-window message is sent; otherwise
 * only the package's cache entry in MirrorController is dropped. The end of the drag animation
 * sends a CANCEL operation-window message.
 */
package app.dragdrop;

import app.report.MiReportUtils;
import app.report.EventCache;

import android.view.IMiuiDragListener;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.SubScreenDragDropMessage;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

public class DragListener implements IMiuiDragListener {
    private final SinkViewController sinkView;
    private final StartDragAndDropMessageHandler handler;
    private final SubScreenDragDropMessage dragMessage;
    private final String deviceId;

    public DragListener(StartDragAndDropMessageHandler handler, SinkViewController sinkView,
                        SubScreenDragDropMessage dragMessage, String deviceId) {
        this.handler = handler;
        this.sinkView = sinkView;
        this.dragMessage = dragMessage;
        this.deviceId = deviceId;
    }

    @Override
    public void onStart() {
        MirrorLogger.debug3(TAG, "onStart");
    }

    @Override
    public void onEnterOrLeaveBar(boolean state) {
        MirrorLogger.debug3(TAG, "onEnterOrLeaveBar:" + state);
    }

    @Override
    public void onEnd(boolean newWindowOpened) {
        MirrorLogger.debug3(TAG, "newWindowOpened:" + newWindowOpened);
        // Both branches record a result param under the same event key and report the duration
        // with the current time; they differ in the result string and in whether the sink window
        // or the cache entry is dealt with.
        if (newWindowOpened) {
            sinkView.stopSinkWindow();
            handler.sendOperationWindow(dragMessage.sessionId, dragMessage.taskId, dragMessage.packageName,
                    deviceId, true);
            //上报
            EventCache.getInstance().putEventParam("758.0.0.0.36465", "result",
                    "\u6210\u529f");
            //上报
            MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
            return;
        }

        //上报
        EventCache.getInstance().putEventParam("758.0.0.0.36465", "result",
                "\u53d6\u6d88");
        //上报
        MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());

        MirrorController.getInstance().removeCache(dragMessage.packageName);
    }

    @Override
    public void onAnimationEnd(int i) {
        handler.sendOperationWindow(dragMessage.sessionId, dragMessage.taskId, dragMessage.packageName,
                deviceId, false);
    }

    private static final String TAG = "StartDragAndDropMessageHandler";
}
