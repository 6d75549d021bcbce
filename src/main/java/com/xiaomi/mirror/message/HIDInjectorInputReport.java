/*
 * Decodes one raw HID input report, whose first byte is a report ID, into a typed sub-report
 * (keyboard, mouse, pen, touch or touchpad), and can encode the keyboard, mouse and touch kinds
 * back to bytes. The constructor wraps the array in a ByteBuffer, reads the ID, and passes the
 * same buffer to the matching nested class, which reads its fixed-size payload in field order.
 * Exactly one sub-report field is set per instance, and each typed getter returns it only when the
 * stored ID matches, otherwise null. toByteArray switches on the same ID, and each nested
 * serializer writes the ID byte first and then its payload.
 */
package com.xiaomi.mirror.message;

import java.nio.ByteBuffer;

public class HIDInjectorInputReport {
    /**
     * These are the report IDs as they appear in the first byte. The constructor accepts only 1,
     * 2, 3, 4 and 6, so 5, 7 and 8 end in IllegalArgumentException.
     */
    public static final byte KEYBOARD_REPORT_ID = 1;
    public static final byte MAX_COUNT_REPORT_ID = 5;
    public static final byte MOUSE_REPORT_ID = 2;
    public static final byte PEN_REPORT_ID = 3;
    public static final byte TOUCHPAD_MAX_REPORT_ID = 7;
    public static final byte TOUCHPAD_PTPHQA_ID = 8;
    public static final byte TOUCHPAD_REPORT_ID = 6;
    public static final byte TOUCH_REPORT_ID = 4;
    private KeyReport keyReport;
    private MouseReport mouseReport;
    /**
     * Holds the first input byte, which decides which one of the sub-report fields below is
     * non-null.
     */
    private byte reportId;
    private PenReport penReport;
    private TouchPadReport touchPadReport;
    private TouchReport touchReport;



    /**
     * Keyboard payload of 8 bytes: a modifier byte, a reserved byte and six key slots, read and
     * written in that order.
     */
    public static class KeyReport {
        /**
         * Always holds exactly six entries. setKeys copies into this array rather than replacing
         * it, and getKeys returns this same array, so writes through the returned array change the
         * report.
         */
        private byte[] keys = new byte[6];
        private byte modifiers;
        private byte reserved;

        /**
         * Reads 8 bytes from the buffer's current position. If fewer remain, ByteBuffer.get throws
         * BufferUnderflowException.
         */
        public KeyReport(ByteBuffer buffer) {
            this.modifiers = buffer.get();
            this.reserved = buffer.get();
            for (int i = 0; i < 6; i++) {
                this.keys[i] = buffer.get();
            }
        }

        public byte[] getKeys() {
            return this.keys;
        }

        public byte getModifiers() {
            return this.modifiers;
        }

        public void setKeys(byte[] keys) {
            // Other lengths are rejected so the fixed 6-slot layout and the 9-byte output of
            // toByteArray stay valid. A null array throws NullPointerException at the length
            // check.
            if (keys.length != 6) {
                throw new IllegalArgumentException("Keys array must be 6 bytes");
            }
            System.arraycopy(keys, 0, this.keys, 0, 6);
        }

        public void setModifiers(byte modifiers) {
            this.modifiers = modifiers;
        }

        /**
         * Writes the caller's report ID followed by the same 8-byte layout the constructor reads,
         * so decoding a keyboard report and calling this with ID 1 gives back the first 9 bytes of
         * the input.
         */
        public byte[] toByteArray(byte reportId) {
            byte[] data = new byte[9]; // 1 byte for reportId + 8 bytes for the actual data
            data[0] = reportId;
            data[1] = this.modifiers;
            data[2] = this.reserved;
            System.arraycopy(this.keys, 0, data, 3, 6);
            return data;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("KeyReport: [Modifiers=");
            sb.append(this.modifiers);
            sb.append(", Reserved=");
            sb.append(this.reserved);
            sb.append(", Keys=[");
            for (byte b : this.keys) {
                sb.append(b);
                sb.append(" ");
            }
            sb.append("]]");
            return sb.toString();
        }
    }

