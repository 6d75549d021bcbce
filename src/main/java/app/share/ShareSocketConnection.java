/*
 * Bridges a local SOCK_SEQPACKET socket pair to a DragListener. startSocketConnection creates the
 * pair, starts a named task reading end 0, and reports the outcome through onDragResult.
 * setShareFlags passes end 1 and the flag bits to ShareMirrorManager. Each record starts with an
 * int type: parseData decodes it and calls the listener, and sendInterruptIfChanged tracks which
 * device sent the last event.
 */
package app.share;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.io.IOException;

import app.mirror.util.HexUtils;
import app.mirror.util.MiscUtils;

public class ShareSocketConnection {
    private static final String TAG = "ShareSocketConnection";
    /**
     * Payload size of a type 0 record. Reads ask for this plus 4 bytes for the leading type int,
     * 29 in all.
     */
    private static final int DEFAULT_BUFFER_LENGTH = 25;
    public ParcelFileDescriptor[] socketPair;
    public byte[] readBuffer;
    /**
     * True only while the last event's device is the virtual device from ShareMirrorManager.
     */
    public boolean interrupted;
    public int shareFlags;
    /**
     * Device id of the previous move, key or motion event, compared against the next one.
     */
    public int lastDeviceId;
    public DragListener inputListener;

    /**
     * Calls onDragLeave only when events move away from the virtual device. Example: virtual id 7,
     * last id 7 and new id 3 fire onDragLeave and leave interrupted false. A following event from
     * 3 fires nothing, because the last id is no longer 7.
     */
    public final void sendInterruptIfChanged(int deviceId, int type) {
        int deviceId2 = ShareMirrorManager.getInstance().getVirtualDeviceId();
        if (deviceId != deviceId2 && lastDeviceId == deviceId2) {
            inputListener.onDragLeave(type);
        } else {
            MirrorLogger.debug3(TAG, "won't send interrupt message!");
        }
        lastDeviceId = deviceId;
        interrupted = deviceId == deviceId2;
    }

    public void closeSocketConnection() {
        try {
            // Flags go to 0 first, while end 1 is still open, so the change reaches
            // ShareMirrorManager before the pair is closed.
            setShareFlags(0);
            socketPair[0].close();
            socketPair[1].close();
            socketPair = null;
        } catch (IOException e) {
            MirrorLogger.warn3(TAG, "closeSocketConnection error:" + e);
        }
    }

