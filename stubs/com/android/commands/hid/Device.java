// Stand-in for the framework's uhid virtual input device (com.android.commands.hid.Device, the AOSP
// "hid" tool): no kernel uhid here, so the device "opens" on its own handler thread, keeps every report
// it is sent (getSentReports) and tells its callbacks about open, each report sent, and close.
package com.android.commands.hid;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs every step on its own looper, so open, reports and close happen in call order. A null or
 * empty descriptor fails the open with onDeviceError, and a report sent while not open is dropped
 * but still fires its finish callback.
 */
public class Device {
    private static final int MSG_OPEN = 1;
    private static final int MSG_REPORT = 2;
    private static final int MSG_CLOSE = 3;

    public interface ShareDeviceCallback {
        void onDeviceOpen();

        void onDeviceClose();

        void onDeviceError();
    }

    public interface SendReportCallback {
        void onSendReportFinish();
    }

    private final int id;
    private final String name;
    private final int vid;
    private final int pid;
    private final int bus;
    private final byte[] descriptor;
    private final ShareDeviceCallback callback;
    private final HandlerThread thread;
    private final DeviceHandler handler;
    private final List<byte[]> sentReports = new ArrayList<>();
    private boolean open;

    /**
     * This stub ignores featureReports and outputs, while the AOSP hid tool uses them to answer
     * the kernel's feature-report and output requests.
     */
    public Device(int id, String name, int vid, int pid, int bus, byte[] descriptor, byte[] report,
                  SparseArray<byte[]> featureReports, Map<ByteBuffer, byte[]> outputs,
                  ShareDeviceCallback callback) {
        this.id = id;
        this.name = name;
        this.vid = vid;
        this.pid = pid;
        this.bus = bus;
        this.descriptor = descriptor;
        this.callback = callback;
        thread = new HandlerThread("HidDevice-" + id);
        thread.start();
        handler = new DeviceHandler(thread.getLooper());
        handler.obtainMessage(MSG_OPEN, report).sendToTarget();
    }

    public class DeviceHandler extends Handler {
        DeviceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN:
                    if (descriptor == null || descriptor.length == 0) {
                        if (callback != null) {
                            callback.onDeviceError();
                        }
                        return;
                    }
                    open = true;
                    if (callback != null) {
                        callback.onDeviceOpen();
                    }
                    if (msg.obj != null) {
                        record((byte[]) msg.obj);
                    }
                    break;
                case MSG_REPORT:
                    Object[] args = (Object[]) msg.obj;
                    if (open) {
                        record((byte[]) args[0]);
                    }
                    if (args[1] != null) {
                        ((SendReportCallback) args[1]).onSendReportFinish();
                    }
                    break;
                case MSG_CLOSE:
                    if (open) {
                        open = false;
                        if (callback != null) {
                            callback.onDeviceClose();
                        }
                    }
                    thread.quitSafely();
                    break;
                default:
                    break;
            }
        }
    }

    private void record(byte[] report) {
        synchronized (sentReports) {
            sentReports.add(report.clone());
        }
    }

    public void sendReport(byte[] report) {
        sendReport(report, null);
    }

    public void sendReport(byte[] report, SendReportCallback callback) {
        handler.obtainMessage(MSG_REPORT, new Object[]{report, callback}).sendToTarget();
    }

    public void close() {
        handler.sendEmptyMessage(MSG_CLOSE);
    }

    public DeviceHandler getHidDeviceHandler() {
        return handler;
    }

    public boolean isOpen() {
        return open;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVendorId() {
        return vid;
    }

    public int getProductId() {
        return pid;
    }

    public int getBus() {
        return bus;
    }

    /** The reports the device has taken so far, oldest first. */
    public List<byte[]> getSentReports() {
        synchronized (sentReports) {
            return new ArrayList<>(sentReports);
        }
    }
}
