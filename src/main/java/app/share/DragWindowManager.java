/*
 * Starts a system drag-and-drop on the phone from a tiny hidden overlay window, for a drag that
 * arrives from the remote side. The constructor adds the overlay and starts a HandlerThread. Its
 * DragHandler runs each drag step in posting order, under a small state machine kept in
 * mDragStatus. startDrag posts the startDragAndDrop step and schedules a 150 ms fallback timeout.
 * Both the step and the timeout can end in sendDragReady, which reports START_DRAG_READY over IDM
 * or over the Lyra channel held in dragTarget. release() removes the window and stops the thread.
 */
package app.share;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.android.commands.hid.Device;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.proto.SharePc;

import app.mirror.share.SimpleDragShadowBuilder;
import app.lyra3.LyraManager;
import app.sharing.CastProcessor;
import control.input.InputController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DragWindowManager {
    /**
     * Message codes for DragHandler. Only MSG_DRAG_START_AND_DROP and MSG_SELF_DROP_TIMEOUT are
     * posted in this class; the other codes reach the handler only through the Handler returned by
     * getHandler().
     */
    private static final int MSG_DRAG_START = 0;
    private static final int MSG_DRAG_ENTER = 1;
    private static final int MSG_DRAG_START_AND_DROP = 3;
    private static final int MSG_DRAG_LEAVE = 4;
    private static final int MSG_SELF_DROP_TIMEOUT = 5;

    private WindowManager windowManager;
    private View dragView = null;
    private HandlerThread dragThread;
    private DragHandler dragHandler;
    private final String tag = "DragWindowManager";
    private CastProcessor.State dragTarget;
    private WindowManager.LayoutParams layoutParams;
    private boolean dragging = false;
    /**
     * Ordinal order matters because the timeout case compares ordinals, so IDLE, START and ENTER
     * count as before DRAG_FINISH; reordering or inserting constants changes which states the
     * timeout acts on.
     */
    public  enum DragStatus { IDLE, START, ENTER, DRAG_FINISH, LEAVE}

    public DragHandler getHandler() {
        return dragHandler;
    }

    public  class DragHandler extends Handler {
        /**
         * Every transition in handleMessage runs on the single looper thread, so messages are
         * handled strictly one at a time in due-time order.
         */
        DragStatus mDragStatus = DragStatus.IDLE;

        public DragHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A START arriving in a state other than IDLE is dropped and treated as a broken
                // earlier drag. The state is reset to IDLE and a timeout is queued, which after
                // 150 ms sends START_DRAG_READY unless the state has reached DRAG_FINISH by then.
                case MSG_DRAG_START:
                    // 非预期的mDragStatus时，再来一次新拖拽（只允许IDLE->START）
                    if (mDragStatus != DragStatus.IDLE) {
                        MirrorLogger.error3(tag, "drag status error, abandon MSG_DRAG_START message, mDragStatus:" + mDragStatus + ", and reset!");
                        mDragStatus = DragStatus.IDLE;
                        DragWindowManager.this.scheduleTimeout();
                        break;
                    }
                    mDragStatus = DragStatus.START;
                    DragDropHolder dragStart = (DragDropHolder) msg.obj;
                    if (dragStart.getDragDropInfo() != null) {
                        dragStart.getDragDropInfo().run();
                    }
                    if (dragStart.getDragDropProto() == null) {
                        mDragStatus = DragStatus.IDLE;
                        MirrorLogger.error3(tag, "drag status error, dragDrop is null!");
                    }
                    break;

                // Runs the drag runnable from postDragAndDrop only while in START, then marks
                // DRAG_FINISH. That later makes the timeout do nothing and lets MSG_DRAG_LEAVE run
                // its packet. In any other state the runnable is discarded, so neither
                // startDragAndDrop nor its reply happens; if the state is still below DRAG_FINISH,
                // the pending timeout sends the reply instead.
                case MSG_DRAG_START_AND_DROP:
                    if (mDragStatus == DragStatus.START) {
                        DragDropHolder dragDrop = (DragDropHolder) msg.obj;
                        if (dragDrop.getDragDropInfo() != null) {
                            dragDrop.getDragDropInfo().run();
                        }
                        mDragStatus = DragStatus.DRAG_FINISH;
                    } else {
                        MirrorLogger.error3(tag, "drag status error, abandon MSG_DRAG_START_AND_DROP message, mDragStatus:" + mDragStatus);
                    }
                    break;

                case MSG_DRAG_ENTER:
                    // 非预期的mDragStatus时，丢弃enter动作
                     if (mDragStatus != DragStatus.START) {
                        MirrorLogger.error3(tag, "drag status error, abandon MSG_DRAG_ENTER message, mDragStatus:" + mDragStatus);
                        break;
                    }
                    DragDropHolder dragDropOnEnter = (DragDropHolder) msg.obj;
                    if (dragDropOnEnter.getDragDropInfo() != null) {
                        dragDropOnEnter.getDragDropInfo().run();
                    }
                    break;

                // Example: START, then START_AND_DROP, then LEAVE runs the leave runnable and
                // returns to IDLE; START followed directly by LEAVE skips the runnable but still
                // returns to IDLE, so the next START is accepted.
                case MSG_DRAG_LEAVE:
                    if (mDragStatus == DragStatus.DRAG_FINISH) {
                        // 拖拽已经结束，发包
                        DragDropHolder dragDropOnLeave = (DragDropHolder) msg.obj;
                        if (dragDropOnLeave.getDragDropInfo() != null) {
                            dragDropOnLeave.getDragDropInfo().run();
                        }
                    } else {
                        MirrorLogger.error3(tag, "drag status error, abandon MSG_DRAG_LEAVE message, mDragStatus:" + mDragStatus);
                    }
                    // 重置拖拽状态
                    mDragStatus = DragStatus.IDLE;
                    break;

                // Acts in IDLE, START or ENTER (ordinals 0 to 2), does nothing in DRAG_FINISH or
                // LEAVE, and never changes the state itself. Example: after START and
                // START_AND_DROP the state is DRAG_FINISH, so the 150 ms timeout sends nothing
                // more.
                case MSG_SELF_DROP_TIMEOUT:
                    // 防止没收到MSG_DRAG_LEAVE，超时检查进行资源回收
                    if (mDragStatus.ordinal() < DragStatus.DRAG_FINISH.ordinal()) {
                        DragDropHolder dragDrop = (DragDropHolder) msg.obj;
                        if (dragDrop.getDragDropInfo() != null) {
                            dragDrop.getDragDropInfo().run();
                        }
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Builds a 2x1-pixel transparent overlay parked at (-3000, -3000), which FLAG_LAYOUT_NO_LIMITS
     * allows, so it stays out of sight. In this class the view is used only as the source for
     * startDragAndDrop. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL keep it from taking key focus
     * or touches outside its bounds.
     */
    public DragWindowManager(Context context, CastProcessor.State target) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams =new WindowManager.LayoutParams();
        layoutParams.width = 2;
        layoutParams.height = 1;
        layoutParams.x = -3000;
        layoutParams.y = -3000;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // inputFeatures is not public API, so it is read and ORed through reflection; if the field
        // is missing the error is only logged and construction goes on.
        try {
            Field argField = layoutParams.getClass().getField("inputFeatures");
            final int old = (int)argField.get(layoutParams);
            argField.set(layoutParams, old | 0x20000000);
        } catch (Exception e) {
            MirrorLogger.error3(tag, "input feature error:"+e);
        }
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_DISPLAY_OVERLAY;
        layoutParams.setTitle("miui+_mirror_drag");
        Method method = null;
        try {
            method = layoutParams.getClass().getMethod("setTrustedOverlay");
        } catch (NoSuchMethodException e) {
            MirrorLogger.error3(tag, "NoSuchMethodException:" + "setCursorPosition");
            return;
        }
        try {
            method.invoke(layoutParams);
            MirrorLogger.info3(tag, "setTrustedOverlay, result:");
        } catch (IllegalAccessException e) {
            MirrorLogger.error3(tag, "setTrustedOverlay, result:" + e.getMessage());
        } catch (InvocationTargetException e) {
            MirrorLogger.error3(tag, "setTrustedOverlay, result:" + e.getMessage());
        }
        dragView = new View(context);
        dragView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {

            }
        });
        windowManager.addView(dragView, layoutParams);
        dragThread = new HandlerThread("ShareDragHandler");
        dragThread.start();
        dragHandler = new DragHandler(dragThread.getLooper());
        dragTarget = target;
    }

    /**
     * Removes the overlay only while it is still attached, then quits with quitSafely. Messages
     * already due are still handled, but delayed ones not yet due, such as a timeout under 150 ms
     * old, are dropped.
     */
    public void release() {
        if (dragView != null && dragView.isAttachedToWindow()) {
            windowManager.removeView(dragView);
        } else {
            MirrorLogger.error3(tag, "Error! when remove drag view");
        }
        if (dragHandler != null) {
            dragHandler.getLooper().quitSafely();
        }
    }
    /**
     * With the IDM protocol the reply goes to the PC terminal found by ConnectionManagerImpl, and
     * if none is found it is only logged and lost; any other protocol sends it through LyraManager
     * on dragTarget.channel.
     */
    private void sendDragReady() {
        ShareDragDropMessage msg = MessageFactory.obtain(ShareDragDropMessage.class);
        msg.createDragDrop(SharePc.DragDrop.Action.START_DRAG_READY, null, null);
        if (dragTarget.protocol == CastProcessor.Protocol.IDM) {
            Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
            if (pcTerminal != null) {
                MessageManagerImpl.get().send(msg, pcTerminal, null);
            } else {
                MirrorLogger.error3(tag, "Error! pcTerminal null error!");
            }
        } else {
            LyraManager.getInstance().sendMessage(dragTarget.channel, msg);
        }
    }


    /**
     * Queues the fallback on the handler of the session returned by SharePcController, and
     * schedules nothing when there is no session. After 150 ms DragHandler sends START_DRAG_READY
     * only if the state is still below DRAG_FINISH.
     */
    private void scheduleTimeout() {
        DragWindowManager dragManager = SharePcController.getInstance().getSession();
        if (dragManager == null) {
            return;
        }
        Handler handler = dragManager.getHandler();
        Message msg = handler.obtainMessage(
                MSG_SELF_DROP_TIMEOUT, new DragDropHolder(null, new Runnable() {
                    @Override
                    public void run() {
                        MirrorLogger.error3(tag, "Error! send timeout START_DRAG_READY!");
                        sendDragReady();
                    }
                }));

        handler.sendMessageDelayed(msg, 150);
    }

    /**
     * The 30 ms delay puts the drag step on the drag thread as MSG_DRAG_START_AND_DROP. It only
     * runs if the handler state is START when the message comes due.
     */
    private void postDragAndDrop(Point point, Bitmap bitmap) {
        DragWindowManager dragManager = SharePcController.getInstance().getSession();
        if (dragManager == null) {
            MirrorLogger.error3(tag, "Error! drag window is null when drag SEND REPORT FINISH");
        } else {
            Handler handler = dragManager.getHandler();
            Message msg = handler.obtainMessage(MSG_DRAG_START_AND_DROP, new DragDropHolder(
                    null, new Runnable() {
                        @Override
                        public void run() {
                            // A null or already recycled shadow skips the drag itself, but the
                            // lines after this block still send START_DRAG_READY and clear
                            // dragging.
                            if(bitmap==null||bitmap.isRecycled()) {
                                MirrorLogger.warn3(tag, "startDragAndDrop, shadow:" + bitmap + ", shadow isRecycled:" + (bitmap != null && bitmap.isRecycled()));
                            } else {
                                try {
                                    SimpleDragShadowBuilder shadowBuilder = new SimpleDragShadowBuilder(bitmap);
                                    ClipData clipData = SharePcController.getInstance().getClipData();
                                    MirrorLogger.debug3(tag, "startDragAndDrop start!");
                                    // 0x40000000 is an additional system drag flag
                                    boolean dragDropResult = dragView.startDragAndDrop(clipData, shadowBuilder, point, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ | 0x40000000);
                                    if (dragDropResult) {
                                        LyraManager.getInstance().setActive(false);
                                    } else {
                                        MirrorLogger.error3(tag, "Error! startDragAndDrop failed!");
                                    }
                                    // The shadow has already been drawn during startDragAndDrop,
                                    // so the bitmap is recycled here whatever the result.
                                    bitmap.recycle();
                                } catch (Exception e) {
                                    MirrorLogger.error3(tag, "Error! startDragAndDrop, error:" + e);
                                }
                            }
                            // Reached on every path once this runnable runs, so the remote side
                            // gets START_DRAG_READY whether the drag started or not.
                            sendDragReady();
                            // 标记着拖拽正在结束
                            dragging = false;
                            MirrorLogger.debug3(tag, "DRAG Action End!");
                        }
                    }));
            handler.sendMessageDelayed(msg, 30);

        }
    }

    /**
     * Chooses how to begin from the input source. A virtual device first sends the drag-start
     * report and posts the drag only when the report has finished. When deviceId equals
     * pointerDeviceId the drag is posted at once. Otherwise a motion at point is injected on
     * deviceId before posting. The timeout is scheduled last in all three cases, so in the virtual
     * case it may be queued before the drag step.
     */
    public void startDrag(Point point, Bitmap bitmap, int deviceId, int pointerDeviceId, boolean isVirtual){
        final Device.SendReportCallback callback = new Device.SendReportCallback() {
            @Override
            public void onSendReportFinish() {
                postDragAndDrop(point, bitmap);
            }
        };
        MirrorLogger.error3(tag, "startDragAndDrop isVirtual device:" + isVirtual
                + ", deviceId:" + deviceId + ", pointDeviceId:" + pointerDeviceId + ", point.x:"
                + point.x + ", point.y:" + point.y);
        if (isVirtual) {
            SharePcController.getInstance().sendReportWithCallback(SharePcController.dragStartHeader, callback);
        } else if (deviceId == pointerDeviceId) {
            postDragAndDrop(point, bitmap);
        } else {
            InputController.getInstance().injectMotionWithFlags(0, point.x, point.y, 0.0F, 0.0F, 0, 0, 0, String.valueOf(deviceId));
            postDragAndDrop(point, bitmap);
        }
        scheduleTimeout();

    }
}