    public void startSocketConnection(DragListener dragListener) {
        this.inputListener = dragListener;
        boolean success = false;
        try {
            // createSocketPair(int) is called by reflection as a static method. SEQPACKET keeps
            // record boundaries, so each read returns one record.
            socketPair = (ParcelFileDescriptor[]) ParcelFileDescriptor.class.getMethod("createSocketPair", int.class).invoke((Object[]) null, new Object[]{Integer.valueOf(OsConstants.SOCK_SEQPACKET)});
            Mirror.runNamedTask("read_socket", createReadRunnable(socketPair[0]));
            success = true;
        } catch (Exception e) {
            MirrorLogger.warn3(TAG, "notifyInitDevice error:" + e);
        }
        // The listener hears the outcome whether setup succeeded or threw.
        dragListener.onDragResult(success);
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public int getShareFlags() {
        return shareFlags;
    }

    /**
     * After the type int at offset 0, type 0 is copied as 25 bytes from offset 4 into readBuffer.
     * Types 1 to 3 carry a device id at 4. Type 1 then has two floats at 8 and 12; type 2 has an
     * action and key code at 8 and 12; type 3 has two floats and an action at 8, 12 and 16. Type 4
     * has a device id and pointer count. Other types are only logged.
     */
    public final void parseData(byte[] data, int length) {
        if (length <= 0) {
            MirrorLogger.error3(TAG, "parseData error! length = " + length);
            return;
        }
        StringBuilder sb = new StringBuilder();
        int type = MiscUtils.readInt(data, 0);
        if (type == 0) {
            // readBuffer is the same array for every type 0 record, so each record overwrites what
            // the listener last received.
            System.arraycopy(data, 4, readBuffer, 0, DEFAULT_BUFFER_LENGTH);
            inputListener.onDragData(readBuffer);
            sb.append(HexUtils.toHexString(readBuffer));
        } else if (type != 1) {
            if (type == 2) {
                int deviceId = MiscUtils.readInt(data, 4);
                sendInterruptIfChanged(deviceId, type);
                sb.append("deviceId = ").append(deviceId).append(", ").append("action = ").append(MiscUtils.readInt(data, 8) == 0 ? "ACTION_DOWN" : "ACTION_UP").append(", ").append("keycode = ").append(KeyEvent.keyCodeToString(MiscUtils.readInt(data, 12)));
            } else if (type == 3) {
                int deviceId = MiscUtils.readInt(data, 4);
                sendInterruptIfChanged(deviceId, type);
                sb.append("deviceId = ").append(deviceId).append(", ").append("x = ").append(MiscUtils.readFloat(data, 8)).append(", ").append("y = ").append(MiscUtils.readFloat(data, 12)).append(", ").append("action = ").append(MotionEvent.actionToString(MiscUtils.readInt(data, 16)));
            } else if (type == 4) {
                int deviceId = MiscUtils.readInt(data, 4);
                inputListener.onDragStart(deviceId, MiscUtils.readInt(data, 8));
                sb.append("deviceId = ").append(deviceId).append(", ").append("pointerCount = ").append(MiscUtils.readInt(data, 8));
            }
        } else {
            int deviceId = MiscUtils.readInt(data, 4);
            sendInterruptIfChanged(deviceId, type);
            // Move events reach the listener only while shareFlags has the value-2 bit set; the
            // interrupt check runs either way.
            if ((shareFlags & 2) != 0) {
                inputListener.onDragMove(deviceId, MiscUtils.readFloat(data, 8), MiscUtils.readFloat(data, 12));
            }
            sb.append("deviceId = ").append(deviceId).append(", ").append("x = ").append(MiscUtils.readFloat(data, 8)).append(", ").append("y = ").append(MiscUtils.readFloat(data, 12));
        }
        MirrorLogger.debug3(TAG, "parse info:" + sb);
    }

    public final Runnable createReadRunnable(final ParcelFileDescriptor parcelFileDescriptor) {
        return new Runnable() {
            @Override
            public void run() {
                // readBuffer is allocated when the task starts, before this loop makes its first
                // parseData call.
                readBuffer = new byte[DEFAULT_BUFFER_LENGTH];
                byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH + 4];
                // Loops until the first exception or until the peer end is closed, either of which
                // ends the task.
                while (true) {
                    try {
                        Log.w(TAG, "start readSocketData");
                        if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                            // A read of 0 or less is still passed to parseData, which logs it, and
                            // then the task ends.
                            int readLength = Os.read(parcelFileDescriptor.getFileDescriptor(), buffer, 0, DEFAULT_BUFFER_LENGTH + 4);
                            parseData(buffer, readLength);
                            if (readLength <= 0) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);
                        return;
                    }
                }
            }
        };
    }

    public void setShareFlags(int shareFlags) {
        if (shareFlags == 0) {
            shareFlags = 0;
        }
        // Unchanged flags are ignored. New flags are stored only after being passed with end 1 to
        // ShareMirrorManager. Without a pair of at least two ends, the error is logged and the old
        // value is kept, so a later call tries again.
        if (this.shareFlags == shareFlags) {
            return;
        }
        if (socketPair != null && socketPair.length > 1) {
            MirrorLogger.debug3(TAG, "setShareListenerByFlag:" + shareFlags);
            ShareMirrorManager.getInstance().setDeviceShareListener(socketPair[1], shareFlags);
            this.shareFlags = shareFlags;
            return;
        }
        MirrorLogger.error3(TAG, "getFileDescriptor length error:" + (socketPair == null ? null : Integer.valueOf(socketPair.length)));
    }
}