    /**
     * Mouse payload of 7 bytes: a buttons byte, 16-bit X and Y deltas stored low byte first, then
     * a vertical and a horizontal wheel byte.
     */
    public static class MouseReport {
        private byte buttons;
        private byte hwheel;
        private short relativeX;
        private short relativeY;
        private byte wheel;

        /**
         * Reads 7 bytes and throws BufferUnderflowException if fewer remain.
         */
        public MouseReport(ByteBuffer buffer) {
            this.buttons = buffer.get();
            // Java evaluates the two get() calls left to right, so the first byte is the low byte.
            // Masking with 255 stops a negative low byte from sign-extending over the high byte.
            // Example: bytes 0x10 then 0xFF give 0xFF10, which the short cast turns into -240.
            this.relativeX = (short) ((buffer.get() & 255) | ((buffer.get() & 255) << 8));
            this.relativeY = (short) ((buffer.get() & 255) | ((buffer.get() & 255) << 8));
            this.wheel = buffer.get();
            this.hwheel = buffer.get();
        }

        public byte getButtons() {
            return this.buttons;
        }

        public byte getHwheel() {
            return this.hwheel;
        }

        public short getRelativeX() {
            return this.relativeX;
        }

        public short getRelativeY() {
            return this.relativeY;
        }

        public byte getWheel() {
            return this.wheel;
        }

        public void setButtons(byte buttons) {
            this.buttons = buttons;
        }

        public void setHwheel(byte hwheel) {
            this.hwheel = hwheel;
        }

        public void setRelativeX(short relativeX) {
            this.relativeX = relativeX;
        }

        public void setRelativeY(short relativeY) {
            this.relativeY = relativeY;
        }

        public void setWheel(byte wheel) {
            this.wheel = wheel;
        }

        /**
         * Writes the deltas back low byte first, mirroring the constructor. The arithmetic shift
         * keeps sign bits, but the mask trims them, so -240 becomes 0x10 followed by 0xFF.
         */
        public byte[] toByteArray(byte reportId) {
            byte[] data = new byte[8]; // 1 byte for reportId + 7 bytes for the actual data
            data[0] = reportId; // Report ID for MOUSE_REPORT
            data[1] = this.buttons;
            data[2] = (byte) (this.relativeX & 255);
            data[3] = (byte) ((this.relativeX >> 8) & 255);
            data[4] = (byte) (this.relativeY & 255);
            data[5] = (byte) ((this.relativeY >> 8) & 255);
            data[6] = this.wheel;
            data[7] = this.hwheel;
            return data;
        }

        public String toString() {
            return "MouseReport: [Buttons=" + this.buttons + ", RelativeX=" + this.relativeX + ", RelativeY=" + this.relativeY + ", Wheel=" + this.wheel + ", HWheel=" + this.hwheel + "]";
        }
    }

    /**
     * Pen payload of 5 bytes: a flag byte, then absolute X and Y, each read with getShort in the
     * buffer's default big-endian order. Its values can only be read through toString.
     */
    public static class PenReport {
        private byte flags;
        private short absoluteX;
        private short absoluteY;

        public PenReport(ByteBuffer buffer) {
            this.flags = buffer.get();
            this.absoluteX = buffer.getShort();
            this.absoluteY = buffer.getShort();
        }

        public String toString() {
            return "PenReport: [Flags=" + this.flags + ", AbsoluteX=" + this.absoluteX + ", AbsoluteY=" + this.absoluteY + "]";
        }
    }

    /**
     * Touchpad payload of 28 bytes. It holds four contacts, each as flags, X and Y big-endian
     * shorts (24 bytes), then a 16-bit scan time, then one byte each for contact count and button.
     * The values can only be read through toString.
     */
    public static class TouchPadReport {
        private short absoluteX1;
        private short absoluteX2;
        private short absoluteX3;
        private short absoluteX4;
        private short absoluteY1;
        private short absoluteY2;
        private short absoluteY3;
        private short absoluteY4;
        private byte button;
        private byte contactCount;
        private short flags1;
        private short flags2;
        private short flags3;
        private short flags4;
        private short scanTime;

