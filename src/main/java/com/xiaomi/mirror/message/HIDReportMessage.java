/*
 * Decodes a protobuf HID report from a buffer. When the report carries a command, it works out
 * timing figures from the command's timestamp and the local arrival clock, and for version-1
 * commands it may also unpack an embedded raw mouse report. The previous sent timestamp and the
 * previous arrival time are static, so every parse call in the process shares them, and each call
 * measures against the command parsed just before it.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.HidReport;

import java.nio.ByteBuffer;

import app.mirror.util.MiscUtils;

public class HIDReportMessage implements Message {
    public static final int VERSION_DEFAULT = 0;
    public static final int VERSION_OS3_KM_OPT = 1;
    /**
     * Both start at -1, meaning no command has been seen yet. The first command seeds them with
     * its own values, so its deltas come out as 0.
     */
    private static long sLastHidCmdArrivalTime = -1;
    private static long sLastHidCmdSentTime = -1;
    private HidReport.HIDReport hidReport;
    private HIDInjectorInputReport mHIDInjectorInputReport;
    public long mHidCmdArrivalDelta = -1;
    public long mHidCmdArrivalTime = -1;
    public long mHidCmdSentDelta = -1;
    public long mHidCmdSentTime = -1;
    public int mHidCmdTransDelayDelta = 0;
    public short mMouseRelativeX = 0;
    public short mMouseRelativeY = 0;
    public int mReportId = -1;
    public int mMouseFlag = 0;
    public int mVersion = VERSION_DEFAULT;

    public static HIDReportMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        HIDReportMessage message = new HIDReportMessage();
        HidReport.HIDReport report = HidReport.HIDReport.parseFrom(buffer);
        message.hidReport = report;
        if (report.hasCommand()) {
            if (sLastHidCmdSentTime < 0) {
                sLastHidCmdSentTime = message.hidReport.getCommand().getTimestamp();
            }
            // The raw input report is decoded only for version-1 commands. An unsupported report
            // ID throws IllegalArgumentException out of parse, and for non-mouse reports mVersion
            // and mReportId keep their defaults.
            if (message.hidReport.getCommand().getVersion() == VERSION_OS3_KM_OPT && message.hidReport.getCommand().getData() != null) {
                message.mHIDInjectorInputReport = new HIDInjectorInputReport(message.hidReport.getCommand().getData().toByteArray());
                if (message.mHIDInjectorInputReport.getReportId() == HIDInjectorInputReport.MOUSE_REPORT_ID) {
                    message.mMouseRelativeX = message.mHIDInjectorInputReport.getMouseReport().getRelativeX();
                    message.mMouseRelativeY = message.mHIDInjectorInputReport.getMouseReport().getRelativeY();
                    // The buttons byte widens to int with sign extension, so 0x80 becomes -128
                    // here.
                    message.mMouseFlag = message.mHIDInjectorInputReport.getMouseReport().getButtons();
                    message.mReportId = HIDInjectorInputReport.MOUSE_REPORT_ID;
                    message.mVersion = VERSION_OS3_KM_OPT;
                }
            }
            message.mHidCmdSentTime = message.hidReport.getCommand().getTimestamp();
            long sentDelta = message.mHidCmdSentTime - sLastHidCmdSentTime;
            message.mHidCmdSentDelta = sentDelta;
            sLastHidCmdSentTime = message.mHidCmdSentTime;
            if (sLastHidCmdArrivalTime < 0) {
                sLastHidCmdArrivalTime = System.currentTimeMillis();
            }
            message.mHidCmdArrivalTime = System.currentTimeMillis();
            long arrivalDelta = message.mHidCmdArrivalTime - sLastHidCmdArrivalTime;
            message.mHidCmdArrivalDelta = arrivalDelta;
            sLastHidCmdArrivalTime = message.mHidCmdArrivalTime;
            // This is the local arrival gap minus the sender's gap since the previous command.
            // Example: timestamps 1000 then 1016 give a sent delta of 16, arrivals 5000 then 5030
            // give 30, and the result is 14.
            message.mHidCmdTransDelayDelta = (int) (arrivalDelta - sentDelta);
            MirrorLogger.verbose2("HIDReportMessage", "HIDReportMessage mHidCmdSentTime:" + message.mHidCmdSentTime + ", mHidCmdSentDelta:" + message.mHidCmdSentDelta + ", mHidCmdArrivalTime:" + message.mHidCmdArrivalTime + ", mHidCmdArrivalDelta:" + message.mHidCmdArrivalDelta + ", mHidCmdTransDelayDelta:" + message.mHidCmdTransDelayDelta + ", mMouseRelativeX " + ((int) message.mMouseRelativeX) + ", mMouseRelativeY " + ((int) message.mMouseRelativeY) + ", mVersion" + message.mVersion);
        }
        return message;
    }

    public HidReport.HIDReport getHidReport() {
        return this.hidReport;
    }


    public void setHidReport(HidReport.HIDReport hidReport) {
        this.hidReport = hidReport;
    }

    public String toString() {
        if (this.hidReport.getCommand() != null) {
            return "HIDReportMessage{hidReport type:" + this.hidReport.getCommand().getType() + ", data:" + MiscUtils.toHex(this.hidReport.getCommand().getData().toByteArray()) + '}';
        }
        return "HIDReportMessage{hidReport:" + this.hidReport + '}';
    }
}
