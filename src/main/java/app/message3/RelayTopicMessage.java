/*
 * Holds one relay notification and converts it between a fixed 10-byte wire form and the
 * RelayAppMessage handed to the relay helper. parse reads the bytes and toBytes writes them.
 * create builds an outgoing message for a device id. The version decides whether the unregister
 * flag is read and whether pin support is switched on.
 */
package app.message3;

import appinfo.AppCatalogEntry;

import app.support.AppSupportUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.relay.BooleanFlagStore;

import java.util.Arrays;

import app.mirror.util.MiscUtils;
import app.mirror.util.DragDropUtils;

public class RelayTopicMessage {
    /**
     * Computed once when the class loads: 3 when screen mirroring is enabled, else 2. New messages
     * carry it unless parse overwrites it.
     */
    public static final int defaultVersion = DragDropUtils.isScreenMirrorEnabled() ? 3 : 2;
    public int version;
    public boolean relay;
    /**
     * Three-bit value from 0 to 7, packed into the low bits of byte 0.
     */
    public int relayType;
    /**
     * Travels as four bytes through LyraUtils.intToBytes and LyraUtils.bytesToInt, as does
     * processId.
     */
    public int appId;
    public int processId;
    public boolean supportSubScreen;
    public boolean supportHandoff;
    public boolean isRelayValidForPc;
    public boolean unregisterRelay;

    public RelayTopicMessage() {
        this.version = defaultVersion;
        this.relayType = 0;
        this.processId = 0;
        this.supportSubScreen = false;
        this.supportHandoff = false;
        this.isRelayValidForPc = false;
        this.unregisterRelay = false;
    }

    // byte 0: version (high nibble), relay flag (bit 3), relay type (bits 0-2);
    // bytes 1-4: app id; bytes 5-8: process id; byte 9: feature flags
    public static RelayTopicMessage parse(byte[] data) {
        // Returns null for null or empty input, for version 0 and for fewer than 10 bytes; bytes
        // past the tenth are ignored.
        if (data == null || data.length == 0) {
            return null;
        } else {
            // The masks keep the byte's sign from leaking in. A byte 0 of 58 gives version (58 &
            // 240) >>> 4 = 3, relay (58 & 8) >>> 3 = 1 and type 58 & 7 = 2.
            int version = (data[0] & 240) >>> 4;
            if (version == 0) {
                return null;
            } else {
                if (data.length < 10) {
                    return null;
                } else {
                    RelayTopicMessage msg = new RelayTopicMessage();
                    msg.version = version;
                    msg.relayType = data[0] & 7;
                    msg.relay = 1 == (data[0] & 8) >>> 3;
                    msg.appId = LyraUtils.bytesToInt(Arrays.copyOfRange(data, 1, 5));
                    msg.processId = LyraUtils.bytesToInt(Arrays.copyOfRange(data, 5, 9));
                    // data[9] is sign-extended to an int, but each mask picks a single bit. So
                    // 192, stored as byte -64, still reads sub screen 1 and handoff 1.
                    msg.supportSubScreen = 1 == (data[9] & 128) >>> 7;
                    msg.supportHandoff = 1 == (data[9] & 64) >>> 6;
                    msg.isRelayValidForPc = 1 == (data[9] & 32) >>> 5;
                    // Version 1 messages never carry the unregister bit, so it is forced to false.
                    if (version >= 2) {
                        msg.unregisterRelay = 1 == (data[9] & 16) >>> 4;
                    } else {
                        msg.unregisterRelay = false;
                    }

                    return msg;
                }
            }
        }
    }