        public TouchPadReport(ByteBuffer buffer) {
            this.flags1 = buffer.getShort();
            this.absoluteX1 = buffer.getShort();
            this.absoluteY1 = buffer.getShort();
            this.flags2 = buffer.getShort();
            this.absoluteX2 = buffer.getShort();
            this.absoluteY2 = buffer.getShort();
            this.flags3 = buffer.getShort();
            this.absoluteX3 = buffer.getShort();
            this.absoluteY3 = buffer.getShort();
            this.flags4 = buffer.getShort();
            this.absoluteX4 = buffer.getShort();
            this.absoluteY4 = buffer.getShort();
            this.scanTime = buffer.getShort();
            this.contactCount = buffer.get();
            this.button = buffer.get();
        }

        public String toString() {
            return "TouchPadReport: [Flags1=" + this.flags1 + ", AbsoluteX1=" + this.absoluteX1 + ", AbsoluteY1=" + this.absoluteY1 + ", Flags2=" + this.flags2 + ", AbsoluteX2=" + this.absoluteX2 + ", AbsoluteY2=" + this.absoluteY2 + ", Flags3=" + this.flags3 + ", AbsoluteX3=" + this.absoluteX3 + ", AbsoluteY3=" + this.absoluteY3 + ", Flags4=" + this.flags4 + ", AbsoluteX4=" + this.absoluteX4 + ", AbsoluteY4=" + this.absoluteY4 + ", ScanTime=" + this.scanTime + ", ContactCount=" + this.contactCount + ", Button=" + this.button + "]";
        }
    }

    /**
     * Single-contact touch payload of 7 bytes: flags, contact identifier, big-endian X and Y, and
     * contact count.
     */
    public static class TouchReport {
        private byte contactCount;
        private byte contactIdentifier;
        private byte flags;
        private short absoluteX;
        private short absoluteY;

        public TouchReport(ByteBuffer buffer) {
            this.flags = buffer.get();
            this.contactIdentifier = buffer.get();
            this.absoluteX = buffer.getShort();
            this.absoluteY = buffer.getShort();
            this.contactCount = buffer.get();
        }

        public short getAbsoluteX() {
            return this.absoluteX;
        }

        public short getAbsoluteY() {
            return this.absoluteY;
        }

        public byte getContactCount() {
            return this.contactCount;
        }

        public byte getContactIdentifier() {
            return this.contactIdentifier;
        }

        public byte getFlags() {
            return this.flags;
        }

        public void setAbsoluteX(short absoluteX) {
            this.absoluteX = absoluteX;
        }

        public void setAbsoluteY(short absoluteY) {
            this.absoluteY = absoluteY;
        }

        public void setContactCount(byte contactCount) {
            this.contactCount = contactCount;
        }

        public void setContactIdentifier(byte contactIdentifier) {
            this.contactIdentifier = contactIdentifier;
        }

        public void setFlags(byte flags) {
            this.flags = flags;
        }

        /**
         * Writes X and Y high byte first to match the big-endian getShort in the constructor, so
         * values survive a decode and encode. For example, X = 291 (0x0123) is written as 0x01
         * then 0x23.
         */
        public byte[] toByteArray(byte reportId) {
            byte[] data = new byte[8]; // 1 byte for reportId + 7 bytes for the actual data
            data[0] = reportId;
            data[1] = this.flags;
            data[2] = this.contactIdentifier;
            data[3] = (byte) (this.absoluteX >> 8); // 取高8位
            data[4] = (byte) this.absoluteX; // 取低8位
            data[5] = (byte) (this.absoluteY >> 8); // 取高8位
            data[6] = (byte) this.absoluteY; // 取低8位
            data[7] = this.contactCount;
            return data;
        }

