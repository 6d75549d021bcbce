/*
 * Bridges a local input-sharing socket to a remote peer. connect turns share mode on, opens a
 * ShareSocketConnection and, once it reports success, makes it the active connection. HID bytes
 * from that connection are wrapped into HidCommendMessage objects and sent over the given Channel.
 * When the drag leaves, an interrupt message goes out and a start header is written to the local
 * HID device. closeSocketConnection undoes connect. The pending and active fields are guarded by
 * the instance lock, so a close or a newer connect wins over a late success callback.
 */
package app.mirror.share;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.google.protobuf.ByteString;
import com.xiaomi.continuity.channel.Channel;
import app.share.DragListener;
import app.share.SharePcController;
import app.share.ShareSocketConnection;
import app.share.ShareMirrorManager;
import app.mirror.util.HexUtils;
import app.lyra3.LyraManager;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.HidCommendMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ShareInterruptMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.sink.SinkViewController;

public class KeyboardShareController {
    private static final String TAG = "KeyboardShareController";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile KeyboardShareController instance;

    public static KeyboardShareController getInstance() {
        if (instance == null) {
            synchronized (KeyboardShareController.class) {
                if (instance == null) {
                    instance = new KeyboardShareController();
                }
            }
        }
        return instance;
    }

    /**
     * The connection whose success was confirmed. It is null before the first success and after
     * closeSocketConnection, and it is written only under the instance lock.
     */
    private ShareSocketConnection socketConnection;

    /** The connection started by connect that has not yet reported success. */
    private ShareSocketConnection pendingConnection;

    /**
     * A second call before success replaces pendingConnection, so the earlier connection closes
     * itself when its success arrives. On a failed result nothing changes, and the connection
     * stays pending until the next connect or close.
     */
    public void connect(Channel channel) {
        ShareMirrorManager manager = ShareMirrorManager.getInstance();
        manager.notifyMouseShareModeState(true);
        manager.registerInputDeviceListener(Mirror.getApp());
        ShareSocketConnection connection = new ShareSocketConnection();
        // Published before the socket starts, so the success callback can check whether it is
        // still the wanted connection.
        synchronized (this) {
            pendingConnection = connection;
        }
        connection.startSocketConnection(new DragListener() {
            @Override
            public void onDragStart(int deviceId, int pointerCount) {

            }

            @Override
            public void onDragResult(boolean result) {
                if (result) {
                    MirrorLogger.debug3(TAG, "createSocketConnection success");
                    synchronized (KeyboardShareController.this) {
                        // The field was cleared by closeSocketConnection or replaced by a later
                        // connect, so this connection is closed instead of becoming active.
                        if (pendingConnection != connection) {
                            connection.closeSocketConnection();
                            return;
                        }
                        pendingConnection = null;
                        socketConnection = connection;
                        // Flags are chosen once, at the moment of success: 32 if the sink window
                        // is fullscreen then, otherwise 0.
                        if (SinkViewController.getInstance().isSinkWindowFullscreen()) {
                            connection.setShareFlags(32);
                        } else {
                            connection.setShareFlags(0);
                        }
                    }
                }
            }

            @Override
            public void onDragData(byte[] data) {
                HidCommendMessage message = MessageFactory.obtain(HidCommendMessage.class);
                message.setType(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND);
                // copyFrom gives the message its own copy of the report bytes.
                message.setData(ByteString.copyFrom(data, 0, data.length));
                MirrorLogger.debug3(TAG, "onReceiveHidData: " + message.toString());
                LyraManager.getInstance().sendMessage(channel, message);
            }

            @Override
            public void onDragMove(int deviceId, float x, float y) {

            }

            @Override
            public void onDragLeave(int allowMoving) {

                // The peer is told first that sharing was interrupted. Then the start header goes
                // to the local HID device through sendReport, which does nothing when there is no
                // device.
                ShareInterruptMessage message = MessageFactory.obtain(ShareInterruptMessage.class);
                LyraManager.getInstance().sendMessage(channel, message);
                sendReport(SharePcController.startHeader);

            }
        });
    }