    /**
     * Returns null for a null id or when getDeviceCode yields -1. Otherwise the message keeps the
     * constructor defaults apart from appId, relay and sub screen support.
     */
    public static RelayTopicMessage create(String deviceId, boolean relay) {
        if (deviceId == null) {
            return null;
        } else {
            int appId = LyraUtils.getDeviceCode(deviceId);
            if (-1 == appId) {
                return null;
            } else {
                RelayTopicMessage msg = new RelayTopicMessage();
                msg.appId = appId;
                msg.relay = relay;
                // A relay message always claims sub screen support; otherwise the device's own
                // support decides.
                if (relay) {
                    msg.supportSubScreen = true;
                } else {
                    msg.supportSubScreen = AppSupportUtils.isSupportSubScreen(deviceId);
                }

                return msg;
            }
        }
    }

    /**
     * Inverse of parse. Only the low four bits of version survive, so parse accepts the bytes
     * again only for versions 1 to 15, and the low four bits of byte 9 stay zero. Example: version
     * 3, relay on and type 2 give byte 0 = 48 | 8 | 2 = 58.
     */
    public byte[] toBytes() {
        byte[] data = new byte[10];
        Arrays.fill(data, (byte) 0);
        data[0] = (byte) ((this.version & 15) << 4 | (this.relay ? 1 : 0) << 3 | this.relayType & 7);
        System.arraycopy(LyraUtils.intToBytes(this.appId), 0, data, 1, 4);
        System.arraycopy(LyraUtils.intToBytes(this.processId), 0, data, 5, 4);
        data[9] = (byte) ((this.supportSubScreen ? 1 : 0) << 7 | (this.supportHandoff ? 1 : 0) << 6 | (this.isRelayValidForPc ? 1 : 0) << 5 | (this.unregisterRelay ? 1 : 0) << 4);
        return data;
    }

    /**
     * Without an icon path or a loadable bitmap, the message is non-relay with the icon hidden and
     * no app details. Otherwise it carries the label, bitmap, type and a process name joined from
     * the package name and process id.
     */
    public RelayAppMessage toRelayAppMessage(String deviceId) {
        AppCatalogEntry appInfo = LyraUtils.getAppInfo(this.appId);
        RelayAppMessage msg = new RelayAppMessage();
        boolean relayEnabled = false;
        if (appInfo != null && !TextUtils.isEmpty(appInfo.getIconPath())) {
            Bitmap bitmap = LyraUtils.loadBitmap(appInfo.getIconPath());
            if (bitmap == null) {
                msg.isRelay = false;
                msg.isHideIcon = true;
            } else {
                relayEnabled = this.relay;
                msg.isRelay = relayEnabled;
                // The icon is hidden only when the message is neither relay nor sub screen
                // capable; relay false with sub screen true keeps it visible.
                msg.isHideIcon = !relayEnabled && !this.supportSubScreen;
                msg.appName = appInfo.getLabel();
                msg.iconBitmap = bitmap;
                msg.type = this.relayType;
                msg.processName = MiscUtils.joinWithTilde(appInfo.getPackageName(), this.processId);
            }
        } else {
            msg.isRelay = false;
            msg.isHideIcon = true;
        }

        // Version 3 or above turns on pin support and records true for this device in
        // BooleanFlagStore. Lower versions record false, so each message overwrites the device's
        // flag.
        if (this.version >= 3) {
            msg.supportPin = true;
            BooleanFlagStore.setFlag(deviceId, true);
        } else {
            msg.supportPin = false;
            BooleanFlagStore.setFlag(deviceId, false);
        }

        // Both flags are copied on every path, even when the icon is missing.
        msg.unregisterRelay = this.unregisterRelay;
        msg.supportHandoff = this.supportHandoff;
        return msg;
    }

    @Override
    public String toString() {
        return "RelayTopicMessage {version=" + this.version + ",isRelay=" + this.relay + ",relayType=" + this.relayType + ",appId=" + this.appId + ",processId=" + this.processId + ",supportSubScreen=" + this.supportSubScreen + ",supportHandoff=" + this.supportHandoff + ",isRelayValidForPc=" + this.isRelayValidForPc + ", unregisterRelay=" + this.unregisterRelay + "}";
    }
}