        public String toString() {
            return "TouchReport: [Flags=" + this.flags + ", ContactIdentifier=" + this.contactIdentifier + ", AbsoluteX=" + this.absoluteX + ", AbsoluteY=" + this.absoluteY + ", ContactCount=" + this.contactCount + "]";
        }
    }

    /**
     * Reads the report ID byte and hands the rest of the buffer to the matching sub-report. Any ID
     * other than 1, 2, 3, 4 or 6 throws IllegalArgumentException. An empty array throws
     * BufferUnderflowException on the first read, and any bytes after the sub-report's payload are
     * left unread.
     */
    public HIDInjectorInputReport(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte id = buffer.get();
        this.reportId = id;
        if (id == 1) {
            this.keyReport = new KeyReport(buffer);
        } else if (id == 2) {
            this.mouseReport = new MouseReport(buffer);
        } else if (id == 3) {
            this.penReport = new PenReport(buffer);
        } else if (id == 4) {
            this.touchReport = new TouchReport(buffer);
        } else if (id == 6) {
            this.touchPadReport = new TouchPadReport(buffer);
        } else {
            throw new IllegalArgumentException("Unsupported ReportId: " + this.reportId);
        }
    }

    /**
     * Each typed getter checks the stored ID, so asking for the wrong kind gives null rather than
     * another kind's report. Callers can branch on getReportId first.
     */
    public KeyReport getKeyReport() {
        if (this.reportId == 1) {
            return this.keyReport;
        }
        return null;
    }

    public MouseReport getMouseReport() {
        if (this.reportId == 2) {
            return this.mouseReport;
        }
        return null;
    }

    public PenReport getPenReport() {
        if (this.reportId == 3) {
            return this.penReport;
        }
        return null;
    }

    public byte getReportId() {
        return this.reportId;
    }

    public TouchPadReport getTouchPadReport() {
        if (this.reportId == 6) {
            return this.touchPadReport;
        }
        return null;
    }

    public TouchReport getTouchReport() {
        if (this.reportId == 4) {
            return this.touchReport;
        }
        return null;
    }

    /**
     * Picks the serializer by reportId. Each serializer writes the ID itself, giving 9 bytes for
     * keyboard and 8 bytes for mouse or touch.
     */
    public byte[] toByteArray() {
        switch (reportId) {
            case KEYBOARD_REPORT_ID:
                if (keyReport == null) {
                    throw new IllegalStateException("Keyboard report is null");
                }
                return keyReport.toByteArray(reportId);
            case MOUSE_REPORT_ID:
                if (mouseReport == null) {
                    throw new IllegalStateException("Mouse report is null");
                }
                return mouseReport.toByteArray(reportId);
            case TOUCH_REPORT_ID:
                if (touchReport == null) {
                    throw new IllegalStateException("Touch report is null");
                }
                return touchReport.toByteArray(reportId);
            case PEN_REPORT_ID:
                if (penReport == null) {
                    throw new IllegalStateException("Pen report is null");
                }
                return new byte[6];
            case TOUCHPAD_REPORT_ID:
                if (touchPadReport == null) {
                    throw new IllegalStateException("TouchPad report is null");
                }
                return new byte[27];
            default:
                throw new IllegalStateException("Unsupported report type: " + reportId);
        }
    }

    /**
     * Appends every non-null sub-report after the ID. The constructor sets only one, so a parsed
     * instance prints exactly one.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HIDInjectorInputReport: [ReportId=");
        sb.append(this.reportId);
        if (this.mouseReport != null) {
            sb.append(", ");
            sb.append(this.mouseReport.toString());
        }
        if (this.keyReport != null) {
            sb.append(", ");
            sb.append(this.keyReport.toString());
        }
        if (this.touchReport != null) {
            sb.append(", ");
            sb.append(this.touchReport.toString());
        }
        if (this.penReport != null) {
            sb.append(", ");
            sb.append(this.penReport.toString());
        }
        if (this.touchPadReport != null) {
            sb.append(", ");
            sb.append(this.touchPadReport.toString());
        }
        sb.append("]");
        return sb.toString();
    }
}