    /**
     * Works whether or not a connection succeeded. It forgets any pending connection and closes
     * the active one, resetting its flags to 0. It always turns share mode off and unregisters the
     * input device listener, mirroring connect.
     */
    public synchronized void closeSocketConnection() {
        // A pending connection may have no socket pair yet; its success callback closes it.
        pendingConnection = null;
        if (socketConnection != null) {
            socketConnection.closeSocketConnection();
            socketConnection.setShareFlags(0);
            socketConnection = null;
        } else {
            MirrorLogger.warn3(TAG, "closeSocketConnection mSocketConnection is null!");
        }
        ShareMirrorManager manager = ShareMirrorManager.getInstance();
        manager.notifyMouseShareModeState(false);
        manager.unregisterInputDeviceListener(Mirror.getApp());
    }

    // HID report define
    public static final byte[] hidReportDescriptor = {
            (byte) 0x05, (byte) 0x01,       // USAGE_PAGE (Generic Desktop)
            (byte) 0x09, (byte) 0x06,       // USAGE (Keyboard)
            (byte) 0xa1, (byte) 0x01,       // COLLECTION (Application)
            (byte) 0x85, (byte) 0x01,       //   REPORT_ID (1)
            (byte) 0x05, (byte) 0x07,       //   USAGE_PAGE (Keyboard)
            (byte) 0x19, (byte) 0xe0,       //    USAGE_MINIMUM (Keyboard LeftControl)
            (byte) 0x29, (byte) 0xe7,       //    USAGE_MAXIMUM (Keyboard Right GUI)
            (byte) 0x15, (byte) 0x00,       //    LOGICAL_MINIMUM (0)
            (byte) 0x25, (byte) 0x01,       //    LOGICAL_MAXIMUM (1)
            (byte) 0x75, (byte) 0x01,       //    REPORT_SIZE (1)
            (byte) 0x95, (byte) 0x08,       //    REPORT_COUNT (8)
            (byte) 0x81, (byte) 0x02,       //    INPUT (Data,Var,Abs) ;Modifier byte
            (byte) 0x95, (byte) 0x01,       //    REPORT_COUNT (1)
            (byte) 0x75, (byte) 0x08,       //    REPORT_SIZE (8)
            (byte) 0x81, (byte) 0x03,       //    INPUT (Cnst,Var,Abs) ;Reserved byte
            (byte) 0x95, (byte) 0x05,       //    REPORT_COUNT (5)
            (byte) 0x75, (byte) 0x01,       //    REPORT_SIZE (1)
            (byte) 0x05, (byte) 0x08,       //    USAGE_PAGE (LEDs)
            (byte) 0x19, (byte) 0x01,       //    USAGE_MINIMUM (Num Lock)
            (byte) 0x29, (byte) 0x05,       //    USAGE_MAXIMUM (Kana)
            (byte) 0x91, (byte) 0x02,       //    OUTPUT (Data,Var,Abs) ;LED report
            (byte) 0x95, (byte) 0x01,       //    REPORT_COUNT (1)
            (byte) 0x75, (byte) 0x03,       //    REPORT_SIZE (3)
            (byte) 0x91, (byte) 0x03,       //    OUTPUT (Cnst,Var,Abs) ;LED report padding
            (byte) 0x95, (byte) 0x06,       //    REPORT_COUNT (6)
            (byte) 0x75, (byte) 0x08,       //    REPORT_SIZE (8)
            (byte) 0x15, (byte) 0x00,       //    LOGICAL_MINIMUM (0)
            (byte) 0x25, (byte) 0xff,       //    LOGICAL_MAXIMUM (255)
            (byte) 0x05, (byte) 0x07,       //    USAGE_PAGE (Keyboard)
            (byte) 0x19, (byte) 0x00,       //    USAGE_MINIMUM (Reserved (no event indicated))
            (byte) 0x29, (byte) 0x65,       //    USAGE_MAXIMUM (Keyboard Application)
            (byte) 0x81, (byte) 0x00,       //    INPUT (Data,Ary,Abs)
            (byte) 0xc0,          // End Collection
    };

    /**
     * The report is written as given to HidManager's current device; with no device it is dropped
     * without a log.
     */
    public void sendReport(byte[] report) {
        Device mDevice = HidManager.getInstance().getDevice();
        if (mDevice != null) {
            MirrorLogger.debug3(TAG, "sendClickEvent sendReport:" + HexUtils.toHexString(report));
            mDevice.sendReport(report);
        }
    }

    /**
     * Returns null until a connection reports success and again after close. This read is not
     * synchronized.
     */
    public ShareSocketConnection getSocketConnection() {
        return socketConnection;
    }
}
