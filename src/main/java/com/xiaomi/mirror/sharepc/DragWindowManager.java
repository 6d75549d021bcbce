/*
 * Keeps an invisible off-screen window whose view starts system drag-and-drop sessions, plus a
 * background handler that puts the drag steps in order. The constructor adds the window and starts
 * the handler thread. startDragAndDrop sends a click-up through SharePCController, then queues a
 * start-and-drop step and a timeout step; it reaches the handler through the controller's current
 * instance. DragHandler runs these steps as a state machine over DRAG_STATUS, so a step runs only
 * in the state that expects it, and both the start step and the timeout step report
 * START_DRAG_READY to the PC terminal. dragEnd removes the window and stops the thread.
 */
package com.xiaomi.mirror.sharepc;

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
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.sink.SimpleDragShadowBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DragWindowManager {
    public final String TAG = "DragWindowManager";

    public WindowManager mWindowManager;
    public WindowManager.LayoutParams mLayoutParams;
    /**
     * Hosts every drag this class starts; it stays null if the constructor returns before creating
     * it.
     */
    public View mTransparentView;
    public HandlerThread mThread;
    /**
     * Stays null when the constructor returns early; the callers of getDragHandler here check for
     * that.
     */
    public DragHandler mHandler;

    public DragWindowManager(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        // tiny window placed off screen
        mLayoutParams.width = 2;
        mLayoutParams.height = 1;
        mLayoutParams.x = -3000;
        mLayoutParams.y = -3000;
        // The window takes no key focus, touches outside its two pixels pass to other windows, and
        // the layout flags allow placement outside the screen bounds.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        try {
            // Reads and ORs into the inputFeatures field by reflection; if the field is missing or
            // cannot be accessed, the error is logged and construction goes on without
            // INPUT_FEATURE_TRANSFER_ANY_TOUCH_FOR_DRAG.
            Field declaredField
                    = mLayoutParams.getClass().getField("inputFeatures");
            int flags = (int) declaredField.get(mLayoutParams);
            flags |= INPUT_FEATURE_TRANSFER_ANY_TOUCH_FOR_DRAG;
            declaredField.set(mLayoutParams, flags);
        } catch (Exception e) {
            Logs.e(TAG, "input feature error:" + e);
        }
        mLayoutParams.format = PixelFormat.TRANSPARENT;
        // drag window type
        mLayoutParams.type = 2016;
        mLayoutParams.setTitle("miui+_mirror_drag");
        Method method = null;
        try {
            // If setTrustedOverlay does not exist, the constructor returns here, before the view
            // is added or the handler thread is started.
            method = mLayoutParams.getClass().getMethod("setTrustedOverlay");
        } catch (NoSuchMethodException e) {
            Logs.e(TAG, "NoSuchMethodException:setCursorPosition");
            return;
        }
        try {
            // A failed invoke is only logged, and setup continues.
            method.invoke(mLayoutParams);
            Logs.i(TAG, "setTrustedOverlay, result:");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logs.e(TAG, "setTrustedOverlay, result:" + e.getMessage());
        }

        mTransparentView = new View(context);

        mTransparentView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
            }
        });

        // The window has to be attached before a drag starts, because startDragAndDrop is called
        // on its view.
        mWindowManager.addView(mTransparentView, mLayoutParams);
        // Drag steps run on this dedicated looper, so their callbacks, including the view's
        // startDragAndDrop, run off the main thread in message order.
        mThread = new HandlerThread("ShareDragHandler");
        mThread.start();
        mHandler = new DragHandler(mThread.getLooper());
    }

    /**
     * Removes the window only while it is attached, so a second call logs an error instead of
     * throwing.
     */
    public void dragEnd() {
        if (mTransparentView != null && mTransparentView.isAttachedToWindow()) {
            mWindowManager.removeView(mTransparentView);
        } else {
            Logs.e(TAG, "Error! when remove drag view");
        }
        if (mHandler != null) {
            // quitSafely still runs messages that are already due but drops pending delayed ones,
            // such as a timeout not yet reached; the thread then ends, and this instance can run
            // no more drag steps.
            mHandler.getLooper().quitSafely();
        }
    }

    public DragHandler getDragHandler() {
        return mHandler;
    }

    /**
     * point is passed as the drag's local state and shadow supplies the drag image; shadow is
     * recycled once a start attempt returns without throwing.
     */
    public void startDragAndDrop(Point point, Bitmap shadow) {
        Device.SendReportCallback callback = new Device.SendReportCallback() {
            @Override
            public void onSendReportFinish() {
                // Looks the handler up through the controller when the callback fires, so the step
                // goes to whichever DragWindowManager the controller holds at that moment.
                DragWindowManager dragWindowManger = SharePCController.getInstance().getDragWindowManger();
                if (dragWindowManger != null && dragWindowManger.getDragHandler() != null) {
                    Handler handler = dragWindowManger.getDragHandler();
                    // Queued 30 ms after the click-up report finishes; it runs only while
                    // DragHandler is in START, and then moves it to DRAG_FINISH.
                    handler.sendMessageDelayed(handler.obtainMessage(DragWindowManager.MSG_DRAG_START_AND_DROP, new DragInfo(null, new DragCallback() {
                        @Override
                        public void callback() {
                            if (shadow != null && !shadow.isRecycled()) {
                                try {
                                    SimpleDragShadowBuilder shadowBuilder = new SimpleDragShadowBuilder(shadow);
                                    ClipData clipData = SharePCController.getInstance().getClipData();
                                    Logs.d(TAG, "startDragAndDrop start!");
                                    // The third argument is the drag's local state object; the
                                    // flags let the drag leave this window and give read access to
                                    // content URIs in the clip.
                                    boolean result = mTransparentView.startDragAndDrop(clipData,
                                            shadowBuilder,
                                            point,
                                            View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ | 0x40000000);

                                    if (!result) {
                                        Logs.e(TAG, "Error! startDragAndDrop failed!");
                                    } else {
                                        // A drag that starts clears the controller's
                                        // finish-animator request.
                                        SharePCController.getInstance().setFinishAnimatorNeeded(false);
                                    }
                                    shadow.recycle();
                                } catch (Exception e) {
                                    Logs.e(TAG, "Error! startDragAndDrop, error:" + e);
                                }
                            } else {
                                Logs.w(TAG, "startDragAndDrop, shadow:"
                                        + shadow + ", shadow isRecycled:" + (shadow != null && shadow.isRecycled()));
                            }

                            // tell the PC side the drag is ready
                            TerminalImpl pcTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
                            // START_DRAG_READY is sent even when the shadow was unusable or the
                            // drag failed, so the PC side is told to go on whenever a PC terminal
                            // is available.
                            if (pcTerminal != null) {
                                ShareDragDropMessage imgMessage = MessageFactory.obtain(ShareDragDropMessage.class);
                                imgMessage.createDragDrop(SharePc.DragDrop.Action.START_DRAG_READY, null, null);
                                MessageManagerImpl.get().send(imgMessage, pcTerminal, null);
                            } else {
                                Logs.e(TAG, "Error! pcTerminal null error!");
                            }

                            mDragStarted = false;
                            Logs.d(TAG, "DRAG Action End!");
                        }
                    })), 30);

                } else {
                    Logs.e(TAG, "Error! drag window is null when drag SEND REPORT FINISH");
                }
            }
        };

        // The click-up goes out first, and its report callback is what queues the start-and-drop
        // step.
        SharePCController.getInstance().sendClickUpEvent(SharePCController.sDownMotion, callback);

        DragWindowManager dragWindowManger = SharePCController.getInstance().getDragWindowManger();
        if (dragWindowManger != null && dragWindowManger.getDragHandler() != null) {
            Handler handler = dragWindowManger.getDragHandler();
            // The 150 ms timeout is counted from sending the click-up: if the report finishes at
            // 20 ms, start-and-drop runs near 50 ms and sets DRAG_FINISH, so the timeout does
            // nothing; if the report takes more than 120 ms, the timeout runs first and sends
            // START_DRAG_READY itself.
            handler.sendMessageDelayed(handler.obtainMessage(DragWindowManager.MSG_DRAG_TIMEOUT_ERROR, new DragInfo(null, new DragCallback() {
                @Override
                public void callback() {
                    Logs.e(TAG, "Error! send timeout START_DRAG_READY!");
                    // tell the PC side the drag is ready
                    TerminalImpl pcTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
                    if (pcTerminal != null) {
                        ShareDragDropMessage imgMessage = MessageFactory.obtain(ShareDragDropMessage.class);
                        imgMessage.createDragDrop(SharePc.DragDrop.Action.START_DRAG_READY, null, null);
                        MessageManagerImpl.get().send(imgMessage, pcTerminal, null);
                    } else {
                        Logs.e(TAG, "Error! pcTerminal null error!");
                    }
                }
            })), 150);
        }
    }

    /**
     * msg.what values handled by DragHandler; MSG_DRAG_TIMEOUT_ERROR is the only one whose
     * callback runs in more than one state.
     */
    public final static int MSG_DRAG_BEGIN = 0;
    public final static int MSG_DRAG_ENTER = 1;
    public final static int MSG_DRAG_START_AND_DROP = 3;
    public final static int MSG_DRAG_LEAVE = 4;
    public final static int MSG_DRAG_TIMEOUT_ERROR = 5;

    /**
     * The constructor ORs this into LayoutParams.inputFeatures.
     */
    public final static int INPUT_FEATURE_TRANSFER_ANY_TOUCH_FOR_DRAG = 0x20000000;

    /**
     * Cleared once the start-and-drop callback finishes.
     */
    public boolean mDragStarted;

    /**
     * State machine for drag steps: MSG_DRAG_BEGIN moves IDLE to START, MSG_DRAG_START_AND_DROP
     * moves START to DRAG_FINISH, and MSG_DRAG_LEAVE returns any state to IDLE. A message that
     * arrives in the wrong state is logged and dropped, and every accepted message must carry a
     * DragInfo in msg.obj.
     */
    public class DragHandler extends Handler {

        public DRAG_STATUS mDragStatus;

        public DragHandler(Looper looper) {
            super(looper);
            mDragStatus = DRAG_STATUS.IDLE;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAG_BEGIN: {
                    if (mDragStatus == DRAG_STATUS.IDLE) {
                        mDragStatus = DRAG_STATUS.START;
                        // The callback runs before the payload check, so a BEGIN with no DragDrop
                        // still runs its action but leaves the state at IDLE.
                        DragInfo info = (DragInfo) msg.obj;
                        if (info.getCallback() != null) {
                            info.getCallback().callback();
                        }
                        if (info.getDragDrop() == null) {
                            mDragStatus = DRAG_STATUS.IDLE;
                            Logs.e(TAG, "drag status error, dragDrop is null!");
                            break;
                        }
                    } else {
                        Logs.e(TAG, "drag status error, abandon MSG_DRAG_START message, mDragStatus:" + mDragStatus);
                    }
                    break;
                }
                case MSG_DRAG_ENTER: {
                    // ENTER runs its action but keeps the state at START.
                    if (mDragStatus == DRAG_STATUS.START) {
                        DragInfo info = (DragInfo) msg.obj;
                        if (info.getCallback() != null) {
                            info.getCallback().callback();
                        }
                    } else {
                        Logs.e(TAG, "drag status error, abandon MSG_DRAG_ENTER message, mDragStatus:" + mDragStatus);
                    }
                    break;
                }
                case MSG_DRAG_START_AND_DROP: {
                    if (mDragStatus == DRAG_STATUS.START) {
                        DragInfo info = (DragInfo) msg.obj;
                        if (info.getCallback() != null) {
                            info.getCallback().callback();
                        }
                        mDragStatus = DRAG_STATUS.DRAG_FINISH;
                    } else {
                        Logs.e(TAG, "drag status error, abandon MSG_DRAG_START_FINISH message, mDragStatus:" + mDragStatus);
                    }
                    break;
                }
                case MSG_DRAG_LEAVE: {
                    if (mDragStatus == DRAG_STATUS.DRAG_FINISH) {
                        DragInfo info = (DragInfo) msg.obj;
                        if (info.getCallback() != null) {
                            info.getCallback().callback();
                        }
                    } else {
                        Logs.e(TAG, "drag status error, abandon MSG_DRAG_LEAVE message, mDragStatus:" + mDragStatus);
                    }
                    // The reset happens even when the message was rejected, so LEAVE also clears a
                    // START that never finished.
                    mDragStatus = DRAG_STATUS.IDLE;
                    break;
                }
                case MSG_DRAG_TIMEOUT_ERROR: {
                    // Runs for IDLE, START and ENTER, that is, before start-and-drop has
                    // completed, and never changes the state.
                    if (mDragStatus.ordinal() < DRAG_STATUS.DRAG_FINISH.ordinal()) {
                        DragInfo info = (DragInfo) msg.obj;
                        if (info.getCallback() != null) {
                            info.getCallback().callback();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Declaration order matters: the timeout check compares ordinals with DRAG_FINISH, so
     * reordering changes which states let a timeout act.
     */
    public enum DRAG_STATUS {
        IDLE,
        START,
        ENTER,
        DRAG_FINISH,
        LEAVE,
    }
}
