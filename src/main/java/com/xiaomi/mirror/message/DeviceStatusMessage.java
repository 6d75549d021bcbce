/*
 * Carries one device status change per message, such as battery, storage, screen or keyguard lock,
 * security window, lock and wake requests, p2p status, temperature or camera use, as a
 * ProtoValueChanged. The int type selects which of the many value fields matter: parse sets type
 * plus only that type's fields, fill writes only those fields and the matching proto value type,
 * and toString prints them. Local type numbers and proto ValueType names are matched by hand in
 * both directions, and getClassType derives a per-type class number from type.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.DeviceStatus;

import java.nio.ByteBuffer;

public class DeviceStatusMessage implements Message {
    public static final int MSG_CAMERA_MAIN_SCREEN_ID = -1;
    /**
     * Distinct bits, so several can be combined in one int; for example SUPPORT_AUTH |
     * SUPPORT_RELAY gives 5.
     */
    public static final int SUPPORT_AUTH = 1;
    public static final int SUPPORT_PASSWORD_2 = 2;
    public static final int SUPPORT_RELAY = 4;
    /**
     * Levels rise from 1 (cool) to 4 (super high); temperatureLevel passes through parse and fill
     * as a raw int with no range check.
     */
    public static final int TEMPERATURE_LEVEL_COOL = 1;
    public static final int TEMPERATURE_LEVEL_HIGH = 3;
    public static final int TEMPERATURE_LEVEL_MIDDLE = 2;
    public static final int TEMPERATURE_LEVEL_SUPER_HIGH = 4;
    public static final int TYPE_ACCOUNT_IDHASH = 14;
    /**
     * The type numbers run from 0 to 20 without gaps and serve as the switch keys in fill and
     * toString and as the offset in getClassType, so renumbering one changes its class type as
     * well.
     */
    public static final int TYPE_BATTERY = 0;
    public static final int TYPE_DEVICE_P2P_STATUS = 12;
    public static final int TYPE_HAS_INPUT_DEVICE = 17;
    public static final int TYPE_INPUT_HIDE = 20;
    public static final int TYPE_INVISIBLE_MODE_STATE = 13;
    public static final int TYPE_KEYGUARD_LOCK = 6;
    public static final int TYPE_MSG_ALERT = 3;
    /**
     * Although deprecated, this type is still parsed and filled.
     */
    @Deprecated
    public static final int TYPE_PAD_HANDOFF_ENABLED = 8;
    public static final int TYPE_PAD_LOCK = 11;
    public static final int TYPE_PC_LOCK = 10;
    public static final int TYPE_PHONE_DISCONNECT = 5;
    public static final int TYPE_PHONE_NET_STATE = 7;
    public static final int TYPE_REQUEST_LOCK = 15;
    public static final int TYPE_REQUEST_WAKE_UP = 9;
    public static final int TYPE_SCREEN_OFF = 2;
    public static final int TYPE_SCREEN_RECORD = 16;
    public static final int TYPE_SECURITY_WINDOWS = 4;
    public static final int TYPE_SIZE_USED = 1;
    public static final int TYPE_TEMPERATURE = 18;
    public static final int TYPE_USING_CAMERA = 19;
    /**
     * Each value field is meaningful only for the type that sets it; the others stay at their
     * defaults.
     */
    public boolean callStateEnter;
    public String accountIdHash;
    public int batteryPercent;
    /**
     * Shared by TYPE_PC_LOCK and TYPE_PAD_LOCK; type tells which device the lock refers to.
     */
    public boolean deviceLock;
    public int deviceP2pStatus;
    /**
     * Read and written for every type, unlike the value fields below.
     */
    public long extra;
    public boolean hasInputDevice;
    public boolean hideSoftInput;
    public boolean isInvisibleMode;
    public boolean keyguardLock;
    public boolean msgAlert;
    public boolean padHandOffEnabled;
    public int phoneNetState;
    public boolean requestLock;
    public boolean requestWakeUp;
    /**
     * Used by the security window, camera and input hide types, yet toString always prints it.
     */
    public int screenId;
    public boolean screenOff;
    public boolean screenRecord;
    public boolean securityEnter;
    public int temperature;
    public int temperatureLevel;
    public int type;
    public boolean usingCamera;
    public long usedSize;

    public DeviceStatusMessage() {
    }

    /**
     * Returns null for any proto type without a case here, including ELECTRIC_QUANTITY,
     * STORAGE_CAPACITY and PHONE_NET_STATE, which fill can still send, so callers must check for
     * null. Malformed bytes throw InvalidProtocolBufferException instead.
     */
    public static DeviceStatusMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        DeviceStatus.ProtoValueChanged changed = DeviceStatus.ProtoValueChanged.parseFrom(byteBuffer);
        DeviceStatusMessage deviceStatusMessage = new DeviceStatusMessage();
        // Read before the switch so every returned message has extra, whatever its type.
        deviceStatusMessage.extra = changed.getExtra();
        switch (changed.getType()) {
            case PHONE_DISCONNECT:
                deviceStatusMessage.type = TYPE_PHONE_DISCONNECT;
                break;
            case PAD_HANDOFF_ENABLED:
                deviceStatusMessage.type = TYPE_PAD_HANDOFF_ENABLED;
                deviceStatusMessage.padHandOffEnabled = changed.getVBool();
                break;
            // The wire name SCREEN_LOCK maps to the local TYPE_SCREEN_OFF, whose boolean lands in
            // screenOff.
            case SCREEN_LOCK:
                deviceStatusMessage.type = TYPE_SCREEN_OFF;
                deviceStatusMessage.screenOff = changed.getVBool();
                break;
            case KEYGUARD_LOCK:
                deviceStatusMessage.type = TYPE_KEYGUARD_LOCK;
                deviceStatusMessage.keyguardLock = changed.getVBool();
                break;
            case REQUEST_WAKE_UP:
                deviceStatusMessage.type = TYPE_REQUEST_WAKE_UP;
                deviceStatusMessage.requestWakeUp = changed.getVBool();
                break;
            case SECURITY_WINDOWS:
                // This type carries three values: the screen id, the boolean in securityEnter and
                // the call flag in callStateEnter.
                deviceStatusMessage.type = TYPE_SECURITY_WINDOWS;
                deviceStatusMessage.screenId = changed.getScreenId();
                deviceStatusMessage.securityEnter = changed.getVBool();
                deviceStatusMessage.callStateEnter = changed.getIsCall();
                break;
            case PC_LOCK:
                deviceStatusMessage.type = TYPE_PC_LOCK;
                deviceStatusMessage.deviceLock = changed.getVBool();
                break;
            // PC_LOCK and PAD_LOCK write the same deviceLock field and differ only in type.
            case PAD_LOCK:
                deviceStatusMessage.type = TYPE_PAD_LOCK;
                deviceStatusMessage.deviceLock = changed.getVBool();
                break;
            case DEVICE_P2P_STATUS:
                deviceStatusMessage.type = TYPE_DEVICE_P2P_STATUS;
                // Java protobuf returns uint32 as int, so a wire value above Integer.MAX_VALUE
                // reads as negative.
                deviceStatusMessage.deviceP2pStatus = changed.getVUint32();
                break;
            case INVISIBLE_MODE_STATE:
                deviceStatusMessage.type = TYPE_INVISIBLE_MODE_STATE;
                deviceStatusMessage.isInvisibleMode = changed.getVBool();
                break;
            case ACCOUNT_IDHASH:
                deviceStatusMessage.type = TYPE_ACCOUNT_IDHASH;
                deviceStatusMessage.accountIdHash = changed.getVStr();
                break;
            case REQUEST_LOCK:
                deviceStatusMessage.type = TYPE_REQUEST_LOCK;
                deviceStatusMessage.requestLock = changed.getVBool();
                break;
            case SCREEN_RECORD:
                deviceStatusMessage.type = TYPE_SCREEN_RECORD;
                deviceStatusMessage.screenRecord = changed.getVBool();
                break;
            case HAS_INPUT_DEVICE:
                deviceStatusMessage.type = TYPE_HAS_INPUT_DEVICE;
                deviceStatusMessage.hasInputDevice = changed.getVBool();
                break;
            // Temperature uses the shared uint32 slot, while the level has its own proto field.
            case TEMPERATURE:
                deviceStatusMessage.type = TYPE_TEMPERATURE;
                deviceStatusMessage.temperature = changed.getVUint32();
                deviceStatusMessage.temperatureLevel = changed.getTemperatureLevel();
                break;
            case USING_CAMERA:
                deviceStatusMessage.type = TYPE_USING_CAMERA;
                deviceStatusMessage.usingCamera = changed.getVBool();
                deviceStatusMessage.screenId = changed.getScreenId();
                break;
            // Only the screen id travels with this type; there is no boolean value.
            case INPUT_HIDE:
                deviceStatusMessage.type = TYPE_INPUT_HIDE;
                deviceStatusMessage.screenId = changed.getScreenId();
                break;
            // Unlisted types, including unrecognized wire numbers, produce no message at all.
            default:
                return null;
        }
        return deviceStatusMessage;
    }

    /**
     * extra is written first for every type, then the value fields for this type and finally the
     * matching proto type. TYPE_MSG_ALERT (3) has no case, so the builder ends up with extra set
     * but no type.
     */
    public void fill(DeviceStatus.ProtoValueChanged.Builder builder) {
        DeviceStatus.ProtoValueChanged.ValueType valueType;
        builder.setExtra(this.extra);
        switch (this.type) {
            // Battery, storage and network state are written here even though parse in this class
            // returns null for them.
            case 0:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.ELECTRIC_QUANTITY;
                builder.setVUint32(this.batteryPercent);
                break;
            case 1:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.STORAGE_CAPACITY;
                // usedSize is a long, so it uses the 64-bit slot rather than the 32-bit one used
                // for battery.
                builder.setVUint64(this.usedSize);
                break;
            case 2:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.SCREEN_LOCK;
                builder.setVBool(this.screenOff);
                break;
            // Writes the same three values that parse reads for this type.
            case 4:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.SECURITY_WINDOWS;
                builder.setScreenId(this.screenId);
                builder.setVBool(this.securityEnter);
                builder.setIsCall(this.callStateEnter);
                break;
            // Disconnect has no value; the type alone carries the event.
            case 5:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.PHONE_DISCONNECT;
                break;
            case 6:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.KEYGUARD_LOCK;
                builder.setVBool(this.keyguardLock);
                break;
            case 7:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.PHONE_NET_STATE;
                builder.setVUint32(this.phoneNetState);
                break;
            case 8:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.PAD_HANDOFF_ENABLED;
                builder.setVBool(this.padHandOffEnabled);
                break;
            case 9:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.REQUEST_WAKE_UP;
                builder.setVBool(this.requestWakeUp);
                break;
            case 10:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.PC_LOCK;
                // PC and pad lock send the same deviceLock field and are told apart only by type.
                builder.setVBool(this.deviceLock);
                break;
            case 11:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.PAD_LOCK;
                builder.setVBool(this.deviceLock);
                break;
            case 12:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.DEVICE_P2P_STATUS;
                builder.setVUint32(this.deviceP2pStatus);
                break;
            case 13:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.INVISIBLE_MODE_STATE;
                builder.setVBool(this.isInvisibleMode);
                break;
            case 14:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.ACCOUNT_IDHASH;
                // The generated setter throws NullPointerException on null, so accountIdHash must
                // be set before filling this type.
                builder.setVStr(this.accountIdHash);
                break;
            case 15:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.REQUEST_LOCK;
                builder.setVBool(this.requestLock);
                break;
            case 16:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.SCREEN_RECORD;
                builder.setVBool(this.screenRecord);
                break;
            case 17:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.HAS_INPUT_DEVICE;
                builder.setVBool(this.hasInputDevice);
                break;
            case 18:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.TEMPERATURE;
                // Sends the same pair parse reads: the temperature in the uint32 slot and the
                // level in its own field.
                builder.setVUint32(this.temperature);
                builder.setTemperatureLevel(this.temperatureLevel);
                break;
            case 19:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.USING_CAMERA;
                builder.setVBool(this.usingCamera);
                builder.setScreenId(this.screenId);
                break;
            case 20:
                valueType = DeviceStatus.ProtoValueChanged.ValueType.INPUT_HIDE;
                builder.setScreenId(this.screenId);
                break;
            default:
                // Types without a proto value type are not sent.
                return;
        }
        // Reached only when a case matched, so the proto type always agrees with the value fields
        // written above.
        builder.setType(valueType);
    }

    /**
     * Gives each type its own class number; for example TYPE_TEMPERATURE (18) becomes 3118, and
     * the defined types span 3100 to 3120.
     */
    public int getClassType() {
        return this.type + 3100;
    }

    /**
     * Always prints screenId, prints extra only when it is nonzero, then prints the fields
     * belonging to type.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceStatusMessage{screenId=");
        sb.append(this.screenId);
        if (this.extra != 0) {
            sb.append(", extra=");
            sb.append(this.extra);
        }
        // A type outside 0 to 20 adds nothing here, leaving just screenId and extra.
        switch (this.type) {
            case 0:
                sb.append(", batteryPercent=");
                sb.append(this.batteryPercent);
                break;
            case 1:
                sb.append(", usedSize=");
                sb.append(this.usedSize);
                break;
            case 2:
                sb.append(", screenOff=");
                sb.append(this.screenOff);
                break;
            // msgAlert is printed for type 3, although neither parse nor fill sets or sends it.
            case 3:
                sb.append(", msgAlert=");
                sb.append(this.msgAlert);
                break;
            case 4:
                sb.append(", securityEnter=");
                sb.append(this.securityEnter);
                sb.append(", callStateEnter=");
                sb.append(this.callStateEnter);
                break;
            case 5:
                sb.append(", phoneDisconnect");
                break;
            case 6:
                sb.append(", keyguardLock=");
                sb.append(this.keyguardLock);
                break;
            case 7:
                sb.append(", phoneNetState=");
                sb.append(this.phoneNetState);
                break;
            case 8:
                sb.append(", padHandOffEnabled=");
                sb.append(this.padHandOffEnabled);
                break;
            case 9:
                sb.append(", requestWakeUp=");
                sb.append(this.requestWakeUp);
                break;
            case 10:
                sb.append(", pcLock=");
                sb.append(this.deviceLock);
                break;
            case 11:
                sb.append(", padLock=");
                sb.append(this.deviceLock);
                break;
            case 12:
                sb.append(", p2p=");
                sb.append(this.deviceP2pStatus);
                break;
            case 13:
                sb.append(", isInvisibleMode=");
                sb.append(this.isInvisibleMode);
                break;
            case TYPE_ACCOUNT_IDHASH /* 14 */:
                sb.append(", accountIdHash=");
                sb.append(this.accountIdHash);
                break;
            case TYPE_REQUEST_LOCK /* 15 */:
                sb.append(", requestLock=");
                sb.append(this.requestLock);
                break;
            case TYPE_SCREEN_RECORD /* 16 */:
                sb.append(", screenRecord=");
                sb.append(this.screenRecord);
                break;
            case TYPE_HAS_INPUT_DEVICE /* 17 */:
                sb.append(", hasInputDevice=");
                sb.append(this.hasInputDevice);
                break;
            case TYPE_TEMPERATURE /* 18 */:
                sb.append(", temperature=");
                sb.append(this.temperature);
                sb.append(", temperatureLevel=");
                sb.append(this.temperatureLevel);
                break;
            case TYPE_USING_CAMERA /* 19 */:
                sb.append(", usingCamera=");
                sb.append(this.usingCamera);
                break;
            // Prints fixed text without reading any field; the screen id was already printed
            // above.
            case TYPE_INPUT_HIDE /* 20 */:
                sb.append(", inputHide=true");
                break;
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Copies field by field, sharing the accountIdHash string; hideSoftInput is not copied and
     * stays false in the new instance.
     */
    public DeviceStatusMessage(DeviceStatusMessage deviceStatusMessage) {
        this.type = deviceStatusMessage.type;
        this.screenId = deviceStatusMessage.screenId;
        this.batteryPercent = deviceStatusMessage.batteryPercent;
        this.usedSize = deviceStatusMessage.usedSize;
        this.screenOff = deviceStatusMessage.screenOff;
        this.keyguardLock = deviceStatusMessage.keyguardLock;
        this.securityEnter = deviceStatusMessage.securityEnter;
        this.callStateEnter = deviceStatusMessage.callStateEnter;
        this.msgAlert = deviceStatusMessage.msgAlert;
        this.phoneNetState = deviceStatusMessage.phoneNetState;
        this.padHandOffEnabled = deviceStatusMessage.padHandOffEnabled;
        this.requestWakeUp = deviceStatusMessage.requestWakeUp;
        this.deviceLock = deviceStatusMessage.deviceLock;
        this.deviceP2pStatus = deviceStatusMessage.deviceP2pStatus;
        this.isInvisibleMode = deviceStatusMessage.isInvisibleMode;
        this.accountIdHash = deviceStatusMessage.accountIdHash;
        this.requestLock = deviceStatusMessage.requestLock;
        this.screenRecord = deviceStatusMessage.screenRecord;
        this.hasInputDevice = deviceStatusMessage.hasInputDevice;
        this.temperature = deviceStatusMessage.temperature;
        this.temperatureLevel = deviceStatusMessage.temperatureLevel;
        this.usingCamera = deviceStatusMessage.usingCamera;
        this.extra = deviceStatusMessage.extra;
    }
}
