/*
 * Holds device state and capability flags and converts them to and from a compact byte array. Byte
 * 0 holds the format version, byte 1 the state bits, and bytes 2 and 3 the capability bits. Each
 * byte goes through BitSet, so index 7 is the byte's highest bit. fromBytes reads only the flags
 * that its version and length allow and fills the rest with defaults, while toBytes writes four
 * bytes with several capability bits fixed to true.
 */
package app.message3;

import java.util.BitSet;

import miuix.os.Build;

/**
 * 设备状态相关
 */
public class DeviceStatus2 {
    public boolean handOffStatus;
    public boolean desktopStatus;
    public boolean carConnected;
    public boolean keyguardOpenStatus;

    public boolean connectivityService;
    public boolean multiUserStatus;
    public boolean screenFoldStatus;

    public boolean supportWlanChannel;
    public boolean supportMacSidecar;
    public boolean supportNewIOSHomePage;
    public boolean supportCommonPC;
    public boolean supportMacSubScreenCreateReason;
    public boolean supportIPhoneMirror;
    public boolean skuOpen;
    public boolean supportSameDeviceConnect;
    public boolean supportScreenPermissionPrompt;
    public boolean supportTextPaste;
    public boolean supportExtra;

    /**
     * Format version; the constructor sets 12, and fromBytes takes the low four bits of byte 0, so
     * it reads values 0 to 15.
     */
    public int statusVersion;

    /**
     * Fixed once when the class loads; isPhoneDevice reads the same build flag on each call.
     */
    public static final boolean isPhone = !Build.IS_TABLET;

    public boolean isVersion10OrLater() {
        return statusVersion >= 10;
    }


    public boolean isVersion8OrLater() { return statusVersion >= 8; }

    public final boolean isPhoneDevice() {
        return !Build.IS_TABLET;
    }

    public DeviceStatus2() {
        // 当前版本最大checkbit
        statusVersion = 12;
    }

    public static DeviceStatus2 fromBytes(byte[] statusBytes) {
        // Fewer than two bytes cannot hold the state bits, so null is returned.
        if (statusBytes == null || statusBytes.length < 2) {
            return null;
        }
        DeviceStatus2 deviceStatus = new DeviceStatus2();
        // Example: a first byte of 0x1B gives version 11, so carConnected is read; the high nibble
        // is ignored.
        deviceStatus.statusVersion = statusBytes[0] & 0x0F;

        // BitSet.valueOf puts the byte's lowest bit at index 0; for 0x90 indices 7 and 4 are set,
        // so handOffStatus and keyguardOpenStatus become true.
        BitSet set = BitSet.valueOf(new byte[]{statusBytes[1]});
        deviceStatus.handOffStatus = set.get(7);
        deviceStatus.desktopStatus = set.get(6);
        if (deviceStatus.statusVersion >= 11) {
            deviceStatus.carConnected = set.get(5);
        } else {
            deviceStatus.carConnected = false;
        }
        deviceStatus.keyguardOpenStatus = set.get(4);

        // Flags newer than the sender's version keep these defaults; e.g. version 5 reads bit 3
        // but keeps multiUserStatus true and screenFoldStatus false.
        deviceStatus.connectivityService = true;
        deviceStatus.multiUserStatus = true;
        deviceStatus.screenFoldStatus = false;
        if (deviceStatus.statusVersion >= 5) {
            deviceStatus.connectivityService = set.get(3);
        }
        if (deviceStatus.statusVersion >= 6) {
            deviceStatus.multiUserStatus = set.get(2);
        }
        if (deviceStatus.statusVersion >= 9) {
            deviceStatus.screenFoldStatus = set.get(1);
        }

        deviceStatus.skuOpen = set.get(0);

        // Only bits 6, 5 and 0 of byte 2 are read; without that byte the related capability fields
        // stay false.
        if (statusBytes.length >= 3) {
            BitSet globalSet = BitSet.valueOf(new byte[]{statusBytes[2]});
            deviceStatus.supportWlanChannel = globalSet.get(6);
            deviceStatus.supportMacSidecar = globalSet.get(5);
            deviceStatus.supportNewIOSHomePage = globalSet.get(0);
        } else {
            deviceStatus.supportWlanChannel = false;
            deviceStatus.supportCommonPC = false;
        }

        // A fourth byte supplies six more capability flags; without it they are all false.
        if (statusBytes.length >= 4) {
            BitSet otherSet = BitSet.valueOf(new byte[]{statusBytes[3]});
            deviceStatus.supportCommonPC = otherSet.get(7);
            deviceStatus.supportMacSubScreenCreateReason = otherSet.get(6);
            deviceStatus.supportSameDeviceConnect = otherSet.get(5);
            deviceStatus.supportScreenPermissionPrompt = otherSet.get(4);
            deviceStatus.supportTextPaste = otherSet.get(3);
            deviceStatus.supportIPhoneMirror = otherSet.get(2);
        } else {
            deviceStatus.supportCommonPC = false;
            deviceStatus.supportMacSubScreenCreateReason = false;
            deviceStatus.supportSameDeviceConnect = false;
            deviceStatus.supportScreenPermissionPrompt = false;
            deviceStatus.supportTextPaste = false;
            deviceStatus.supportIPhoneMirror = false;
        }
        return deviceStatus;
    }

