/*
 * Runs the pad side of mouse and drag sharing with a PC peer: it takes parsed share messages and
 * HID reports from the transport, updates the local cursor and drag state, and writes reports into
 * the local HID device. enqueueMessage sends version 1 HID reports to hidQueue, whose flush thread
 * releases them after a smoothed network delay; everything else goes to mMessageQueue, where a
 * second thread spaces HID reports about 8 ms apart and hands share messages to
 * ShareLyraMessageProcessor. handlePcMessage covers device registration, mouse transfer in from
 * the PC and PC-driven drag and drop, while CursorPositionListener watches cursor motion to hand
 * the mouse back at the configured screen edge. Drag fields are shared with ShareDragListener and
 * RegisterDeviceLyraCallback, and startShare opens the socket connection before it applies share
 * flags, since setShareListenerByFlag only logs while mSocketConnection is null.
 */
package app.sharing;

import app.remote.ResourceManagerImpl;

import app.hid.HidDeviceHolder;
import app.lyra3.LyraManager;
import app.mirror.util.BitmapEffects;
import app.motion.MotionEstimator;
import app.motion.MotionPredictor;
import app.motion.MotionState;
import app.share.DragDropHolder;
import app.share.DragWindowManager;
import app.share.FileSender;
import app.share.InputEventCallback;
import app.share.ShareFileInfo;
import app.share.ShareFileReceiver;
import app.share.ShareMirrorManager;
import app.share.ShareSocketConnection;
import app.share.SharePcController;
import jitter.JitterSmoother;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.commands.hid.Device;
import com.google.protobuf.ByteString;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.HidCommendMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;
import com.xiaomi.mirror.message.ShareFileMessage;
import com.xiaomi.mirror.message.ShareInterruptMessage;
import com.xiaomi.mirror.message.ShareMouseTransferMessage;
import com.xiaomi.mirror.message.ShareMouseTransferResponseMessage;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.SharePc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public abstract class ShareMessageProcessor extends CastProcessor {
    public static String TAG = "ShareMessageProcessor";
    /**
     * Settings.System key that is read for getPointerScale and written with the -5 to 5 values
     * that toPointerSpeed produces.
     */
    public static String POINTER_SPEED_SETTING = "pointer_speed";

    /**
     * Message ids posted to the drag window's handler: START by startDrag, LEAVE by the PC LEAVE
     * branch and by ShareDragListener when a drag finishes.
     */
    private static final int MSG_ID_START_DRAG = 0;
    static final int MSG_ID_DRAG_LEAVE = 4;

    // The transport of each protocol (Lyra channel or IDM) implements these.
    public abstract void sendBytes(String deviceId, int classType, byte[] buff);

    public abstract void sendPacket(String deviceId, int classType, byte[] buff,
            com.xiaomi.continuity.channel.PacketTransferProgressCallback callback);

    public abstract void sendMessage(String deviceId, Message msg);

    public abstract void switchToShareMode(String deviceId);

    public abstract void exitShare(boolean fromPc, boolean removeTask);

    /**
     * The message thread in the constructor calls this on the ShareLyraMessageProcessor singleton,
     * not on this instance.
     */
    public abstract void handleShareMessage(Channel channel, SharePCParseMessage message);


    /**
     * Device id of the latest motion event; startDrag compares it with the virtual device id.
     */
    public int mDeviceId;
    public float mCursorX;
    public float mCursorY;
    /**
     * Device id from the latest onDeviceAction, passed on to setTouchpadButtonState and to the
     * drag window when a drag starts.
     */
    public       int mPointDeviceId;
    /**
     * Speed saved by initSettingSpeed for restoreSettingSpeed; -1 means nothing is saved.
     */
    public int  mSavedSpeed;
    public ShareSocketConnection mSocketConnection;

    /**
     * True while a pad-side drag is running, as set by ShareDragListener; it selects share flags
     * and whether the drag surface is shown.
     */
    public boolean mIsDragging    ;

    /**
     * Set when a local clip is received, cleared on finish and on a PC LEAVE; ShareDragListener
     * checks it before sending FINISH for a PC drag.
     */
    public boolean                  mIsDragStart;
    /**
     * PC when the PC started the current drag, PAD when the pad did, null for none; several paths
     * clear it only if it is still PC.
     */
    public  SharePc.DragDrop.Source  mDragSource;
    /**
     * A PC drag START held back when the socket connection is not interrupted; the next cursor
     * motion supplies coordinates, starts the drag and clears this.
     */
    public SharePc.DragDrop         mDragDrop;
    public ShareFileMessage         mFileMessage;
    /**
     * True after a PC MouseTransfer hands the mouse to the pad; while false, every report
     * sendHidReport writes also posts hideCursor and startHeader.
     */
    public boolean                  mMouseTransfer = false;


    /**
     * peer.channel is the Lyra channel every message to the PC goes through.
     */
    public State peer = new State();

    /**
     * PadPosition number from the last PC MouseTransfer, selecting which screen edge hands the
     * mouse back; LEFT until one arrives.
     */
    public int mMousePosition = SharePc.MouseTransfer.PadPosition.LEFT.getNumber();
    public final int MAX_HISTORY = 100;
    public final int POLL_TIMEOUT_MS = 5000;
    /**
     * The last MAX_HISTORY messages that went to mMessageQueue; they are used only to compute
     * mMaxTransDelay.
     */
    public final LinkedList<Message> mHistory = new LinkedList<>();
    /**
     * Largest recent transfer delay delta, reported in the message thread's jitter log line.
     */
    public int mMaxTransDelay = 0;
    /**
     * Each enqueue adds a permit to mSemaphore; the message thread blocks on it only when idle and
     * drains it after each paced report, so a later wait does not return for messages it already
     * handled.
     */
    public final ConcurrentLinkedQueue<Message> mMessageQueue = new ConcurrentLinkedQueue<>();
    public final Semaphore mSemaphore = new Semaphore(0);
    /**
     * Built with prediction off, so enqueue on it only records the delay and splits motion; the
     * flush thread started in the constructor releases its reports.
     */
    public final HidReportQueue hidQueue = new HidReportQueue(false);
    public final Thread messageThread;

    /**
     * Starts two threads that loop until interrupted: messageThread drains mMessageQueue and an
     * unnamed thread drains hidQueue; both write reports through sendHidReport.
     */
    public ShareMessageProcessor() {
        final ConcurrentLinkedQueue<Message> messageQueue = mMessageQueue;
        final Semaphore messageSignal = mSemaphore;
        messageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ring of the last 100 counted reports: -1 when more than 9 ms passed since the
                // previous paced send (stuck), 0 when on time, 1 for a report flushed from the
                // backlog (jump); totalCount is the next slot.
                int[] frameRateWin = new int[100];
                long lastPrintTime = System.currentTimeMillis();
                // Backlog threshold: while more than 10 messages are queued, the extra ones are
                // handled without pacing.
                int lastQueueSize = (int) Math.floor(10.0);
                Message message;
                long lastTime = System.nanoTime();
                long now;
                int totalCount = 0;
                int minMaxWindows = 100;

                while (true) {
                    now = System.nanoTime();
                    long timestamp = System.currentTimeMillis();
                    message = messageQueue.peek();

                    // Share messages at the head are handled right away and are not paced.
                    if (message != null && message instanceof SharePCParseMessage) {
                        message = messageQueue.poll();
                        ShareLyraMessageProcessor.getInstance().handleShareMessage(peer.channel, (SharePCParseMessage) message);

                    } else if (message == null || (message instanceof HIDReportMessage)) {
                        if (message != null && message instanceof HIDReportMessage) {
                            HIDReportMessage hidReportMessage = (HIDReportMessage) message;
                            // A HID report is held until 20 ms after it arrived; the loop yields
                            // and peeks again, so anything queued behind it also waits.
                            if (timestamp - hidReportMessage.mHidCmdArrivalTime < 20) {
                                sleepFor(0);
                                continue;
                            }
                            messageQueue.poll();
                            // Measured from the previous paced send to the start of this pass,
                            // before the report is written.
                            long elapsedNs = elapsedDiff(lastTime, now);

                            sendHidReport(hidReportMessage);

                            // Reports with mHidCmdSentDelta of 100 or more are sent but not
                            // counted in the jitter window.
                            if (hidReportMessage.mHidCmdSentDelta < 100) {
                                if (elapsedNs > 9000000) {
                                    frameRateWin[totalCount] = -1;
                                } else {
                                    frameRateWin[totalCount] = 0;
                                }
                                totalCount = (totalCount + 1) % minMaxWindows;
                            }
                            // handle the queued messages exceeding the threshold right away
                            while (messageQueue.size() > lastQueueSize) {
                                message = messageQueue.poll();
                                if (message instanceof SharePCParseMessage) {
                                    ShareLyraMessageProcessor.getInstance().handleShareMessage(peer.channel, (SharePCParseMessage) message);
                                } else if (message instanceof HIDReportMessage) {
                                    HIDReportMessage hidMessage = (HIDReportMessage) message;
                                    sendHidReport(hidMessage);
                                    if (hidMessage.mHidCmdSentDelta < 100) {
                                        frameRateWin[totalCount] = 1;
                                        totalCount = (totalCount + 1) % minMaxWindows;
                                    }
                                }
                            }

                            // Once a second the window is summed; e.g. 5 stuck and 3 jump slots
                            // out of 100 log jitterRate=8.0(stuck=5.0, jump=3.0, ...).
                            if (timestamp - lastPrintTime > 1000) {
                                int jumpCount = 0;
                                int stuckCount = 0;
                                for (int i = 0; i < minMaxWindows; i++) {
                                    if (frameRateWin[i] == 1) {
                                        jumpCount++;
                                    } else if (frameRateWin[i] == -1) {
                                        stuckCount++;
                                    }
                                }
                                MirrorLogger.info3(getTag(), String.format("jitterRate=%.1f(stuck=%.1f, jump=%.1f, delay_delta=%d)", (stuckCount+jumpCount)*100.0f / minMaxWindows, stuckCount*100.0f / minMaxWindows, jumpCount*100.0f / minMaxWindows, mMaxTransDelay));
                                lastPrintTime = timestamp;
                            }

                            messageSignal.drainPermits();
                            // Waits out the rest of an 8 ms frame counted from now; e.g. if 3 ms
                            // have gone by since now, about 5 ms remain. A negative value still
                            // yields once, because waitUntilElapsed loops at least once.
                            long sleepTime = (long) (8000000f - elapsedSinceLast(now));
                            sleepFor(sleepTime);
                            // lastTime marks the start of this pass, not the end of the sleep, so
                            // the next elapsedNs includes the sleep.
                            lastTime = now;

                        }
                        // Idle time counts from the last paced send; once it passes the threshold
                        // with an empty queue, the thread blocks until enqueueMessage releases a
                        // permit, and an interrupt during that wait ends the thread.
                        long idleTime = elapsedDiff(lastTime, now);
                        if (idleTime > 705032704L && messageQueue.isEmpty()) {
                            MirrorLogger.info3(getTag(), "msgHandlingIdle...");
                            try {
                                messageSignal.acquire();
                            } catch (InterruptedException ex) {
                                break;
                            }
                        } else {
                            sleepFor(0);
                        }
                    } else {
                        // Any other message type at the head is removed and dropped.
                        messageQueue.poll();
                    }
                }
            }
        });
        messageThread.start();

        // drain the HID report queue and forward the buffer
        new Thread(new Runnable() {
            // Flush delay tuning
            private final int PENDING_BACKLOG_THRESHOLD = 4;
            private final int FAST_FLUSH_DELAY_MS = 4;
            private final int SLOW_FLUSH_DELAY_MS = 8;
            @Override
            public void run() {
                    try {
                        while (true) {
                            List<HIDReportMessage> hidReportMessages = hidQueue.drainReady();

                            if (hidReportMessages.isEmpty()) {
                                // drainReady can return a predicted report with nothing pending,
                                // so the thread waits only on an empty result, until enqueue
                                // releases a permit.
                                hidQueue.awaitMessage();
                                continue;
                            }

                            // With more than 4 reports still pending, the next batch follows 4 ms
                            // after this one started, otherwise 8 ms; e.g. 6 pending gives 4 ms.
                            int delayMS = hidQueue.pendingCount() <= PENDING_BACKLOG_THRESHOLD
                                ? SLOW_FLUSH_DELAY_MS : FAST_FLUSH_DELAY_MS;
                            // The target is taken before sending, so the time spent writing
                            // reports counts against the delay.
                            long targetTime = System.nanoTime() + delayMS * 1000000;

                            for (HIDReportMessage hidReportMessage : hidReportMessages) {
                                if (hidReportMessage != null) {
                                    sendHidReport(hidReportMessage);
                                }
                            }

                            long endTime = System.nanoTime();
                            // When sending took longer than the delay, no wait is added and the
                            // next drain starts at once.
                            long offsetTime = targetTime > endTime ? targetTime - endTime : 0L;

                            sleepFor(offsetTime);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while waiting in awaitMessage ends this thread.
                        return;
                    }
            }
        }).start();
    }

    public static String getTag() {
        return TAG;
    }

    public boolean isDragStarted() {
        return mIsDragStart;
    }

    public void setDragStarted(boolean dragStarted) {
        mIsDragStart = dragStarted;
    }

    public SharePc.DragDrop.Source getDragSource() {
        return mDragSource;
    }

    public void setDragSource(SharePc.DragDrop.Source dragSource) {
        mDragSource = dragSource;
    }

    public ShareFileMessage getFileMessage() {
        return mFileMessage;
    }

    public void setFileMessage(ShareFileMessage fileMessage) {
        mFileMessage = fileMessage;
    }

    public void setDragging(boolean dragging) {
        mIsDragging = dragging;
    }

    /**
     * Receives pointer events relayed by the socket connection, records device ids, starts a
     * held-back PC drag and hands the mouse back to the PC when the cursor rests at the configured
     * edge. mEventCount counts consecutive edge events with little movement along the edge, and
     * mLastX and mLastY hold the previous event's coordinates.
     */
    public class CursorPositionListener implements InputEventCallback {
        public int   mEventCount = 0;
        public float mLastX      = 0f;
        public float mLastY      = 0f;

        @Override
        public void onDeviceAction(int pointDeviceId, int pointerCount) {
            MirrorLogger.debug3(getTag(), "point device Id:" + pointDeviceId + ", pointerCount:" + pointerCount);
            mPointDeviceId = pointDeviceId;

            // cancel drag action when get multi-touch point
            if (pointerCount > 1) {
                ShareMirrorManager.getInstance().cancelDragAction();
            }
        }

        @Override
        public void onDeviceMotion(int deviceId, float x, float y) {
            int pcScreenWidth = SharePcController.getInstance().getScreenWidth();
            int pcScreenHeight = SharePcController.getInstance().getScreenHeight();
            mDeviceId = deviceId;

            boolean isVirtualDevice =  (deviceId == ShareMirrorManager.getInstance().getVirtualDeviceId());
            MirrorLogger.debug3(getTag(), "onCursorPositionChanged isVirtualDevice:" + isVirtualDevice + ", isDraging:" + mIsDragging + ", mDragDrop:" + mDragDrop);

            // Flags are reapplied on every motion event: 2 for a non-virtual device or while
            // dragging, otherwise 14.
            if (isVirtualDevice) {
                if (mIsDragging) {
                    setShareListenerByFlag(2);
                } else {
                    setShareListenerByFlag(2 + 4 + 8);
                }
            } else {
                setShareListenerByFlag(2);
            }

            // The first motion after a held-back PC START supplies the cursor point the drag
            // starts from.
            if (mDragDrop != null) {
                mCursorX = x;
                mCursorY = y;
                dispatchDragStart(mDragDrop);
                mDragDrop = null;
            }

            // shareRatio stays -1 unless the cursor is on the edge chosen by mMousePosition (right
            // edge for LEFT, bottom for TOP, left for RIGHT, top for BOTTOM); it then holds the
            // position along that edge as a fraction of that side.
            float shareRatio = -1f;
            float maxTransBytes = 15f;// max movement pixel
            int maxEventCount = 3;// max event number
            if (mMousePosition == SharePc.MouseTransfer.PadPosition.LEFT.getNumber() && x >= pcScreenWidth - 1) {
                shareRatio = y / pcScreenHeight;
                // An event counts only when it moved under 15 px along the edge since the previous
                // event; a bigger move, or leaving the edge, resets the count.
                if (Math.abs(y - mLastY) < maxTransBytes) {
                    mEventCount ++;
                } else {
                    mEventCount = 0;
                }
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.TOP.getNumber() && y >= pcScreenHeight - 1) {
                shareRatio = x / pcScreenWidth;
                if (Math.abs(x - mLastX) < maxTransBytes) {
                    mEventCount ++;
                } else {
                    mEventCount = 0;
                }
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.RIGHT.getNumber() && x <= 0) {
                shareRatio = y / pcScreenHeight;
                if (Math.abs(y - mLastY) < maxTransBytes) {
                    mEventCount ++;
                } else {
                    mEventCount = 0;
                }
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.BOTTOM.getNumber() && y <= 0) {
                shareRatio = x / pcScreenWidth;
                if (Math.abs(x - mLastX) < maxTransBytes) {
                    mEventCount ++;
                } else {
                    mEventCount = 0;
                }
            } else {
                mEventCount = 0;
            }
            mLastX = x;
            mLastY = y;
            // The mouse is handed over on the third qualifying event in a row; e.g. LEFT on a
            // 1920x1080 screen with events at x=1919 and y 500, 505, 510 (the event before near y
            // 500) counts 1, 2, 3 and gives shareRatio 510/1080, about 0.47.
            if (shareRatio >= 0 && mEventCount >= maxEventCount) {
                mEventCount = 0;
                MirrorLogger.debug3(getTag(), "mDragSource:" + mDragSource);
                // A PC drag still running is cancelled and stopHeader sent before startHeader.
                if (mDragSource == SharePc.DragDrop.Source.PC) {
                    mDragSource = null;
                    ShareMirrorManager.getInstance().cancelDragAction();
                    SharePcController.getInstance().sendReport(SharePcController.stopHeader);
                }
                SharePcController.getInstance().sendReport(SharePcController.startHeader);
                // From here on sendHidReport also hides the cursor and resends startHeader for
                // each report, until the PC sends another MouseTransfer.
                mMouseTransfer = false;
                ShareMouseTransferMessage shareMouseTransferMessage = MessageFactory.obtain(ShareMouseTransferMessage.class);
                // getPointerScale turns the current pointer speed setting back into a sensitivity
                // value for the PC.
                shareMouseTransferMessage.createMouseTransfer(mMousePosition, shareRatio, getPointerScale());
                LyraManager.getInstance().sendMessage(peer.channel, shareMouseTransferMessage);

                ShareMirrorManager.getInstance().hideCursor();

                if (deviceId == ShareMirrorManager.getInstance().getVirtualDeviceId()) {
                    MirrorLogger.warn3(getTag(), "this is Virtual HID!");
                    setShareListenerByFlag(2);
                } else {
                    MirrorLogger.warn3(getTag(), "this is Local HID!");
                    setShareListenerByFlag(1);
                }
                if (mIsDragging) {
                    ShareMirrorManager.getInstance().setDragSurfaceVisible(false);
                }
            }
        }
    }

    public static long elapsedSince(long nanoStart) {
        return elapsedBetween(nanoStart, System.nanoTime());
    }

    /**
     * Nanosecond difference; an end below start is treated as a wrap and measured through
     * Long.MAX_VALUE, e.g. a start of MAX_VALUE-10 and an end of 5 give 15.
     */
    public static long elapsedBetween(long nanoStart, long nanoEnd) {
        if (nanoEnd >= nanoStart) {
            return nanoEnd - nanoStart;
        } else {
            return Long.MAX_VALUE - nanoStart + nanoEnd;
        }
    }

    /**
     * Yields with Thread.sleep(0) until the span has passed, so it keeps the thread busy; the
     * do-while yields at least once, even for a zero or negative span, and an interrupt ends the
     * wait early without rethrowing.
     */
    public static void waitUntilElapsed(long nanoElapsed) {
        long nanoStart = System.nanoTime();
        do {
            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                break;
            }
        } while (elapsedSince(nanoStart) < nanoElapsed);
    }

    /**
     * Buffers version 1 HID reports and releases each one once its sent time plus a smoothed delay
     * lies at least MIN_FLUSH_DELAY_MS behind the local clock. enqueue records the delay from
     * sending to arrival, splits motion reports in two and signals the flush thread. With
     * prediction on, late reports can be dropped while a motion predictor stands in, and
     * drainReady emits a predicted report when nothing is pending.
     */
    public static class HidReportQueue {
        /**
         * Pending size above which enqueue logs a warning, and the predictor update count below
         * which drainReady still predicts.
         */
        public final int MAX_BUFFER_SIZE = 5;
        public final int MIN_FLUSH_DELAY_MS = 24;
        public final boolean predictEnabled;
        public final ConcurrentLinkedQueue<HIDReportMessage> pendingMessages = new ConcurrentLinkedQueue<>();
        /**
         * Reports dropped in the current prediction run; the run ends when this reaches the
         * predictor's update count.
         */
        public int dropCount = 0;
        /**
         * Last enqueued report; drainReady rewrites its coordinates in place and returns this same
         * object as the predicted report.
         */
        public HIDReportMessage lastMessage = null;
        /**
         * One permit per enqueue, even when the report was split into two, so a single drain can
         * consume several enqueues' reports.
         */
        public final Semaphore availableSignal = new Semaphore(0);
        public JitterSmoother delaySmoother = createSmoother();
        public final MotionEstimator predictor = new MotionPredictor();

        public HidReportQueue(boolean predictEnabled) {
            this.predictEnabled = predictEnabled;
            predictor.setEnabled(predictEnabled);
        }

        public void enqueue(HIDReportMessage message) {
            // A report with no motion, or any report while prediction is off, disables and resets
            // the predictor and zeroes the drop counter.
            boolean predictingMessage = shouldPredict(message);
            predictor.setEnabled(predictingMessage);
            if (!predictingMessage) {
                dropCount = 0;
                predictor.reset();
            }
            lastMessage = message;
            // The delay is recorded before the drop check below, so dropped reports still shape
            // the smoothed delay.
            recordDelay(message);
            if (predictingMessage) {
                int smoothDelay = (int)delaySmoother.predictDelay();
                long expectedTime = message.mHidCmdSentTime + smoothDelay;
                MirrorLogger.debug3(getTag(), "mHidCmdSentTime " + message.mHidCmdSentTime + ", expectedArrivalTime " + expectedTime + ", message.mHidCmdArrivalTime " + message.mHidCmdArrivalTime + ", smoother.getSmoothedDelay() " + smoothDelay);
                // A report that arrives no later than its sent time plus the smoothed delay counts
                // as on time and ends any prediction run.
                if (message.mHidCmdArrivalTime <= expectedTime) {
                    dropCount = 0;
                    predictor.reset();
                }
                // While the predictor holds updates, this report is counted and returns without
                // being queued or signalled.
                if (predictor.getUpdateCount() != 0) {
                    if (++dropCount == predictor.getUpdateCount()) {
                        dropCount = 0;
                        predictor.reset();
                    }
                    MirrorLogger.debug3(getTag(), "dropCount " + dropCount + ", predictor.getPredictSteps() " + predictor.getUpdateCount());
                    return;
                }

                predictor.update(message.mMouseRelativeX, message.mMouseRelativeY, message.mHidCmdSentTime);
            }
            if (pendingMessages.size() > MAX_BUFFER_SIZE) {
                MirrorLogger.warn3(getTag(), "buffer size " + pendingMessages.size() + ", smooth delay " + (delaySmoother.predictDelay() - delaySmoother.getMinDelay()));
            }
            // Adds one or two reports but releases only one permit.
            pendingMessages.addAll(splitMessage(message));
            availableSignal.release();
        }

        /**
         * Draining permits keeps the flush thread from waking for reports that were just cleared.
         */
        public final void clearAll() {
            pendingMessages.clear();
            dropCount = 0;
            predictor.reset();
            availableSignal.drainPermits();
        }

        public JitterSmoother createSmoother() {
            return (new JitterSmoother.Builder()).setAlpha(0.2).setStdWeight(1.5).setWindowSize(1000).setSmoothingMethod(JitterSmoother.SmoothingMethod.EMA).setAnalyzerType(JitterSmoother.AnalyzerType.STD_DEV).build();
        }

        public int pendingCount() {
            return pendingMessages.size();
        }

        /**
         * With nothing pending, returns at most one report, built by writing the predicted
         * position into bytes 2 to 5 of lastMessage (low byte first, as in withOffset), and only
         * while the predictor has fewer than 5 updates. Otherwise returns every head report whose
         * sent time plus smoothed delay is at least 24 ms in the past, stopping at the first that
         * is not; e.g. sent at 1000 ms with a 30 ms smoothed delay, it is released once now
         * reaches 1054.
         */
        public List<HIDReportMessage> drainReady() {
            if (pendingMessages.isEmpty()) {
                List<HIDReportMessage> result = new ArrayList<>();
                if (predictor.getUpdateCount() < MAX_BUFFER_SIZE) {
                    MotionState nextPose = predictor.getPrediction();
                    if (nextPose != null) {
                        MirrorLogger.info3(getTag(), "predictor.predictNextStep() " + predictor.describeState());
                        byte[] data = lastMessage.getHidReport().getCommand().getData().toByteArray();
                        data[2] = (byte) (((int) nextPose.positionX) & 0xFF);
                        data[3] = (byte) ((((int) nextPose.positionX) >> 8) & 0xFF);
                        data[4] = (byte) (((int) nextPose.positionY) & 0xFF);
                        data[5] = (byte) ((((int) nextPose.positionY) >> 8) & 0xFF);
                        HidReport.HIDReport hidReport = lastMessage.getHidReport();
                        HidReport.HIDReport.HIDCommand command = lastMessage.getHidReport().getCommand().toBuilder().setData(ByteString.copyFrom(data)).build();
                        lastMessage.setHidReport(hidReport.toBuilder().setCommand(command).build());
                        result.add(lastMessage);
                    }
                }
                return result;
            }
            List<HIDReportMessage> ready = new ArrayList<>();
            long now = System.currentTimeMillis();
            while (!pendingMessages.isEmpty()) {
                HIDReportMessage message = (HIDReportMessage)pendingMessages.peek();
                if (message == null)
                    break;
                long smoothedDelay = message.mHidCmdSentTime + (long) delaySmoother.predictDelay();
                if (now - smoothedDelay >= MIN_FLUSH_DELAY_MS) {
                    ready.add(pendingMessages.poll());
                    continue;
                }
                break;
            }
            // When no head report is due yet, the head is still returned, so a call with reports
            // pending yields at least one.
            if (ready.isEmpty())
                ready.add(pendingMessages.poll());
            return ready;
        }

        /**
         * Each motion report becomes two that share the deltas; Java division truncates toward
         * zero, so the second takes the remainder, e.g. (7, -3) becomes (3, -1) and (4, -2).
         * Reports without motion pass through as one.
         */
        public List<HIDReportMessage> splitMessage(HIDReportMessage message) {
            List<HIDReportMessage> result = new ArrayList<>();
            if (message.mMouseRelativeX != 0 || message.mMouseRelativeY != 0) {
                int firstX = message.mMouseRelativeX / 2;
                int firstY = message.mMouseRelativeY / 2;
                result.add(withOffset(message, firstX, firstY));
                result.add(withOffset(message, message.mMouseRelativeX - firstX, message.mMouseRelativeY - firstY));
            } else {
                result.add(message);
            }
            return result;
        }

        /**
         * Writes deltaX and deltaY as 16-bit little-endian values into bytes 2 to 5 of a copy of
         * the report data, so the data must hold at least 6 bytes and deltas outside 16 bits lose
         * their high bits; e.g. deltaX -3 gives 0xFD then 0xFF. Only mHidCmdSentTime is set on the
         * new message, which is the field drainReady reads.
         */
        public HIDReportMessage withOffset(HIDReportMessage message, int deltaX, int deltaY) {
            byte[] data = message.getHidReport().getCommand().getData().toByteArray();
            data[2] = (byte)(deltaX & 0xFF);
            data[3] = (byte)((deltaX >> 8) & 0xFF);
            data[4] = (byte)(deltaY & 0xFF);
            data[5] = (byte)((deltaY >> 8) & 0xFF);
            HidReport.HIDReport hidReport = message.getHidReport();
            HidReport.HIDReport.HIDCommand command = message.getHidReport().getCommand().toBuilder().setData(ByteString.copyFrom(data)).build();
            HIDReportMessage split = new HIDReportMessage();
            split.mHidCmdSentTime = message.mHidCmdSentTime;
            split.setHidReport(hidReport.toBuilder().setCommand(command).build());
            return split;
        }

        public final boolean shouldPredict(HIDReportMessage message) {
            if (message.mMouseRelativeX == 0 && message.mMouseRelativeY == 0)
                return false;
            return predictEnabled;
        }

        /**
         * Throws away the recorded delays as well as pending reports; RegisterDeviceLyraCallback
         * calls this when the device opens, while reset, called on close, keeps the smoother.
         */
        public void resetSmoother() {
            delaySmoother = createSmoother();
            clearAll();
        }

        public void reset() {
            clearAll();
        }

        public final void recordDelay(HIDReportMessage message) {
            delaySmoother.addDelay(message.mHidCmdArrivalTime - message.mHidCmdSentTime);
        }

        public void awaitMessage() throws InterruptedException {
            availableSignal.acquire();
        }
    }

    public static void sleepFor(long nanoSleep) {
        waitUntilElapsed(nanoSleep);
    }

    /**
     * Maps a PC sensitivity in 0.15 to 3.35 linearly onto pointer speeds -5 to 5 and rounds to the
     * nearest step, clamping values outside the range; e.g. 1.75 gives 1.6 * 10 / 3.2 - 5 = 0.
     */
    public final int toPointerSpeed(float mouseSensitivity) {
        float maxScale = 3.35F;
        if (mouseSensitivity < 0.15f) {
            return -5;
        } else if (mouseSensitivity > maxScale) {
            return 5;
        } else {
            float fspeed = (mouseSensitivity - 0.15f) * 10 / 3.1999998F + (-5);
            return Math.round(fspeed);
        }
    }

    /**
     * Must run before restoreSettingSpeed so that there is a saved value to go back to.
     */
    public void initSettingSpeed() {
        MirrorLogger.debug3(TAG, "initSettingSpeed");
        mSavedSpeed = readPointerSpeed();
    }

    /**
     * With no socket connection the flags are only logged, so values set before startShare or
     * after closeSocketConnection are lost.
     */
    public void setShareListenerByFlag(int state) {
        if (mSocketConnection != null) {
            mSocketConnection.setShareFlags(state);
        } else {
            MirrorLogger.warn3(TAG, "setShareListenerByFlag failed!");
        }
    }

    public void enqueueMessage(Message message) {
        if (message instanceof HIDReportMessage) {
            // HID reports without a command are dropped before any queueing.
            if (!((HIDReportMessage)message).getHidReport().hasCommand()) {
                return;
            }
            HIDReportMessage hidReportMessage = (HIDReportMessage) message;
            // Version 1 reports go to hidQueue and skip the history, mMessageQueue and the message
            // thread's pacing.
            if (hidReportMessage.mVersion == 1) {
                hidQueue.enqueue(hidReportMessage);
                return;
            }
        }
        // The history is capped at MAX_HISTORY by removing the oldest entry.
        mHistory.addLast(message);
        if (mHistory.size() > MAX_HISTORY) {
            mHistory.removeFirst();
        }
        // mMaxTransDelay is set to the largest positive mHidCmdTransDelayDelta among history HID
        // reports with mHidCmdSentDelta under 100; with no positive value it keeps its previous
        // value.
        int maxDelay = 0;
        for (Message item : mHistory) {
            if (!(item instanceof HIDReportMessage)) continue;
            HIDReportMessage hidReportMessage = (HIDReportMessage)item;
            int delay = hidReportMessage.mHidCmdTransDelayDelta;
            if (maxDelay < delay && hidReportMessage.mHidCmdSentDelta < 100) {
                maxDelay = delay;
                mMaxTransDelay = maxDelay;
            }
        }

        mMessageQueue.add(message);
        // The permit wakes the message thread if it is blocked as idle.
        mSemaphore.release();
    }

    public static final long elapsedDiff(long nanoStart, long nanoEnd) {
        return elapsedBetween(nanoStart, nanoEnd);
    }

    public static final long elapsedSinceLast(long nanoTime) {
        return elapsedSince(nanoTime);
    }

    /**
     * Only COMMON_COMMAND reports are written, and only when a HID device is set. While
     * mMouseTransfer is false each written report also posts hideCursor and startHeader to the
     * device handler, which is logged when missing.
     */
    public final void sendHidReport(HIDReportMessage message) {
        HidReport.HIDReport hidReport = message.getHidReport();
        if (hidReport.hasCommand()
                && hidReport.getCommand().getType() == HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND) {
            byte[] report = hidReport.getCommand().getData().toByteArray();
            Device device = HidDeviceHolder.getInstance().getDevice();
            if (device != null) {
                device.sendReport(report);
                if (!mMouseTransfer) {
                    Handler handler = HidDeviceHolder.getInstance().getDeviceHandler();
                    if (handler != null) {
                        handler.post(() -> {
                            ShareMirrorManager.getInstance().hideCursor();
                            SharePcController.getInstance().sendReport(SharePcController.startHeader);
                        });
                        return;
                    }
                    MirrorLogger.error3(TAG, "hid handler is null!");
                }
            }
        }
    }

    /**
     * Returns 0 when the setting does not exist.
     */
    public final int readPointerSpeed() {
        int speed = 0;
        try {
            speed = Settings.System.getInt(Mirror.getApp().getContentResolver(), POINTER_SPEED_SETTING);
        } catch (Settings.SettingNotFoundException e) {
            MirrorLogger.warn3(TAG, "error:" + e);
        }
        MirrorLogger.debug3(TAG, "pointer_speed get speed:" + speed);
        return speed;
    }

    /**
     * Reverses toPointerSpeed, mapping speed -5 to 5 back onto 0.15 to 3.35; e.g. speed 0, which
     * is also what a missing setting reads as, gives 0.15 + 5 * 3.2 / 10 = 1.75.
     */
    public final float getPointerScale() {
        int speed = 0;
        try {
            speed = Settings.System.getInt(Mirror.getApp().getContentResolver(), POINTER_SPEED_SETTING);
        } catch (Settings.SettingNotFoundException e) {
            MirrorLogger.warn3(TAG, "error:" + e);
        }

        float mScale = 0.15f + (speed + 5) * 3.1999998F / 10.0f;
        MirrorLogger.debug3(TAG, "pointer_speed get speed:" + speed + ", mScale:" + mScale);
        return mScale;
    }

    /**
     * Synchronized so that concurrent calls close and null the same connection only once.
     */
    public synchronized void closeSocketConnection() {
        if (mSocketConnection != null) {
            mSocketConnection.closeSocketConnection();
            mSocketConnection = null;
        } else {
            MirrorLogger.warn3(TAG, "closeSocketConnection mSocketConnection is null!");
        }
    }

    /**
     * Closes any current connection first and returns the new one without storing it; startShare
     * assigns it. The listener forwards pointer actions and motion to inputEventListener, sends
     * raw drag data to the PC as a COMMON_COMMAND message, and on leave sends an interrupt, hides
     * the cursor and sends startHeader.
     */
    public ShareSocketConnection openSocketConnection(final Channel channel, final InputEventCallback inputEventListener) {
        closeSocketConnection();

        ShareSocketConnection socketConnection = new ShareSocketConnection();
        socketConnection.startSocketConnection(new app.share.DragListener() {
            @Override
            public void onDragStart(int deviceId, int count) {
                inputEventListener.onDeviceAction(deviceId, count);
            }

            @Override
            public void onDragMove(int deviceId, float x, float y) {
                inputEventListener.onDeviceMotion(deviceId, x, y);
            }

            @Override
            public void onDragData(byte[] data) {
                HidCommendMessage hidCommendMessage = MessageFactory.obtain(HidCommendMessage.class);
                hidCommendMessage.setType(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND);
                hidCommendMessage.setData(ByteString.copyFrom(data, 0, data.length));
                LyraManager.getInstance().sendMessage(channel, hidCommendMessage);
            }

            @Override
            public void onDragResult(boolean bFinish) {
            }

            @Override
            public void onDragLeave(int deviceId) {
                ShareInterruptMessage shareInterruptMessage = MessageFactory.obtain(ShareInterruptMessage.class);
                LyraManager.getInstance().sendMessage(channel, shareInterruptMessage);
                ShareMirrorManager.getInstance().hideCursor();
                SharePcController.getInstance().sendReport(SharePcController.startHeader);
            }
        });

        return socketConnection;
    }

    /**
     * The socket connection is stored before flags are set and the drag listener is registered,
     * since setShareListenerByFlag needs it.
     */
    public void startShare() {
        ShareMirrorManager.getInstance().notifyMouseShareModeState(true);
        ShareMirrorManager.getInstance().registerInputDeviceListener(Mirror.getApp());
        mSocketConnection = openSocketConnection(peer.channel, new CursorPositionListener());
        setShareListenerByFlag(2);
        registerDragListener();
    }

    /**
     * Handles one PC share message by the part it carries, checked in the order register request,
     * mouse transfer, drag and drop; only the first part found is handled.
     */
    public void handlePcMessage(SharePCParseMessage message) {
        MirrorLogger.error3(TAG, "SharePCParseMessage, msg:" + message);
        SharePc.PadShare shareMessage = message.getShare();

        // The response to a device registration is not sent here. RegisterDeviceLyraCallback sends it
        // when the device opens or fails.
        if (shareMessage.hasResgisterDeviceRequest()) {
            RegisterDeviceRespMessage respMessage = MessageFactory.obtain(RegisterDeviceRespMessage.class);
            SharePc.RegisterDeviceRequest registerDeviceRequest = shareMessage.getResgisterDeviceRequest();
            int id = registerDeviceRequest.getId();
            String name = registerDeviceRequest.getName();
            int vid = registerDeviceRequest.getVid();
            int pid = registerDeviceRequest.getPid();
            int bus = registerDeviceRequest.getBus();
            byte[] descriptor = registerDeviceRequest.getHidDescriptor().toByteArray();

            // The callback gets this processor, the response message and the request id, and it
            // sends the response when the device opens or fails.
            Device device = new Device(id, name, vid, pid, bus,
                    descriptor,
                    null, null, null,
                    new RegisterDeviceLyraCallback(this, respMessage, id));
            HidDeviceHolder.getInstance().setDevice(device);
            startShare();

        } else if (shareMessage.hasMouseTransfer()) {
            SharePc.MouseTransfer mouseTransferMessage = shareMessage.getMouseTransfer();
            int position = mouseTransferMessage.getPadPosition().getNumber();
            mMousePosition = position;
            float mouseSensitivity = mouseTransferMessage.getMouseSensitivity();

            ShareMouseTransferResponseMessage transferResponseMessage = MessageFactory.obtain(ShareMouseTransferResponseMessage.class);
            // The reply carries the PC sensitivity converted to the pad's -5 to 5 speed scale.
            transferResponseMessage.createMouseTransferResponse(toPointerSpeed(mouseSensitivity));
            LyraManager.getInstance().sendMessage(peer.channel, transferResponseMessage);

            // The setting itself is written 200 ms later on the main handler, and only under the
            // conditions in applySettingSpeed.
            postSetSettingSpeed(mouseSensitivity);
            float percentage = mouseTransferMessage.getMousePostion();
            // Set before the cursor is placed, so reports written from now on do not hand the
            // cursor back.
            mMouseTransfer = true;
            int width = SharePcController.getInstance().getScreenWidth();
            int height = SharePcController.getInstance().getScreenHeight();
            SharePcController.getInstance().registerScreenChangeListener();

            MirrorLogger.debug3(TAG, "mousePosition:" + mMousePosition + ", width:" + width + ",height:" + height + ", pc speed:" + mouseTransferMessage.getMouseSensitivity());
            // The cursor is placed on the edge facing the PC at the given fraction; e.g. LEFT with
            // 0.25 on a 1920x1080 screen puts it at (1920, 270), while mCursorX is kept one pixel
            // inside at 1919.
            if (mMousePosition == SharePc.MouseTransfer.PadPosition.LEFT.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(width, height * percentage);
                mCursorX = width - 1;
                mCursorY = height * percentage;
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.TOP.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(width * percentage, height);
                mCursorX = width * percentage;
                mCursorY = height - 1;
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.RIGHT.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(0, height * percentage);
                mCursorX = 1;
                mCursorY = height * percentage;
            } else if (mMousePosition == SharePc.MouseTransfer.PadPosition.BOTTOM.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(width * percentage, 0);
                mCursorX = width * percentage;
                mCursorY = 1;
            }
            // The cursor now lies on the pad, so share flags become 14.
            setShareListenerByFlag(2 + 4 + 8);

        } else if (shareMessage.hasDragDrop()) {
            // Drag messages are ignored until the input and mirror managers are ready.
            if (!ShareMirrorManager.getInstance().isManagersReady()) {
                MirrorLogger.error3(TAG, "error, not init InputManager and MirrorManager!");
                return;
            }
            SharePc.DragDrop dragDrop = shareMessage.getDragDrop();
            if (dragDrop.getAction() == SharePc.DragDrop.Action.START) {
                // The PC becomes the drag source, its files are registered with the receiver and
                // the touchpad button is marked pressed for the last pointer device.
                mDragSource = SharePc.DragDrop.Source.PC;
                ShareFileInfo info = SharePcController.getInstance().toShareFileInfo(String.valueOf(dragDrop.getSessionId()), dragDrop.getData());
                ShareFileReceiver.getInstance().addFileInfo(info);
                ShareMirrorManager.getInstance().setTouchpadButtonState(mPointDeviceId, true);
                // isInterrupted on the socket connection decides whether the drag starts now or
                // waits for the next cursor motion; with no connection it waits.
                boolean isVirtualDevice = mSocketConnection != null ? mSocketConnection.isInterrupted() : false;
                MirrorLogger.debug3(TAG, "drag start mDeviceId:" + mDeviceId + ", mPointDeviceId:" + mPointDeviceId + ", sessionId:" + dragDrop.getSessionId() + ", mSocketConnection:" + mSocketConnection + ", isVirtual:" + isVirtualDevice);

                if (isVirtualDevice) {
                    dispatchDragStart(dragDrop);
                } else {
                    // started later from the cursor listener
                    mDragDrop = dragDrop;
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.ENTER) {
                if (mIsDragging) {
                    ShareMirrorManager.getInstance().setDragSurfaceVisible(true);
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.LEAVE) {
                MirrorLogger.debug3(TAG, "Drag Action LEAVE, mDragSource:" + mDragSource);
                // Clearing the start flag stops ShareDragListener from sending FINISH for this PC
                // drag.
                mIsDragStart = false;
                DragWindowManager dragWindowManager = SharePcController.getInstance().getSession();
                if (dragWindowManager != null) {
                    dragWindowManager.getHandler().obtainMessage(MSG_ID_DRAG_LEAVE, new DragDropHolder(dragDrop, new Runnable() {
                        @Override
                        public void run() {
                            // The source is cleared only if it is still PC, so a source set by a
                            // later pad drag is kept.
                            if (mDragSource == SharePc.DragDrop.Source.PC) {
                                mDragSource = null;
                                MirrorLogger.debug3(getTag(), "set mDragSource null when leave:");
                            }
                        }
                    })).sendToTarget();
                } else {

                    MirrorLogger.error3(TAG, "Error! drag window is null when drag LEAVE");
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.MOVE) {
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.DROP) {
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.FINISH) {
                // The file message comes from ShareDragListener when the pad started the drag; a
                // PC FINISH sends those files to the peer's device and then clears the message so
                // it is sent once.
                ShareMirrorManager.getInstance().cancelDragAction();
                mDragSource = null;
                MirrorLogger.debug3(TAG, "set mDragSource null when finish:");
                ShareFileMessage fileMessage = SharePcController.getInstance().getShareFileMessage();
                if (fileMessage != null) {
                    FileSender fileSender = new FileSender();
                    fileSender.setShareMessage(fileMessage);
                    fileSender.setTargetDevice(peer.channel.getDeviceId());
                    fileSender.sendFile(0);
                    SharePcController.getInstance().setShareFileMessage(null);
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.CANCEL) {
            }
        }
    }

    /**
     * Sensitivities of zero or below are only logged; others are applied on the main handler after
     * 200 ms.
     */
    public final void postSetSettingSpeed(float pcSpeed) {
        if (pcSpeed > 0) {
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                applySettingSpeed(pcSpeed);
            }, 200);
            return;
        }
        MirrorLogger.debug3(TAG, "postSetSettingSpeed mouseSensitivity:" + pcSpeed);
    }

    /**
     * The converted speed is written only when it differs from the current setting and the socket
     * connection reports isInterrupted.
     */
    public final void applySettingSpeed(float pcSpeed) {
        int speed = toPointerSpeed(pcSpeed);
        final int currentSpeed = readPointerSpeed();
        boolean isVirtual = mSocketConnection != null ? mSocketConnection.isInterrupted() : false;
        if (speed != currentSpeed && isVirtual) {
            boolean isPut = Settings.System.putInt(Mirror.getApp().getContentResolver(), POINTER_SPEED_SETTING, speed);
            MirrorLogger.debug3(TAG, "pointer_speed set speed:" + speed + ", pcSpeed:" + pcSpeed + ", isPut:" + isPut);
        } else {
            MirrorLogger.warn3(TAG, "pointer_speed not set speed:" + speed + ", currentSpeed:" + currentSpeed + ", isVirtual:" + isVirtual);
        }
    }

    /**
     * -1 marks no saved value; the end resets it to -1, so a second call writes nothing until
     * initSettingSpeed runs again.
     */
    public void restoreSettingSpeed() {
        if (mSavedSpeed == -1) {
            MirrorLogger.warn3(TAG, "setting speed not init!");
            return;
        }

        final int currentSpeed = readPointerSpeed();
        if (mSavedSpeed != currentSpeed) {
            boolean isPut = Settings.System.putInt(Mirror.getApp().getContentResolver(), POINTER_SPEED_SETTING, mSavedSpeed);
            MirrorLogger.debug3(TAG, "pointer_speed reset speed:" + mSavedSpeed + ", isPut:" + isPut);
        } else {
            MirrorLogger.warn3(TAG, "pointer_speed not reset speed:" + mSavedSpeed);
        }
        mSavedSpeed = -1;
    }

    private void dispatchDragStart(SharePc.DragDrop dragDrop) {
        startDrag(dragDrop);
    }

    /**
     * Posts MSG_ID_START_DRAG with a runnable that converts the PC clip data, records it on the
     * resource manager and controller, builds a badge bitmap and starts the local drag; mCursorX,
     * mCursorY and mDeviceId are read when the runnable runs, not when it is posted.
     */
    public final void startDrag(SharePc.DragDrop dragDrop) {
        DragWindowManager dragWindowManager = SharePcController.getInstance().getSession();
        if (dragWindowManager != null) {
            dragWindowManager.getHandler().obtainMessage(MSG_ID_START_DRAG, new DragDropHolder(dragDrop, new Runnable() {
                @Override
                public void run() {
                    MirrorLogger.debug3(getTag(), "DRAG Action START");
                    if (!TextUtils.isEmpty(dragDrop.getData().toString())) {
                        ClipDataMessage clipDataMessage = SharePcController.getInstance().toClipDataMessageWithUrls(dragDrop.getData(), dragDrop.getSessionId(), peer.channel.getDeviceId());
                        ClipData clipData = ResourceManagerImpl.getInstance().buildClipData(clipDataMessage, false);
                        ResourceManagerImpl.getInstance().updateTransfer(dragDrop.getSessionId(), clipDataMessage);
                        MirrorLogger.debug3(getTag(), "drag start, set shadow, clipData:" + clipData);
                        SharePcController.getInstance().setClipData(clipData);
                        SharePcController.getInstance().setPcClipData(dragDrop.getData());
                        SharePc.ClipData data = dragDrop.getData();
                        String suffix = null;
                        // The badge suffix comes from the last file's name after its final dot,
                        // e.g. report.final.pdf gives pdf; a name without a dot gives no suffix.
                        if (data != null && data.getFCount() > 0 && data.getF(data.getFCount() - 1) != null) {
                            String fileName = data.getF(data.getFCount() - 1).getName();
                            String[] fileParts = fileName.split("\\.");
                            if (fileParts.length > 1) {
                                suffix = fileParts[fileParts.length - 1];
                            }
                        }
                        int count = data == null ? 0 : data.getFCount();
                        Bitmap bitmap = BitmapEffects.createBadgeBitmap(Mirror.getApp(), suffix, count);
                        boolean isVirtualDevice = mDeviceId == ShareMirrorManager.getInstance().getVirtualDeviceId();
                        // The cursor coordinates are truncated to whole pixels for the drag start
                        // point.
                        dragWindowManager.startDrag(new Point((int)mCursorX, (int)mCursorY), bitmap, mDeviceId, mPointDeviceId, isVirtualDevice);
                    } else {
                        MirrorLogger.error3(getTag(), "drag start failed! dragDrop data is empty");
                    }
                }
            })).sendToTarget();
        } else {
            MirrorLogger.error3(TAG, "Error! drag window is null when drag START");
        }
    }

    /**
     * Each call registers a new ShareDragListener bound to this processor.
     */
    public final void registerDragListener() {
        ShareMirrorManager.getInstance().registerDragListener(new ShareDragListener(this));
    }
}
