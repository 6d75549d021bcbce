/*
 * Singleton that handles a PC peer's share messages on a pad. It accepts or refuses share
 * requests, creates the HID device the PC registers, positions the cursor as it crosses in, and
 * relays drag-and-drop. onSharePcMessage dispatches on the field the PadShare carries. A mouse
 * transfer registers MouseTransferListener and a DragListener, and both read and write this
 * object's drag fields. HID reports reach the device only while mouseTransferring is true: a
 * transfer sets it, and the listener clears it when the cursor leaves.
 */
package app.sharing;

import app.remote.ResourceManagerImpl;

import app.share.DragDropHolder;
import app.share.DragWindowManager;
import app.share.InputEventCallback;
import app.share.SharePcController;
import app.share.ShareMirrorManager;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.Settings;
import android.text.TextUtils;

import app.hid.HidDeviceHolder;

import com.android.commands.hid.Device;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;
import com.xiaomi.mirror.message.ShareExitMessage;
import com.xiaomi.mirror.message.ShareMouseTransferMessage;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.SharePCResponseMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.sink.SinkViewController;

import app.mirror.util.BitmapEffects;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.P2pUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import mirror.display.DisplayManagerImpl;

public class ShareIdmMessageProcessor
{
    private static final ShareIdmMessageProcessor instance = new ShareIdmMessageProcessor();
    /**
     * This is the id from the last register-device request; RegisterDeviceCallback sends it back
     * in its reply.
     */
    private int deviceId;
    /**
     * This is the point where the cursor entered, in screen pixels, and where a PC-started drag
     * begins.
     */
    private float mouseX;
    private float mouseY;
    /**
     * True from the local clip callback until a PC LEAVE or the drop result; while true, a PC
     * drag's files may be downloaded.
     */
    private boolean dragActive;
    /**
     * True while a local drag's clip has been handled and its result has not arrived; the drag
     * surface is shown on ENTER and hidden on hand-off only while this is set.
     */
    private boolean dragEntered;
    /**
     * PC when the PC started the current drag, PAD when this device did, and null when no drag is
     * in progress.
     */
    private SharePc.DragDrop.Source dragSource;
    private long dragSessionId;
    /**
     * This is the enum number of the PadPosition from the last mouse transfer; it picks both the
     * entry edge and the exit edge.
     */
    private int padPosition;
    private boolean mouseTransferring = false;

    public static ShareIdmMessageProcessor getInstance() {
        return instance;
    }

    int getDeviceId() {
        return deviceId;
    }

    SharePc.DragDrop.Source getDragSource() {
        return dragSource;
    }

    void setDragSource(SharePc.DragDrop.Source dragSource) {
        this.dragSource = dragSource;
    }

    boolean isDragActive() {
        return dragActive;
    }

    void setDragActive(boolean dragActive) {
        this.dragActive = dragActive;
    }

    void setDragEntered(boolean dragEntered) {
        this.dragEntered = dragEntered;
    }

    /**
     * Only COMMON_COMMAND payloads are forwarded, as raw bytes, to the device held since the
     * register request. Other reports, and reports arriving when no device is held, are dropped
     * without a log.
     */
    public void onHidReport(HIDReportMessage message) {
        if (mouseTransferring) {
            HidReport.HIDReport hidReport = message.getHidReport();
            if (hidReport.hasCommand() && hidReport.getCommand().getType() == HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND) {
                byte[] data = hidReport.getCommand().getData().toByteArray();
                Device device = HidDeviceHolder.getInstance().getDevice();
                if (device != null) {
                    device.sendReport(data);
                }
            }
        } else {
            MirrorLogger.error3("ShareIDMMessageProcessor", "abandon hid report message!");
        }
    }

