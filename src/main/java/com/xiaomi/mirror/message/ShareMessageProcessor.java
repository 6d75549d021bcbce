/*
 * Handles share-mode messages that a PC terminal sends to a pad. It answers share and
 * device-registration requests, feeds incoming HID reports into a local device, places the cursor
 * when it crosses over from the PC, and relays drag-and-drop in both directions. One shared
 * instance holds the state these paths have in common: which side of the PC the pad is on, whether
 * the cursor is on the pad, where the cursor entered, the drag source and the drag flags. The
 * device-open callback of a registered device calls initMouseDrag. The mouse-transfer and
 * drag-drop branches return early until the controller reports that step as done. A mouse transfer
 * registers the cursor and drag listeners, and the cursor listener later sends the cursor back to
 * the PC.
 */
package com.xiaomi.mirror.message;

import android.app.MiuiStatusBarManager;
import android.app.MiuiStatusBarState;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.sharepc.CursorListener;
import com.xiaomi.mirror.sharepc.DragCallback;
import com.xiaomi.mirror.sharepc.DragInfo;
import com.xiaomi.mirror.sharepc.DragListener;
import com.xiaomi.mirror.sharepc.DragWindowManager;
import com.xiaomi.mirror.sharepc.SharePCController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.utils.BitmapUtils;
import com.xiaomi.mirror.utils.ConnectionUtils;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;

public class ShareMessageProcessor {

    /**
     * Eagerly created single instance; getInstance returns it, so every caller reads and writes
     * the same drag and cursor fields.
     */
    public static final ShareMessageProcessor INSTANCE = new ShareMessageProcessor();

    public static final String TAG = "ShareMessageProcessor";
    /**
     * Secure setting read as an int with default 0; a value of 1 makes a share request show a
     * toast instead of sending any response.
     */
    public static final String SETTING_SECURE_IS_SCREEN = "screen_project_in_screening";
    /**
     * Holds the id of the latest register-device request; both device callbacks read this field
     * rather than a local copy, so they report whichever id was stored last.
     */
    public int id;
    /**
     * Pad coordinates where the cursor entered from the PC; used as the start point of a drag that
     * the PC begins.
     */
    public float startX, startY;
    /**
     * Set true by a mouse transfer and false when the cursor listener hands the cursor back; HID
     * reports are dropped while it is false.
     */
    public boolean isCursorInPad = false;
    /**
     * Side reported by the PC in the mouse transfer; it picks both the entry edge and the edge the
     * cursor listener watches for leaving.
     */
    public SharePc.MouseTransfer.PadPosition mousePosition;
    /**
     * Set when a local drag starts and cleared on LEAVE and on finish; a finish only starts a
     * download while it is still true.
     */
    public boolean mIsDragStart;
    /**
     * Set by the start task once the local START has been handled and cleared on finish; it
     * decides whether ENTER shows the drag surface and whether leaving hides it.
     */
    public boolean mIsDraging;
    public long mSessionId;
    /**
     * PC while a drag begun on the PC is active, PAD for a drag begun locally, null when there is
     * none.
     */
    public SharePc.DragDrop.Source mDragSource;
    /**
     * Counter raised by every local drag start and finish; the start task compares its captured
     * value so that a start overtaken by a newer start or a finish does nothing.
     */
    private volatile int mDragGeneration;