    /**
     * bytes[0] holds statusVersion directly, and fromBytes reads back only its low four bits.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) statusVersion;

        BitSet set = new BitSet(8);
        set.set(7, handOffStatus);
        set.set(6, desktopStatus);
        set.set(5, carConnected);
        set.set(4, keyguardOpenStatus);

        set.set(3, connectivityService);
        set.set(2, multiUserStatus);
        set.set(1, screenFoldStatus);
        set.set(0, skuOpen);
        // toByteArray returns an empty array when no bit is set, so the check leaves bytes[1] at 0
        // in that case.
        byte[] arrays = set.toByteArray();
        if (arrays != null && arrays.length >= 1) {
            bytes[1] = set.toByteArray()[0];
        }

        // Bit 7 is always set, so toByteArray is never empty here; bit 2 marks a non-tablet and
        // bit 1 carries supportExtra.
        BitSet globalSet = new BitSet(8);
        globalSet.set(7, true);
        globalSet.set(6, true);
        globalSet.set(5, true);
        globalSet.set(4, true);
        globalSet.set(3, true);
        globalSet.set(2, isPhoneDevice());
        globalSet.set(1, supportExtra);
        globalSet.set(0, true);
        bytes[2] = globalSet.toByteArray()[0];

        // Bit 7 is set here too; only supportSameDeviceConnect and the phone flag vary, and bits 1
        // and 0 stay clear.
        BitSet otherSet = new BitSet(8);
        otherSet.set(7, true);
        otherSet.set(6, true);
        otherSet.set(5, supportSameDeviceConnect);
        otherSet.set(4, true);
        otherSet.set(3, true);
        otherSet.set(2, isPhone);
        bytes[3] = otherSet.toByteArray()[0];
        return bytes;
    }

    @Override
    public String toString() {
        String retVal = "DeviceStatus{"
                + "statusVersion=" + statusVersion
                + ", handOffStatus=" + handOffStatus
                + ", desktopStatus=" + desktopStatus
                + ", carConnected=" + carConnected
                + ", keyguardOpenStatus=" + keyguardOpenStatus
                + ", connectivityService=" + connectivityService
                + ", multiUserStatus=" + multiUserStatus
                + ", screenFoldStatus=" + screenFoldStatus
                + ", supportWlanChannel=" + supportWlanChannel
                + ", supportMacSidecar=" + supportMacSidecar
                + ", supportNewIOSHomePage=" + supportNewIOSHomePage
                + ", supportCommonPC=" + supportCommonPC
                + ", supportMacSubScreenCreateReason=" + supportMacSubScreenCreateReason
                + ", skuOpen=" + skuOpen
                + ", supportSameDeviceConnect=" + supportSameDeviceConnect
                + ", supportScreenPermissionPrompt=" + supportScreenPermissionPrompt
                + ", supportTextPaste=" + supportTextPaste
                + ", supportIPhoneMirror=" + supportIPhoneMirror
                + "}";
        return retVal;
    }
}