    public void onSharePcMessage(RemoteDevice remoteDevice, SharePCParseMessage message) {
        MirrorLogger.error3("ShareIDMMessageProcessor", "SharePCParseMessage, msg:" + message);
        // The message is ignored without a reply unless this is a pad and SystemUtils.sdkAtLeast32
        // is true.
        if (!DeviceUtils2.isPad() || !SystemUtils.sdkAtLeast32) {
            return;
        }
        if (remoteDevice == null) {
            return;
        }
        SharePc.PadShare share = message.getShare();
        // Only the first field present, tested in this order, is handled.
        if (share.hasShareRequest()) {
            Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
            // The holder is not kept. Its constructor takes the PC's group session and releases it
            // if awaitState(8000) returns non-zero.
            new ConnectionHolder(pcTerminal);
            // Displays on the requesting device, and on a local-network or advanced PC terminal if
            // one exists, are torn down before the reply.
            DisplayManagerImpl.getInstance().destroyAllOnTerminal(remoteDevice.getId());
            SinkViewController.getInstance().dismissSinkWindow();
            Terminal anotherTerminal = ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL.or(ConnectionManagerImpl.IS_ADV_PC_TERMINAL));
            if (anotherTerminal != null) {
                DisplayManagerImpl.getInstance().destroyAllOnTerminal(anotherTerminal.getId());
            }
            if (pcTerminal != null) {
                MirrorLogger.info3("ShareIDMMessageProcessor", "call back pc terminal, adv:" + pcTerminal.hasSecondaryFlag() + ", basic:" + pcTerminal.hasPrimaryFlag());
            }
            SharePCResponseMessage responseMessage = MessageFactory.obtain(SharePCResponseMessage.class);
            // With no P2P, the request is refused with P2P_NOT_AVAILABLE. While screen projection
            // is active, only a toast is shown and no reply is sent. Otherwise the reply is
            // success if the PC terminal was found, or a plain refusal sent to a null terminal.
            if (!P2pUtils.isP2pAvailable()) {
                responseMessage.createShareResponse(false, SharePc.ShareResponse.Result.P2P_NOT_AVAILABLE);
                MessageManagerImpl.get().send(responseMessage, pcTerminal, null);
                return;
            } else if (Settings.Secure.getInt(Mirror.getApp().getContentResolver(), "screen_project_in_screening", 0) == 1) {
                ToastUtils.showLongToastText(Mirror.getApp().getResources().getString(R.string.cast_with_screening));
                return;
            } else if (pcTerminal != null) {
                responseMessage.createShareResponse(true);
                MessageManagerImpl.get().send(responseMessage, pcTerminal, null);
                SharePcController.getInstance().registerGroupListener();
            } else {
                responseMessage.createShareResponse(false);
                MessageManagerImpl.get().send(responseMessage, null, null);
                MirrorLogger.error3("ShareIDMMessageProcessor", "call back pc terminal is null!");
                return;
            }
        } else if (share.hasResgisterDeviceRequest()) {
            Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
            new ConnectionHolder(pcTerminal);
            if (pcTerminal != null) {
                MirrorLogger.info3("ShareIDMMessageProcessor", "call back pc terminal, adv:" + pcTerminal.hasSecondaryFlag() + ", basic:" + pcTerminal.hasPrimaryFlag());
            }
            RegisterDeviceRespMessage responseMessage = MessageFactory.obtain(RegisterDeviceRespMessage.class);
            SharePc.RegisterDeviceRequest deviceRequest = message.getShare().getResgisterDeviceRequest();
            String name = deviceRequest.getName();
            // The id is stored before the Device is built so that the callback's reply can read
            // it.
            deviceId = deviceRequest.getId();
            int vid = deviceRequest.getVid();
            int pid = deviceRequest.getPid();
            int bus = deviceRequest.getBus();
            byte[] descriptor = deviceRequest.getHidDescriptor().toByteArray();
            Device device = new Device(deviceId, name, vid, pid, bus, descriptor, null, null, null, new RegisterDeviceCallback(this, responseMessage, pcTerminal, remoteDevice));
            HidDeviceHolder.getInstance().setDevice(device);
        } else if (share.hasMouseTransfer()) {
            SharePc.MouseTransfer mouseTransfer = message.getShare().getMouseTransfer();
            // mousePosition is scaled by the screen size along the entry edge below.
            padPosition = mouseTransfer.getPadPosition().getNumber();
            float mousePosition = mouseTransfer.getMousePostion();
            mouseTransferring = true;
            int width = SharePcController.getInstance().getScreenWidth();
            int height = SharePcController.getInstance().getScreenHeight();
            SharePcController.getInstance().registerScreenChangeListener();
            MirrorLogger.debug3("ShareIDMMessageProcessor", "mousePosition:" + padPosition + ", width:" + width + ",height:" + height);
            // LEFT puts the cursor at x = width, RIGHT at x = 0, TOP at y = height and BOTTOM at y
            // = 0. For example, LEFT on a 2560x1600 screen with 0.5 gives (2560, 800).
            if (padPosition == SharePc.MouseTransfer.PadPosition.LEFT.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(width, mousePosition * height);
                mouseX = width;
                mouseY = mousePosition * height;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.TOP.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(mousePosition * width, height);
                mouseX = mousePosition * width;
                mouseY = height;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.RIGHT.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(0.0f, mousePosition * height);
                mouseX = 0.0f;
                mouseY = mousePosition * height;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.BOTTOM.getNumber()) {
                ShareMirrorManager.getInstance().setCursorPosition(mousePosition * width, 0.0f);
                mouseX = mousePosition * width;
                mouseY = 0.0f;
            }
            // If the managers are not ready, the cursor has been placed but no listener is
            // registered.
            if (!ShareMirrorManager.getInstance().isManagersReady()) {
                MirrorLogger.error3("ShareIDMMessageProcessor", "error, not init InputManager and MirrorManager!");
                return;
            }
            ShareMirrorManager.getInstance().registerCursorPositionListener(new MouseTransferListener());
            registerDragListener();
        } else if (share.hasDragDrop()) {
            if (!ShareMirrorManager.getInstance().isManagersReady()) {
                MirrorLogger.error3("ShareIDMMessageProcessor", "error, not init InputManager and MirrorManager!");
                return;
            }

            SharePc.DragDrop dragDrop = message.getShare().getDragDrop();
            // START goes to the drag window's handler as message 0 with a runnable. The runnable
            // builds the clip from the PC's data and starts a local drag at the entry point with a
            // badge bitmap.
            if (dragDrop.getAction() == SharePc.DragDrop.Action.START) {
                DragWindowManager session = SharePcController.getInstance().getSession();
                if (session != null) {
                    session.getHandler().obtainMessage(0, new DragDropHolder(dragDrop, new Runnable() {
                        @Override
                        public void run() {
                            MirrorLogger.debug3("ShareIDMMessageProcessor", "DRAG Action START");
                            // This is set before the empty-data check, so a rejected START still
                            // leaves the source as PC.
                            dragSource = SharePc.DragDrop.Source.PC;
                            dragSessionId = dragDrop.getSessionId();
                            if (TextUtils.isEmpty(dragDrop.getData().toString())) {
                                MirrorLogger.error3("ShareIDMMessageProcessor", "drag start failed! dragDrop data is empty");
                                return;
                            }
                            ClipDataMessage clipDataMessage = SharePcController.getInstance().toClipDataMessage(dragDrop.getData(), 0L);
                            ClipData clipData = ResourceManagerImpl.getInstance().buildClipData(clipDataMessage, false);
                            ResourceManagerImpl.getInstance().updateTransfer(0L, clipDataMessage);
                            MirrorLogger.debug3("ShareIDMMessageProcessor", "drag start, set shadow, clipData:" + clipData);
                            SharePcController.getInstance().setClipData(clipData);
                            SharePcController.getInstance().setPcClipData(dragDrop.getData());

                            // The extension is the text after the last dot in the last file's
                            // name. For example, "a.tar.gz" gives "gz", and "README" gives null.
                            String extension = null;
                            if (dragDrop.getData() != null && dragDrop.getData().getFCount() > 0
                                    && dragDrop.getData().getF(dragDrop.getData().getFCount() - 1) != null) {
                                String[] sArray = dragDrop.getData().getF(dragDrop.getData().getFCount() - 1).
                                        getName().split("\\.");
                                extension = sArray.length > 1 ? sArray[sArray.length - 1] : null;
                            }
                            int fileCount = dragDrop.getData() != null ? dragDrop.getData().getFCount() : 0;
                            Bitmap bitmap = BitmapEffects.createBadgeBitmap(Mirror.getApp(), extension, fileCount);
                            Point point = new Point((int) mouseX, (int) mouseY);
                            session.startDrag(point, bitmap, 0, -1, true);
                        }
                    })).sendToTarget();
                } else {
                    MirrorLogger.error3("ShareIDMMessageProcessor", "Error! drag window is null when drag START");
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.ENTER) {
                //平板端发起的拖拽开始后才显示拖拽层
                if (dragEntered) {
                    ShareMirrorManager.getInstance().setDragSurfaceVisible(true);
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.LEAVE) {
                MirrorLogger.debug3("ShareIDMMessageProcessor", "Drag Action LEAVE, mDragSource:" + dragSource);
                // This is cleared at once so that a later drop result skips the download. The
                // source is reset only after the window handles the LEAVE, and only if the PC
                // owned the drag.
                dragActive = false;
                DragWindowManager session = SharePcController.getInstance().getSession();
                if (session != null) {
                    session.getHandler().obtainMessage(4, new DragDropHolder(dragDrop, () -> {
                        if (dragSource == SharePc.DragDrop.Source.PC) {
                            dragSource = null;
                        }
                    })).sendToTarget();
                } else {
                    MirrorLogger.error3("ShareIDMMessageProcessor", "Error! drag window is null when drag LEAVE");
                }
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.MOVE) {
                //不响应SharePc端Move
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.DROP) {
                //不响应SharePc端Drop
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.CANCEL) {
                //不响应SharePc端Cancel
            } else if (dragDrop.getAction() == SharePc.DragDrop.Action.FINISH) {
                // The local drag action is cancelled; dragActive and dragEntered are left as they
                // are.
                ShareMirrorManager.getInstance().cancelDragAction();
                dragSource = null;
            }
        } else if (share.hasShareExit()) {
            SharePcController.getInstance().exitShareMode(true);
        }
    }

    private void registerDragListener() {
        ShareMirrorManager.getInstance().registerDragListener(new DragListener(this));
    }

    /**
     * Without a PC terminal, nothing is sent and the share mode is unchanged.
     */
    public void sendShareExit() {
        Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
        if (pcTerminal != null) {
            ShareExitMessage shareExitMessage = MessageFactory.obtain(ShareExitMessage.class);
            MessageManagerImpl.get().send(shareExitMessage, pcTerminal, null);
            SharePcController.getInstance().setShareModeAndManualExit(false, true);
        }
    }

    /**
     * Keeps a reference to the PC's group session until a background wait gives up. The release is
     * posted to the main thread, where the field is set to null so the release happens at most
     * once.
     */
    static class ConnectionHolder {
        private AdvConnectionReference connection;

        ConnectionHolder(Terminal terminal) {
            connection = ConnectionManagerImpl.getInstance().getGroupSession(terminal);
            Mirror.runNamedTask("SMP-ReferenceKeeper", () -> {
                    // This blocks the background task for up to 8000 ms; a zero result keeps the
                    // reference held.
                    if (connection != null && connection.awaitState(8000L) != 0) {
                        MirrorLogger.debug3("ShareIDMMessageProcessor", "requestAdvConnection wait 8000L timeout!");
                        Mirror.getApp().getMainHandler().post(createCleanupTask());
                    }
                });
        }

        private Runnable createCleanupTask() {
            return () -> {
                if (connection != null) {
                    connection.release();
                    connection = null;
                }
            };
        }
    }

    /**
     * Watches local cursor motion and hands the cursor back to the PC once it rests on the edge it
     * entered from.
     */
    private class MouseTransferListener implements InputEventCallback {
        private float lastX;
        private float lastY;
        /**
         * Counts consecutive events on the exit edge that moved less than 15 pixels along it; any
         * larger move or off-edge event resets it.
         */
        private int stableCount = 0;
        @Override
        public void onDeviceAction(int action, int keyCode) {
        }

        @Override
        public void onDeviceMotion(int action, float x, float y) {
            float position = -1;
            ShareMouseTransferMessage mouseTransferOut = MessageFactory.obtain(ShareMouseTransferMessage.class);
            int screenWidth = SharePcController.getInstance().getScreenWidth();
            int screenHeight = SharePcController.getInstance().getScreenHeight();

            // LEFT exits at x = width - 1, TOP at y = height - 1, RIGHT at x = 0 and BOTTOM at y =
            // 0. For example, LEFT on 2560x1600 at (2559, 400) gives position 0.25.
            if (padPosition == SharePc.MouseTransfer.PadPosition.LEFT.getNumber() && x == screenWidth - 1) {
                position = y / screenHeight;
                if (Math.abs(y - lastY) < 15) stableCount++;
                else stableCount = 0;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.TOP.getNumber() && y == screenHeight - 1) {
                position = x / screenWidth;
                if (Math.abs(x - lastX) < 15) stableCount++;
                else stableCount = 0;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.RIGHT.getNumber() && x == 0) {
                position = y / screenHeight;
                if (Math.abs(y - lastY) < 15) stableCount++;
                else stableCount = 0;
            } else if (padPosition == SharePc.MouseTransfer.PadPosition.BOTTOM.getNumber() && y == 0) {
                position = x / screenWidth;
                if (Math.abs(x - lastX) < 15) stableCount++;
                else stableCount = 0;
            } else {
                stableCount = 0;
            }
            lastX = x;
            lastY = y;

            // The hand-off needs three consecutive qualifying events, and the counter restarts
            // from zero after each hand-off.
            if (position >= 0 && stableCount >= 3) {
                stableCount = 0;
                if (dragSource == SharePc.DragDrop.Source.PC) {
                    ShareMirrorManager.getInstance().cancelDragAction();
                    dragSource = null;
                }
                Terminal terminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                mouseTransferOut.createMouseTransfer(padPosition, position);
                MessageManagerImpl.get().send(mouseTransferOut, terminal, null);
                // Until the next mouse transfer, HID reports are dropped; the cursor is hidden, as
                // is the drag surface if a local drag had entered.
                mouseTransferring = false;
                ShareMirrorManager.getInstance().hideCursor();
                if (dragEntered) {
                    ShareMirrorManager.getInstance().setDragSurfaceVisible(false);
                }
            }
        }
    }
}