    public static ShareMessageProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a new listener on each call, and a mouse transfer calls it each time it arrives.
     */
    private void registerDragListener() {
        SharePCController.getInstance().registerDragListener(new DragListener() {
            @Override
            public void onDragStart(ClipData clipData, int userId, Bitmap snapshot) {
                Logs.e(TAG, "dragListener onDragStart clipData:" + clipData);
                mIsDragStart = true;
                // Example: a start makes the counter 1; if finish runs before the task, the
                // counter becomes 2 and the task returns without sending START.
                final int generation = ++mDragGeneration;
                Mirror.execute("SMP-onDragStart", () -> {
                    if (generation != mDragGeneration) {
                        return;
                    }
                    ShareDragDropMessage message = MessageFactory.obtain(ShareDragDropMessage.class);
                    // When the PC is the source, the local drag carries the PC's drag, so no START
                    // is sent back to it.
                    if (mDragSource == SharePc.DragDrop.Source.PC) {
                        Logs.e(TAG, "source from PC, return!");
                    } else {
                        mDragSource = SharePc.DragDrop.Source.PAD;
                        SharePc.ClipData data = ResourceManagerImpl.get()
                                .translateClipData(userId, clipData).transferToShareMessage();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The snapshot is sent to the PC as PNG bytes inside the START message,
                        // next to the translated clip data.
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] imageSnapshot = baos.toByteArray();
                        message.createDragDrop(SharePc.DragDrop.Action.START, data, ByteString.copyFrom(imageSnapshot));
                        TerminalImpl pc = ConnectionManagerImpl.get().safeGetPCTerminal();
                        MessageSendCallback callback = null;
                        MessageManagerImpl.get().send(message, pc, callback);
                    }
                    // Checked again because a finish may arrive while the message is built; in
                    // that case mIsDraging stays false.
                    if (generation == mDragGeneration) {
                        mIsDraging = true;
                    }
                });
            }

            @Override
            public void onDragFinish(String inputCanceledPackagename, Boolean succeeded) {
                ShareDragDropMessage message = MessageFactory.obtain(ShareDragDropMessage.class);
                // Raising the counter here makes any start task still queued skip its work.
                mDragGeneration++;
                mIsDraging = false;
                if (mDragSource == SharePc.DragDrop.Source.PC) {
                    // A download only starts when a local drag began and the drop did not go to
                    // one of the three listed packages.
                    if (mIsDragStart && !inputCanceledPackagename.equalsIgnoreCase
                            ("com.android.fileexplorer") && !inputCanceledPackagename
                            .equalsIgnoreCase("com.miui.gallery") && !inputCanceledPackagename
                            .equalsIgnoreCase("com.miui.notes")) {
                        ClipData clipData = SharePCController.getInstance().getClipData();
                        SharePCController.getInstance().startDownloadFile(clipData);
                    }

                    DragWindowManager dragWindowManager = SharePCController.getInstance()
                            .getDragWindowManger();
                    if (dragWindowManager != null && dragWindowManager.getDragHandler() != null) {
                        // Posts handler message 4 with an empty DragInfo; the LEAVE branch below
                        // posts the same code.
                        dragWindowManager.getDragHandler().obtainMessage(4,
                                new DragInfo(null, null)).sendToTarget();
                    } else {
                        Logs.e(TAG, "Error! drag window is null when drag DRAG FINISH");
                    }
                } else {
                    Logs.i(TAG, "drag source:" + mDragSource);
                }
                // FINISH is sent to the PC whatever the source was, and only after that are the
                // source and the start flag reset.
                message.createDragDrop(SharePc.DragDrop.Action.FINISH, null, null);
                TerminalImpl pc = ConnectionManagerImpl.get().safeGetPCTerminal();
                MessageSendCallback callback = null;
                MessageManagerImpl.get().send(message, pc, callback);
                mDragSource = null;
                mIsDragStart = false;
            }
        });
    }

    /**
     * Forwards the raw data of COMMON_COMMAND reports to the device held by HidManager; other
     * report types are ignored, and so are all reports when the cursor is not on the pad or no
     * device is set.
     */
    public void onHIDReport(HIDReportMessage message) {
        if (isCursorInPad) {
            HidReport.HIDReport report = message.getHidReport();
            if (report.hasCommand() && report.getCommand().getType()
                    == HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND) {
                byte[] bytes = report.getCommand().getData().toByteArray();
                Device mouseDevice = HidManager.getInstance().getDevice();
                if (mouseDevice != null) {
                    mouseDevice.sendReport(bytes);
                }
            }
        } else {
            Logs.e(TAG, "abandon hid report message!");
        }
    }

    public void onMessageArrived(Terminal terminal, SharePCParseMessage msg) {
        Logs.e(TAG, "SharePCParseMessage, msg:" + msg);
        // Only pad devices with the IS_T flag set handle these messages; everything else returns
        // at once.
        if (!DeviceUtils.isPadDevice() || !SystemUtils.IS_T) {
            return;
        }
        if (msg.getShare().hasShareRequest()) {
            TerminalImpl pc = ConnectionManagerImpl.get().safeGetPCTerminal();
            // The keeper is not stored; its background task waits on the advanced connection and
            // releases the reference if the wait times out.
            new ReferenceKeeper(pc);
            // Displays on the sending terminal and on the Android terminal are destroyed, and the
            // sink window is dismissed, before the request is answered.
            DisplayManagerImpl.getInstance().destroyAllOnTerminal(terminal);
            SinkViewController.getInstance().dismissSinkWindow();
            TerminalImpl android = ConnectionManagerImpl.get().safeGetAndroidTerminal();
            DisplayManagerImpl.getInstance().destroyAllOnTerminal(android);
            Logs.i(TAG, "call back pc terminal, adv:" + (pc != null && pc.isAdvConnected()) + ", basic:"
                    + (pc != null && pc.isBasicConnected()));
            SharePCResponseMessage message = MessageFactory.obtain(SharePCResponseMessage.class);
            // Checks run in order: no P2P sends a failure with a reason; active screen projection
            // shows a toast and sends nothing; a null PC sends a failure; otherwise success is
            // sent and a group-state listener is added.
            if (!ConnectionUtils.isP2PShareAvailable()) {
                message.createShareResponse(false,
                        SharePc.ShareResponse.Result.P2P_NOT_AVAILABLE);
                MessageSendCallback messageSendCallback = null;
                MessageManagerImpl.get().send(message, pc, messageSendCallback);
            } else if (Settings.Secure.getInt(Mirror.getInstance().getContentResolver(),
                    SETTING_SECURE_IS_SCREEN, 0) == 1) {
                ToastUtils.showLong(Mirror.getInstance().getResources()
                        .getString(R.string.share_stop_share_to_start_screen));
            } else if (pc == null) {
                message.createShareResponse(false);
                MessageSendCallback messageSendCallback = null;
                MessageManagerImpl.get().send(message, pc, messageSendCallback);
                Logs.e(TAG, "call back pc terminal is null!");
            } else {
                message.createShareResponse(true);
                MessageSendCallback messageSendCallback = null;
                MessageManagerImpl.get().send(message, pc, messageSendCallback);
                SharePCController.getInstance().addGroupStateListener();
            }
        } else if (msg.getShare().hasResgisterDeviceRequest()) {
            // Both this variable and pcTerminal below hold the PC terminal; the callbacks send
            // through pcTerminal.
            TerminalImpl pad = ConnectionManagerImpl.get().safeGetPCTerminal();
            new ReferenceKeeper(pad);
            Terminal pcTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
            Logs.i(TAG, "call back pc terminal, adv:" + (pcTerminal != null && pcTerminal.isAdvConnected()) + ", " +
                    "basic:" + (pcTerminal != null && pcTerminal.isBasicConnected()));
            final RegisterDeviceRespMessage message = MessageFactory.obtain
                    (RegisterDeviceRespMessage.class);
            final SharePc.RegisterDeviceRequest request = msg.getShare()
                    .getResgisterDeviceRequest();
            // The request fields are copied out to build the device; the device callbacks answer
            // the PC.
            id = request.getId();
            String name = request.getName();
            int vid = request.getVid();
            int pid = request.getPid();
            int bus = request.getBus();
            final byte[] hidDescriptor = request.getHidDescriptor().toByteArray();
            request.getFeatureReportsList();
            Device mouseDevice = new Device(id, name,
                    vid, pid, bus,
                    hidDescriptor, null, null, null,
                    new Device.ShareDeviceCallback() {
                        @Override
                        public void onDeviceError() {
                            // The failure path reuses the same response message object as the
                            // success path, filled with the stored id and false.
                            message.createRegisterDeviceResp(id, false);
                            MessageManagerImpl.get().send(message, pcTerminal,
                                    null);
                        }

                        @Override
                        public void onDeviceOpen() {
                            // Mouse drag is set up here, and only after that do the mouse-transfer
                            // and drag-drop branches proceed past their hasInitMouseDrag checks.
                            SharePCController.getInstance().initMouseDrag(Mirror.getInstance());
                            SharePCController.getInstance().notifyMouseShareModeState(true);
                            // The drag window manager is created on the main thread, and success
                            // is sent only after it has been set on the controller, so the PC
                            // hears success once the window manager exists.
                            Mirror.runOnMainThread(() -> {
                                DragWindowManager dragWindowManager = new DragWindowManager(
                                        Mirror.getInstance());
                                SharePCController.getInstance().setDragWindowManager(
                                        dragWindowManager);
                                boolean isPad = false;
                                SharePCController.getInstance().setShareMode(true, isPad);
                                message.createRegisterDeviceResp(id, true);
                                MessageManagerImpl.get().send(message,
                                        pcTerminal, null);
                            });
                            // Both views use the same layout, and their button fires the same
                            // broadcast of the custom-state action.
                            RemoteViews smallContentView = new RemoteViews(
                                    Mirror.getInstance().getPackageName(),
                                    R.layout.status_bar_remote_view);
                            RemoteViews bigContentView = new RemoteViews(
                                    Mirror.getInstance().getPackageName(),
                                    R.layout.status_bar_remote_view);
                            Intent tempIntent;
                            tempIntent = new Intent();
                            tempIntent.setAction("miui.intent.action.MIRROR_CUSTOM_STATE");
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                            // this action; Android requires the mutability flag on newer releases.
                            PendingIntent pi = PendingIntent.getBroadcast(
                                    Mirror.getInstance(), 0,
                                    tempIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                            | PendingIntent.FLAG_IMMUTABLE);
                            smallContentView.setOnClickPendingIntent(R.id.btn, pi);
                            bigContentView.setOnClickPendingIntent(R.id.btn, pi);
                            MiuiStatusBarState mirrorMiuiStatusBarState = new MiuiStatusBarState(
                                    "mirror_status_bar_tag",
                                    smallContentView,
                                    bigContentView,
                                    10);
                            MiuiStatusBarManager.applyState(Mirror.getInstance(),
                                    mirrorMiuiStatusBarState);
                        }
                    });
            // The device is handed to HidManager, which onHIDReport later asks for with getDevice.
            HidManager.getInstance().setDevice(mouseDevice);
        } else if (msg.getShare().hasMouseTransfer()) {
            SharePc.MouseTransfer transfer = msg.getShare().getMouseTransfer();
            mousePosition = transfer.getPadPosition();
            // The ratio is a fraction along the shared edge and is scaled by the pad's screen size
            // below.
            float ratio = transfer.getMousePostion();
            isCursorInPad = true;
            int width = SharePCController.getInstance().getScreenWidth();
            int height = SharePCController.getInstance().getScreenHeight();
            // Orientation changes are watched from here on, since the screen size used for the
            // entry point depends on orientation.
            SharePCController.getInstance().registerOrientationChanged();
            Logs.d(TAG, "mousePosition:" + mousePosition
                    + ", width:" + width + ",height:" + height);
            // Example: LEFT with a 2560 by 1600 screen and ratio 0.25 puts the cursor at (2560,
            // 400); RIGHT puts it at (0, 400).
            if (mousePosition == SharePc.MouseTransfer.PadPosition.LEFT) {
                SharePCController.getInstance().moveCursorPosition(width, ratio * height);
                startX = width;
                startY = ratio * height;
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.TOP) {
                SharePCController.getInstance().moveCursorPosition(ratio * width, height);
                startX = ratio * width;
                startY = height;
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.RIGHT) {
                SharePCController.getInstance().moveCursorPosition(0, ratio * height);
                startX = 0;
                startY = ratio * height;
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.BOTTOM) {
                SharePCController.getInstance().moveCursorPosition(ratio * width, 0);
                startX = ratio * width;
                startY = 0;
            }
            // The listeners are registered only after this check, and each transfer registers
            // another cursor listener and drag listener.
            if (!SharePCController.getInstance().hasInitMouseDrag()) {
                Logs.e(TAG, "error, not init InputManager and MirrorManager!");
                return;
            }
            SharePCController.getInstance().registerCursorPositionListener(
                    new DragCursorListener());
            registerDragListener();
        } else if (msg.getShare().hasDragDrop()) {
            if (!SharePCController.getInstance().hasInitMouseDrag()) {
                Logs.e(TAG, "error, not init InputManager and MirrorManager!");
                return;
            }
            final SharePc.DragDrop dragDrop;
            dragDrop = msg.getShare().getDragDrop();
            // START is posted as handler message 0; its callback runs later and marks the PC as
            // the drag source before it builds the drag.
            if (dragDrop.getAction() == SharePc.DragDrop.Action.START) {
                final DragWindowManager dragWindowManager = SharePCController.getInstance()
                        .getDragWindowManger();
                if (dragWindowManager != null && dragWindowManager.getDragHandler() != null) {
                    dragWindowManager.getDragHandler().obtainMessage(0,
                            new DragInfo(dragDrop, new DragCallback() {
                                @Override
                                public void callback() {
                                    Logs.d(TAG, "DRAG Action START");
                                    mDragSource = SharePc.DragDrop.Source.PC;
                                    mSessionId = dragDrop.getSessionId();
                                    // Checks the text form of the drag data; when it is empty, the
                                    // source stays PC but no drag starts.
                                    if (!TextUtils.isEmpty(dragDrop.getData().toString())) {
                                        ClipDataMessage clipDataMessage = SharePCController
                                                .getInstance()
                                                .translateToClipDataMessage(dragDrop.getData());
                                        ClipData clip = ResourceManagerImpl.get()
                                                .translateClipDataMessage(clipDataMessage,
                                                        false);
                                        // The translated clip is stored as drag data under key 0
                                        // and given to the controller together with the original
                                        // proto data.
                                        ResourceManagerImpl.get().setDragData(0, clipDataMessage);
                                        Logs.d(TAG, "drag start, set shadow, clipData:"
                                                + clip.toString());
                                        SharePCController.getInstance().setStartDragInfo(clip);
                                        SharePCController.getInstance()
                                                .setOriginDragData(dragDrop.getData());

                                        // Type is the extension of the last file, for example
                                        // "a.b.pdf" splits into three parts giving "pdf", while
                                        // "README" gives no type.
                                        String type = null;
                                        SharePc.ClipData clipData = dragDrop.getData();
                                        if (clipData != null && clipData.getFCount() > 0 &&
                                                clipData.getF(clipData.getFCount() -
                                                        1) != null) {
                                            String fileName = clipData.getF(clipData.getFCount() -
                                                    1).getName();
                                            String[] split = fileName.split("\\.");
                                            if (split.length > 1) {
                                                type = split[split.length - 1];
                                            }
                                        }
                                        // The shadow bitmap is drawn from the type and the file
                                        // count, with 0 files when there is no clip data.
                                        int fileCount = clipData != null ? clipData.getFCount() :
                                                0;
                                        Bitmap bitmap = BitmapUtils.drawDragShadow
                                                (Mirror.getInstance(), type, fileCount);
                                        // The drag starts at the point where the cursor entered,
                                        // truncated to ints, for example 400.7 becomes 400.
                                        dragWindowManager.startDragAndDrop(
                                                new Point((int) startX, (int) startY), bitmap);
                                    } else {
                                        Logs.e(TAG, "drag start failed! dragDrop data is empty");
                                    }
                                }

                            })).sendToTarget();
                } else {
                    Logs.e(TAG, "Error! drag window is null when drag START");
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.ENTER) {
                // The surface is shown only while a local drag is in progress.
                if (mIsDraging) {
                    SharePCController.getInstance().setDragSurfaceVisible(true);
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.LEAVE) {
                Logs.d(TAG, "Drag Action LEAVE, mDragSource:" + mDragSource);
                // Clearing this keeps a later local finish from starting a download.
                mIsDragStart = false;
                final DragWindowManager dragWindowManager = SharePCController.getInstance()
                        .getDragWindowManger();
                if (dragWindowManager != null && dragWindowManager.getDragHandler() != null) {
                    dragWindowManager.getDragHandler()
                            .obtainMessage(4, new DragInfo(dragDrop, new DragCallback() {
                                @Override
                                public void callback() {
                                    // The callback clears the source only if the PC still owns it,
                                    // so a local drag that has since started keeps its PAD source.
                                    if (mDragSource == SharePc.DragDrop.Source.PC) {
                                        mDragSource = null;
                                    }
                                }
                            })).sendToTarget();
                } else {
                    Logs.e(TAG, "Error! drag window is null when drag LEAVE");
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.MOVE) {

            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.DROP) {

            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.CANCEL) {

            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.FINISH) {
                // A FINISH from the PC cancels the drag on the controller and clears the source.
                SharePCController.getInstance().cancelDragAction();
                mDragSource = null;
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.ACCEPTABLE) {

            }
        } else if (msg.getShare().hasShareExit()) {
            // An exit request leaves share mode through the controller and passes true.
            SharePCController.getInstance().exitShareMode(true);
        }
    }

    /**
     * Takes an advanced-connection reference for the PC terminal and holds it while a background
     * task waits on it.
     */
    public class ReferenceKeeper {
        public AdvConnectionReference mTempRef;

        public ReferenceKeeper(TerminalImpl pc) {
            mTempRef = ConnectionManagerImpl.get().getAdvConnection(pc);
            Mirror.execute("SMP-ReferenceKeeper", () -> {
                AdvConnectionReference ref = mTempRef;
                if (ref != null) {
                    // The wait is given 8000 and a nonzero result counts as a timeout; the release
                    // is posted to the main handler, while a zero result keeps the reference held.
                    if (ref.waitForResult(8000) != 0) {
                        Logs.d(TAG, "requestAdvConnection wait 8000L timeout!");
                        Mirror.getInstance().getMainHandler().post(releaseReferenceRunnable());
                    }
                }
            });
        }

        /**
         * The runnable releases at most once, because it clears the field after release and checks
         * it for null first.
         */
        private final Runnable releaseReferenceRunnable() {
            return new Runnable() {
                @Override
                public void run() {
                    if (mTempRef != null) {
                        mTempRef.release();
                        mTempRef = null;
                    }
                }
            };
        }
    }

    /**
     * Watches the cursor on the pad and hands it back to the PC once it rests on the edge that
     * faces the PC.
     */
    public class DragCursorListener implements CursorListener {

        public int leaveTimes = 0;
        public float lastX;
        public float lastY;

        private DragCursorListener() {}

        @Override
        public void onCursorPositionChanged(int action, float x, float y) {
            ShareMouseTransferMessage message = MessageFactory.obtain
                    (ShareMouseTransferMessage.class);
            int width = SharePCController.getInstance().getScreenWidth();
            int height = SharePCController.getInstance().getScreenHeight();
            // -1 marks a report that is not on the facing edge; any value of 0 or more means the
            // cursor is on that edge.
            float ratio = -1;
            // The cursor counts as leaving only after several consecutive reports at the edge
            // facing the PC with little movement along that edge.
            if (mousePosition == SharePc.MouseTransfer.PadPosition.LEFT && x == width - 1) {
                // Example: with height 1600 and y 400 the ratio is 0.25; an edge report counts
                // only if it moved less than 15 along the edge since the last report.
                ratio = y / height;
                if (Math.abs(y - lastY) < 15) {
                    leaveTimes++;
                } else {
                    leaveTimes = 0;
                }
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.TOP && y == height - 1) {
                ratio = x / width;
                if (Math.abs(x - lastX) < 15) {
                    leaveTimes++;
                } else {
                    leaveTimes = 0;
                }
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.RIGHT && x == 0) {
                ratio = y / height;
                if (Math.abs(y - lastY) < 15) {
                    leaveTimes++;
                } else {
                    leaveTimes = 0;
                }
            } else if (mousePosition == SharePc.MouseTransfer.PadPosition.BOTTOM && y == 0) {
                ratio = x / width;
                if (Math.abs(x - lastX) < 15) {
                    leaveTimes++;
                } else {
                    leaveTimes = 0;
                }
            } else {
                // Any report off the facing edge resets the count, so the qualifying reports must
                // come one after another.
                leaveTimes = 0;
            }
            // The position is saved on every report, including reports that return early.
            lastX = x;
            lastY = y;
            if (ratio >= 0) {
                // With a count below 3 nothing happens yet; for example, the counts 1 and 2
                // return, and the third steady report on the edge hands the cursor back.
                if (leaveTimes < 3) {
                    return;
                }
                leaveTimes = 0;
                // A drag begun on the PC is cancelled before the cursor returns to it.
                if (mDragSource == SharePc.DragDrop.Source.PC) {
                    SharePCController.getInstance().cancelDragAction();
                    mDragSource = null;
                }
                TerminalImpl pc = ConnectionManagerImpl.get().safeGetPCTerminal();
                MessageSendCallback messageSendCallback = null;
                // Sends the pad position and the exit ratio so that the PC can place the cursor on
                // its side of the shared edge.
                message.createMouseTransfer(mousePosition, ratio);
                MessageManagerImpl.get().send(message, pc, messageSendCallback);
                // After this, HID reports are dropped and the cursor is hidden until the next
                // mouse transfer.
                isCursorInPad = false;
                SharePCController.getInstance().hideCursor();
                // A local drag that is still running has its surface hidden while the cursor is on
                // the PC.
                if (mIsDraging) {
                    SharePCController.getInstance().setDragSurfaceVisible(false);
                }
            }
        }
    }
}
