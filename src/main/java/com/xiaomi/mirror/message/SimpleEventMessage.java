/*
 * Models one small event exchanged in a session as an event code, a session id and at most one
 * payload slot (string, unsigned int or boolean), and converts it to and from the protobuf
 * ProtoSimpleEvent. Static factories fill the event code and payload for common events; parse
 * reads a protobuf buffer into a new instance; fill writes an instance into a caller-owned
 * protobuf builder. The TYPE_* code in the public event field decides which payload field parse,
 * fill and toString read or write, so the code and its payload must be set together before fill is
 * called. toString produces a log line that hashes or masks some payloads.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.gson.Gson;

import android.os.Build;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.proto.SimpleEvent.ProtoSimpleEvent;
import com.xiaomi.mirror.relay.IpData;

import java.nio.ByteBuffer;

import app.mirror.util.MiscUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEventMessage implements SessionMessage {

    /**
     * JSON keys inside strValue for TYPE_MCC_TIPS messages; toString reads both keys to build its
     * hashed log form, so a payload using other keys logs an empty SSID hash and a frequency of 0.
     */
    public static final String KEY_MCC_TIPS_SSID = "ssid";
    public static final String KEY_MCC_TIPS_FREQUENCY = "freq";

    /**
     * Log tag passed to MirrorLogger when the JSON payload of a run-phone-app event can't be read
     * in parse.
     */
    private static final String TAG = "SimpleEventMessage";

    /**
     * Event codes kept in the event field. parse, fill and toString match on the numeric value,
     * not on declaration order, so 24, 31 and 25 sit out of sequence below and 22, 34 and 37 are
     * not used. Each value is distinct, which keeps getClassType distinct per event.
     */
    public static final int TYPE_SYNC_APP_DATA_FROM_REMOTE = 1;
    public static final int TYPE_RUN_MICLOUD_ON_PC = 2;
    public static final int TYPE_UPDATE_FILE_EXPLORER_TITLE = 3;
    public static final int TYPE_UPDATE_NOTES_TITLE = 4;
    public static final int TYPE_UPDATE_RECENT_FILES = 5;
    public static final int TYPE_EVENT_UPDATE_WALLPAPER = 6;
    public static final int TYPE_RUN_PHONE_APP_FAIL = 7;
    public static final int TYPE_OUTBOUND_LOCKED = 8;
    public static final int TYPE_RUN_PHONE_APP = 9;
    public static final int TYPE_QUERY_SOFTAP_INFO = 10;
    public static final int TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE = 11;
    public static final int TYPE_UPDATE_RELAY_STATE = 12;
    public static final int TYPE_SERVER_ADV_CONN_TYPE_CHANGED = 13;
    public static final int TYPE_MCC_TIPS = 14;
    public static final int TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE = 15;
    public static final int TYPE_PREPARE_ADVANCED_CONNECTION = 16;
    public static final int TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE = 17;
    public static final int TYPE_INVISIBLE_MODE_TIPS = 18;
    public static final int TYPE_IP_DATE = 19;
    public static final int TYPE_RELAY_CALL = 20;
    public static final int TYPE_CALL_KEY = 21;
    public static final int TYPE_MIRROR_CALL_KEY = 23;
    public static final int TYPE_MIRROR_CLOSED = 26;
    public static final int TYPE_PREPARE_RESPONSE_RELAY_APP = 27;
    public static final int TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH = 28;
    public static final int TYPE_MIRROR_SCREEN_RECORD = 29;
    public static final int TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW = 30;
    public static final int TYPE_MIRROR_CALL_START = 24;
    public static final int TYPE_MIRROR_CALL_SINK_START = 31;
    public static final int TYPE_MIRROR_CALL_STOP = 25;
    public static final int TYPE_EVENT_PAD_SOUND_ON = 32;
    public static final int TYPE_CAR_MIRROR_WINDOW_SHOW = 33;
    public static final int TYPE_PULL_UP_PHONE_APP = 35;
    public static final int TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR = 36;

    public static final int TYPE_DEVICE_INFO = 38;

    public static final int TYPE_QUERY_SCREEN_PERMISSION = 39;
    public static final int TYPE_SPEAKER_MODE = 40;
    public static final int TYPE_SPEAKER_HINT = 41;
    public static final int TYPE_REMOTE_NOTIFICATION_RECEIVED = 42;
    public static final int TYPE_UI_INFO_CHANGED = 43;
    public static final int TYPE_REMOTE_FILE_SHARING_READY = 44;
    public static final int TYPE_CROSS_SHARE_PACKAGES_LIST_REQUEST =45;
    public static final int TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED =46;

    /**
     * Result codes a caller places in intValue for the prepare-advanced-connection response.
     */
    public static final int RESULT_PREPARE_ADVANCED_SUCCESS = 1;
    public static final int RESULT_PREPARE_ADVANCED_FAIL = 0;

    /**
     * Result codes a caller places in intValue for sync-app-data responses. The negative values
     * still round-trip: Java protobuf keeps uint32 in an int, so fill writes -1 as the unsigned
     * bit pattern 0xFFFFFFFF and getVUint32 in parse gives -1 back.
     */
    public static final int RESULT_SYNC_APP_DATA_SUCCESS = 1;
    public static final int RESULT_SYNC_APP_DATA_FAIL = 0;
    public static final int RESULT_SYNC_APP_DATA_APP_UNINSTALL = -1;
    public static final int RESULT_SYNC_APP_DATA_FAIL_SWITCH = -2;
    public static final int RESULT_SYNC_WPS_DATA_SUCCESS = 2;

    /**
     * Reason codes passed as the reason argument of prepareAdvancedConnectionMessage and carried
     * in intValue.
     */
    public static final int REASON_PREPARE_ADVANCED_FOR_NONE = 0;
    public static final int REASON_PREPARE_ADVANCED_FOR_SCREEN_SEND_APP = 1;
    public static final int REASON_PREPARE_ADVANCED_FOR_SCREEN_MIRROR = 2;

    /**
     * One of the TYPE_* codes; 0, the value left by the no-argument constructor, matches no case
     * in parse, fill or toString.
     */
    public int event;
    /**
     * Copied onto the wire by fill and read back by parse for every event that has a case in those
     * switches.
     */
    public long sessionId;
    /**
     * String payload; for some events it holds JSON text, as with TYPE_DEVICE_INFO, TYPE_MCC_TIPS
     * and TYPE_IP_DATE, and for TYPE_RUN_PHONE_APP parse stores the package name here.
     */
    public String strValue;
    /**
     * Set only by parse for TYPE_RUN_PHONE_APP, from the "name" key of the JSON payload; fill
     * never writes it.
     */
    public String appLabel;
    /**
     * Set only by parse for TYPE_RUN_PHONE_APP, from "screen_id"; a missing key leaves 0.
     */
    public int screenId;
    /**
     * Unsigned-int payload written with setVUint32 and read with getVUint32, holding the RESULT_*
     * or REASON_* codes for the response and prepare events.
     */
    public int intValue;

    /**
     * Boolean payload used only by TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH and TYPE_EVENT_PAD_SOUND_ON.
     */
    public boolean booleanValue;

    /**
     * Leaves every field at its Java default, so event is 0 and strValue is null until parse or a
     * caller fills them.
     */
    public SimpleEventMessage() {
    }

    /**
     * Sets only the event code; the caller must still set the matching payload, and for
     * string-carrying events strValue must not be null before fill, because generated protobuf
     * setters reject null with a NullPointerException.
     */
    public SimpleEventMessage(int event) {
        this();
        this.event = event;
    }

    /**
     * Every factory here that does not take a session id draws a new one from
     * RandomUtils.nextRandomLong, unlike the factories below that take sessionId as an argument
     * and copy it unchanged.
     */
    public static SimpleEventMessage syncAppDataFromRemote(String processName) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_SYNC_APP_DATA_FROM_REMOTE;
        message.strValue = processName;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    public static SimpleEventMessage generateRunAppFailMessage(String packageName) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_RUN_PHONE_APP_FAIL;
        message.strValue = packageName;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    public static SimpleEventMessage outboundLockedMessage(String packageName) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_OUTBOUND_LOCKED;
        message.strValue = packageName;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    /**
     * The tips string is expected to be JSON with the KEY_MCC_TIPS_SSID and KEY_MCC_TIPS_FREQUENCY
     * keys, since toString parses it in that form.
     */
    public static SimpleEventMessage mccTipsMessage(String tips) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_MCC_TIPS;
        message.strValue = tips;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    /**
     * Uses the caller's session id rather than a new one; result is one of the
     * RESULT_SYNC_APP_DATA_* or RESULT_SYNC_WPS_DATA_SUCCESS values and travels as uint32.
     */
    public static SimpleEventMessage syncAppDataToServerResponseMessage(long sessionId,
        int result) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE;
        message.sessionId = sessionId;
        message.intValue = result;
        return message;
    }

    /**
     * reason is one of the REASON_PREPARE_ADVANCED_* codes, for example
     * REASON_PREPARE_ADVANCED_FOR_SCREEN_MIRROR sends intValue 2 under the caller's session id.
     */
    public static SimpleEventMessage prepareAdvancedConnectionMessage(long sessionId, int reason) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_PREPARE_ADVANCED_CONNECTION;
        message.sessionId = sessionId;
        message.intValue = reason;
        return message;
    }

    /**
     * result is RESULT_PREPARE_ADVANCED_SUCCESS (1) or RESULT_PREPARE_ADVANCED_FAIL (0), sent
     * under the caller's session id.
     */
    public static SimpleEventMessage prepareAdvancedConnectionResponseMessage(long sessionId,
        int result) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE;
        message.sessionId = sessionId;
        message.intValue = result;
        return message;
    }

    /**
     * Carries reason in intValue under the caller's session id, the same layout as the
     * prepare-advanced-connection request.
     */
    public static SimpleEventMessage prepareResponseRelayAppMessage(long sessionId, int reason) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_PREPARE_RESPONSE_RELAY_APP;
        message.sessionId = sessionId;
        message.intValue = reason;
        return message;
    }

    public static SimpleEventMessage generateWindowControlBtnShowMirrorMessage(String packageName) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR;
        message.strValue = packageName;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    public static SimpleEventMessage generatePullUpPhoneAppMessage(String packageName) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_PULL_UP_PHONE_APP;
        message.strValue = packageName;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    /**
     * Builds strValue as JSON text with the keys os, android_version and mirror_version, for
     * example {"os":…,"android_version":34,"mirror_version":…} on a device at SDK 34. Callers must
     * check for null, since a JSONException returns null instead of a message.
     */
    public static SimpleEventMessage generateDeviceInfoMessage(){
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = TYPE_DEVICE_INFO;
        JSONObject json = new JSONObject();
        try {
            json.put("os",SystemUtils.getOsVersionCode());
            json.put("android_version", Build.VERSION.SDK_INT);
            // Reads the version code of this app's own package through the application object from
            // Mirror.getApp().
            json.put("mirror_version", DeviceUtils2.getVersionCode(Mirror.getApp(), Mirror.getApp().getPackageName()));
        } catch (JSONException e) {
            return null;
        }
        // The session id is drawn only after the JSON built successfully, so the null path touches
        // nothing else.
        message.strValue = json.toString();
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    /**
     * Copies the caller's session id and stores values unchanged as the string payload of
     * TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED.
     */
    public static SimpleEventMessage generateTalviLinPackageListInstalledMessage(String values,long sessionId){
        SimpleEventMessage message = new SimpleEventMessage();
        message.sessionId = sessionId;
        message.event = TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED;
        message.strValue = values;
        return message;
    }


    /**
     * Offsets the event code by 3400, so each TYPE_* value maps to its own class type, for example
     * TYPE_MCC_TIPS (14) gives 3414 and TYPE_DEVICE_INFO (38) gives 3438.
     */
    @Override
    public int getClassType() {
        return event + 3400;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * parse calls this after the switch, so the wire session id replaces the 0 that the
     * no-argument constructor left.
     */
    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Reads one ProtoSimpleEvent from buf and maps its protobuf event enum to the matching TYPE_*
     * code, copying only the payload slot that event uses. Malformed bytes throw
     * InvalidProtocolBufferException from parseFrom; an enum value without a case below returns
     * null, so callers must handle both.
     */
    public static SimpleEventMessage parse(ByteBuffer buf) throws InvalidProtocolBufferException {
        ProtoSimpleEvent protoEvent =
            ProtoSimpleEvent.parseFrom(buf);
        SimpleEventMessage event = new SimpleEventMessage();
        // Each case sets event first and then at most one payload field; fields not copied keep
        // their defaults (null string, 0, false), which is what toString and handlers then see.
        switch (protoEvent.getEvent()) {
            case EVENT_SYNC_APP_DATA_FROM_REMOTE:
                event.event = TYPE_SYNC_APP_DATA_FROM_REMOTE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_RUN_MICLOUD_ON_PC:
                event.event = TYPE_RUN_MICLOUD_ON_PC;
                break;
            case EVENT_UPDATE_FILE_EXPLORER_TITLE:
                event.event = TYPE_UPDATE_FILE_EXPLORER_TITLE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_UPDATE_NOTES_TITLE:
                event.event = TYPE_UPDATE_NOTES_TITLE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_IP_DATE:
                event.event = TYPE_IP_DATE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_UPDATE_RECENT_FILES:
                event.event = TYPE_UPDATE_RECENT_FILES;
                break;
            case EVENT_UPDATE_WALLPAPER:
                event.event = TYPE_EVENT_UPDATE_WALLPAPER;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_RUN_PHONE_APP_FAIL:
                event.event = TYPE_RUN_PHONE_APP_FAIL;
                event.strValue = protoEvent.getVStr();
                break;
            // The wire event is the V2 form but the stored code is TYPE_RUN_PHONE_APP, and its
            // string payload is JSON unpacked into three fields.
            case EVENT_RUN_PHONE_APP_V2:
                event.event = TYPE_RUN_PHONE_APP;
                JSONObject jsonObject = null;
                try {
                    // Example: {"package":"com.example.app","screen_id":1,"name":"Example"} gives
                    // strValue "com.example.app", screenId 1 and appLabel "Example".
                    jsonObject = new JSONObject(protoEvent.getVStr());
                } catch (JSONException e) {
                    MirrorLogger.warn(TAG, "EVENT_RUN_PHONE_APP parse error.");
                }
                // On bad JSON only a warning is logged and the message is still returned with
                // event set, strValue and appLabel null and screenId 0, and with the session id
                // copied below.
                if (jsonObject == null) {
                    break;
                }
                // optString and optInt return an empty string or 0 for missing keys instead of
                // throwing, so partial JSON still yields a message.
                event.strValue = jsonObject.optString("package");
                event.screenId = jsonObject.optInt("screen_id");
                event.appLabel = jsonObject.optString("name");
                break;
            case EVENT_QUERY_SOFTAP_INFO:
                event.event = TYPE_QUERY_SOFTAP_INFO;
                break;
            case EVENT_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                event.event = TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_UPDATE_RELAY_STATE:
                event.event = TYPE_UPDATE_RELAY_STATE;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_SERVER_ADV_CONN_TYPE_CHANGED:
                event.event = TYPE_SERVER_ADV_CONN_TYPE_CHANGED;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_MCC_TIPS:
                event.event = TYPE_MCC_TIPS;
                event.strValue = protoEvent.getVStr();
                break;
            // Response and prepare events carry their result or reason in the uint32 slot rather
            // than the string slot.
            case EVENT_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                event.event = TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_PREPARE_ADVANCED_CONNECTION:
                event.event = TYPE_PREPARE_ADVANCED_CONNECTION;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                event.event = TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_INVISIBLE_MODE_TIPS:
                event.event = TYPE_INVISIBLE_MODE_TIPS;
                break;
            case EVENT_RELAY_CALL:
                event.event = TYPE_RELAY_CALL;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_CALL_KEY:
                event.event = TYPE_CALL_KEY;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_MIRROR_CALL_KEY:
                event.event = TYPE_MIRROR_CALL_KEY;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_MIRROR_CLOSED:
                event.event = TYPE_MIRROR_CLOSED;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_PREPARE_RESPONSE_RELAY_APP:
                event.event = TYPE_PREPARE_RESPONSE_RELAY_APP;
                event.intValue = protoEvent.getVUint32();
                break;
            // The wire enum name differs from the stored code name; the flag travels in the
            // boolean slot.
            case EVENT_MI_TRUST_SDK:
                event.event = TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH;
                event.booleanValue = protoEvent.getVBool();
                break;
            case EVENT_MIRROR_SCREEN_RECORD:
                event.event = TYPE_MIRROR_SCREEN_RECORD;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_WAKE_UP_FLOAT_BUBBLE_VIEW:
                event.event = TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW;
                break;
            case EVENT_MIRROR_CALL_START:
                event.event = TYPE_MIRROR_CALL_START;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_MIRROR_CALL_SINK_START:
                event.event = TYPE_MIRROR_CALL_SINK_START;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_MIRROR_CALL_STOP:
                event.event = TYPE_MIRROR_CALL_STOP;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_PAD_SOUND_ON:
                event.event = TYPE_EVENT_PAD_SOUND_ON;
                event.booleanValue = protoEvent.getVBool();
                break;
            case EVENT_PULL_UP_PHONE_APP:
                event.event = TYPE_PULL_UP_PHONE_APP;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                event.event = TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_QUERY_SCREEN_PERMISSION:
                event.event = TYPE_QUERY_SCREEN_PERMISSION;
                break;
            case EVENT_DEVICE_INFO:
                event.event = TYPE_DEVICE_INFO;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_SPEAKER_MODE:
                event.event = TYPE_SPEAKER_MODE;
                event.intValue = protoEvent.getVUint32();
                break;
            case EVENT_SPEAKER_HINT:
                event.event = TYPE_SPEAKER_HINT;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_REMOTE_NOTIFICATION_RECEIVED:
                event.event = TYPE_REMOTE_NOTIFICATION_RECEIVED;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_UI_INFO_CHANGED:
                event.event = TYPE_UI_INFO_CHANGED;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_REMOTE_FILE_SHARING_READY:
                event.event = TYPE_REMOTE_FILE_SHARING_READY;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_CROSS_SHARE_PACKAGES_LIST_REQUEST:
                event.event = TYPE_CROSS_SHARE_PACKAGES_LIST_REQUEST;
                event.strValue = protoEvent.getVStr();
                break;
            case EVENT_CROSS_SHARE_PACKAGES_LIST_INSTALLED:
                event.event = TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED;
                event.strValue = protoEvent.getVStr();
                break;
            // Returning here skips setSessionId, so an unmapped event yields no message at all
            // rather than one with event 0.
            default:
                return null;
        }
        // Runs only for mapped events; every returned message carries the session id from the
        // wire.
        event.setSessionId(protoEvent.getSessionId());
        return event;
    }

    /**
     * Writes this message into a builder the caller owns and later builds; nothing is serialized
     * here. Each case sets the protobuf enum and the one payload slot parse reads back for that
     * event, so fill followed by parse restores event, the payload and sessionId for matched
     * cases.
     */
    public void fill(ProtoSimpleEvent.Builder event) {
        // Any event value without a case below, including 0 from the no-argument constructor,
        // reaches the default and leaves the builder untouched.
        switch (this.event) {
            case TYPE_SYNC_APP_DATA_FROM_REMOTE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SYNC_APP_DATA_FROM_REMOTE);
                // For string cases a null strValue makes this generated protobuf setter throw a
                // NullPointerException, so strValue must be set before fill.
                event.setVStr(this.strValue);
                break;
            case TYPE_RUN_MICLOUD_ON_PC:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_RUN_MICLOUD_ON_PC);
                break;
            case TYPE_UPDATE_FILE_EXPLORER_TITLE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_UPDATE_FILE_EXPLORER_TITLE);
                event.setVStr(this.strValue);
                break;
            case TYPE_UPDATE_NOTES_TITLE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_UPDATE_NOTES_TITLE);
                event.setVStr(this.strValue);
                break;
            case TYPE_EVENT_UPDATE_WALLPAPER:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_UPDATE_WALLPAPER);
                event.setVStr(this.strValue);
                break;
            case TYPE_RUN_PHONE_APP_FAIL:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_RUN_PHONE_APP_FAIL);
                event.setVStr(this.strValue);
                break;
            case TYPE_OUTBOUND_LOCKED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_OUTBOUND_LOCKED);
                event.setVStr(this.strValue);
                break;
            case TYPE_QUERY_SOFTAP_INFO:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_QUERY_SOFTAP_INFO);
                break;
            case TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SYNC_APP_DATA_TO_CLIENT_RESPONSE);
                event.setVStr(this.strValue);
                break;
            case TYPE_UPDATE_RELAY_STATE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_UPDATE_RELAY_STATE);
                event.setVStr(this.strValue);
                break;
            case TYPE_SERVER_ADV_CONN_TYPE_CHANGED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SERVER_ADV_CONN_TYPE_CHANGED);
                event.setVStr(this.strValue);
                break;
            case TYPE_MCC_TIPS:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MCC_TIPS);
                event.setVStr(this.strValue);
                break;
            case TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SYNC_APP_DATA_TO_SERVER_RESPONSE);
                // Negative result codes are written as their unsigned 32-bit pattern and read back
                // as the same negative int by parse.
                event.setVUint32(this.intValue);
                break;
            case TYPE_PREPARE_ADVANCED_CONNECTION:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_PREPARE_ADVANCED_CONNECTION);
                event.setVUint32(this.intValue);
                break;
            case TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_PREPARE_ADVANCED_CONNECTION_RESPONSE);
                event.setVUint32(this.intValue);
                break;
            case TYPE_INVISIBLE_MODE_TIPS:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_INVISIBLE_MODE_TIPS);
                break;
            case TYPE_RELAY_CALL:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_RELAY_CALL);
                event.setVUint32(this.intValue);
                break;
            case TYPE_IP_DATE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_IP_DATE);
                event.setVStr(this.strValue);
                break;
            case TYPE_CALL_KEY:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_CALL_KEY);
                event.setVStr(this.strValue);
                break;
            case TYPE_MIRROR_CALL_KEY:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_CALL_KEY);
                event.setVStr(this.strValue);
                break;
            case TYPE_MIRROR_CLOSED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_CLOSED);
                event.setVStr(this.strValue);
                break;
            case TYPE_PREPARE_RESPONSE_RELAY_APP:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_PREPARE_RESPONSE_RELAY_APP);
                event.setVUint32(this.intValue);
                break;
            case TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MI_TRUST_SDK);
                event.setVBool(this.booleanValue);
                break;
            case TYPE_MIRROR_SCREEN_RECORD:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_SCREEN_RECORD);
                event.setVStr(this.strValue);
                break;
            case TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_WAKE_UP_FLOAT_BUBBLE_VIEW);
                break;
            case TYPE_MIRROR_CALL_START:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_CALL_START);
                event.setVStr(this.strValue);
                break;
            case TYPE_MIRROR_CALL_SINK_START:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_CALL_SINK_START);
                event.setVUint32(this.intValue);
                break;
            case TYPE_MIRROR_CALL_STOP:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_MIRROR_CALL_STOP);
                event.setVStr(this.strValue);
                break;
            case TYPE_EVENT_PAD_SOUND_ON:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_PAD_SOUND_ON);
                event.setVBool(this.booleanValue);
                break;
            case TYPE_CAR_MIRROR_WINDOW_SHOW:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_CAR_MIRROR_WINDOW_SHOW);
                break;
            case TYPE_PULL_UP_PHONE_APP:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_PULL_UP_PHONE_APP);
                event.setVStr(this.strValue);
                break;
            case TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR);
                event.setVStr(this.strValue);
                break;
            case TYPE_QUERY_SCREEN_PERMISSION:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_QUERY_SCREEN_PERMISSION);
                break;
            case TYPE_DEVICE_INFO:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_DEVICE_INFO);
                event.setVStr(this.strValue);
                break;
            case TYPE_SPEAKER_MODE:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SPEAKER_MODE);
                event.setVUint32(this.intValue);
                break;
            case TYPE_SPEAKER_HINT:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_SPEAKER_HINT);
                event.setVStr(this.strValue);
                break;
            case TYPE_REMOTE_NOTIFICATION_RECEIVED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_REMOTE_NOTIFICATION_RECEIVED);
                event.setVStr(this.strValue);
                break;
            case TYPE_UI_INFO_CHANGED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_UI_INFO_CHANGED);
                event.setVStr(this.strValue);
                break;
            case TYPE_REMOTE_FILE_SHARING_READY:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_REMOTE_FILE_SHARING_READY);
                event.setVStr(this.strValue);
                break;
            case TYPE_CROSS_SHARE_PACKAGES_LIST_REQUEST:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_CROSS_SHARE_PACKAGES_LIST_REQUEST);
                event.setVStr(this.strValue);
                break;
            case TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED:
                event.setEvent(ProtoSimpleEvent.Event.EVENT_CROSS_SHARE_PACKAGES_LIST_INSTALLED);
                event.setVStr(this.strValue);
                break;
            // Returning here also skips setSessionId, so the builder keeps whatever session id it
            // already held.
            default:
                return;
        }
        // Set last, after the switch, so only matched events get a session id written.
        event.setSessionId(getSessionId());
    }


    /**
     * Builds a one-line log form naming the event code and its payload, then the session id. Some
     * payloads are transformed first: the MCC tips and IP data SSIDs are hashed, and call keys are
     * replaced by asterisks.
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder builder;
        builder = new StringBuilder();
        builder.append("SimpleEventMessage{");
        // There is no default branch, so an unmatched code prints only the frame, for example
        // "SimpleEventMessage{, sessionId=42}".
        switch (event) {
            case TYPE_SYNC_APP_DATA_FROM_REMOTE:
                builder.append(" TYPE_SYNC_APP_DATA_FROM_REMOTE, processName=").append(strValue);
                break;
            case TYPE_RUN_MICLOUD_ON_PC:
                builder.append(" TYPE_RUN_MICLOUD_ON_PC");
                break;
            case TYPE_UPDATE_FILE_EXPLORER_TITLE:
                builder.append(" TYPE_UPDATE_FILE_EXPLORER_TITLE, title=").append(strValue);
                break;
            case TYPE_UPDATE_NOTES_TITLE:
                builder.append(" TYPE_UPDATE_NOTES_TITLE, title=").append(strValue);
                break;
            case TYPE_UPDATE_RECENT_FILES:
                builder.append(" TYPE_UPDATE_RECENT_FILES");
                break;
            case TYPE_EVENT_UPDATE_WALLPAPER:
                builder.append(" TYPE_EVENT_UPDATE_WALLPAPER, wallpaper=").append(strValue);
                break;
            case TYPE_RUN_PHONE_APP_FAIL:
                builder.append(" TYPE_RUN_PHONE_APP_FAIL, packageName=").append(strValue);
                break;
            case TYPE_OUTBOUND_LOCKED:
                builder.append(" TYPE_OUTBOUND_LOCKED, packageName=").append(strValue);
                break;
            case TYPE_RUN_PHONE_APP:
                builder.append(" TYPE_RUN_PHONE_APP, packageName=").append(strValue).append(", appLabel=").append(appLabel).append(", screenId=").append(screenId);
                break;
            case TYPE_QUERY_SOFTAP_INFO:
                builder.append(" TYPE_QUERY_SOFTAP_INFO");
                break;
            case TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                builder.append(" TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE");
                builder.append(", processName=").append(strValue);
                break;
            case TYPE_UPDATE_RELAY_STATE:
                builder.append(" TYPE_UPDATE_RELAY_STATE, state=").append(strValue);
                break;
            case TYPE_SERVER_ADV_CONN_TYPE_CHANGED:
                builder.append(" TYPE_SERVER_ADV_CONN_TYPE_CHANGED, state=").append(strValue);
                break;
            case TYPE_MCC_TIPS:
                // the SSID is hashed before it is logged
                try {
                    // strValue is parsed into a separate JSONObject; the stored string is not
                    // modified, only the log copy is rebuilt.
                    JSONObject jsonObject = new JSONObject(strValue);
                    // A missing ssid key gives an empty string, which is still hashed; a missing
                    // freq gives 0. For {"ssid":"HomeNet","freq":5180} the log shows the md5 hex
                    // of the SSID and freq 5180.
                    String ssid = jsonObject.optString(KEY_MCC_TIPS_SSID);
                    int freq = jsonObject.optInt(KEY_MCC_TIPS_FREQUENCY);
                    JSONObject logTips = new JSONObject();
                    logTips.put(KEY_MCC_TIPS_SSID, MiscUtils.md5Hex(ssid));
                    logTips.put(KEY_MCC_TIPS_FREQUENCY, freq);
                    builder.append(" TYPE_MCC_TIPS, str=").append(logTips);
                } catch (JSONException e) {
                    e.printStackTrace();
                    builder.append(" TYPE_MCC_TIPS, str=null");
                }
                break;
            case TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                builder.append(" TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE, int=").append(intValue);
                break;
            case TYPE_PREPARE_ADVANCED_CONNECTION:
                builder.append(" TYPE_PREPARE_ADVANCED_CONNECTION, int=").append(intValue);
                break;
            case TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                builder.append(" TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE, int=").append(intValue);
                break;
            case TYPE_INVISIBLE_MODE_TIPS:
                builder.append(" TYPE_INVISIBLE_MODE_TIPS");
                break;
            case TYPE_IP_DATE:
                // Gson maps the JSON in strValue onto a new IpData object; fromJson on a null
                // string returns null, which takes the data=null branch.
                Gson gsonParser = new Gson();
                IpData ipData = null;
                try {
                    ipData = gsonParser.fromJson(strValue, IpData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ipData != null) {
                    String ssid = ipData.getSsid();
                    // Only the Gson-built copy is changed, so strValue keeps the clear SSID; the
                    // re-serialized copy is what reaches the log.
                    ipData.setSsid(MiscUtils.md5Hex(ssid));
                    builder.append(" TYPE_IP_DATE, data=").append(gsonParser.toJson(ipData));
                } else {
                    builder.append(" TYPE_IP_DATE, data=null");
                }
                break;
            case TYPE_RELAY_CALL:
                builder.append(" TYPE_RELAY_CALL, data=").append(intValue);
                break;
            case TYPE_CALL_KEY:
                // strValue is never appended for either key event; a fixed asterisk string is
                // printed in its place.
                builder.append(" TYPE_CALL_KEY, data=[******]");
                break;
            case TYPE_MIRROR_CALL_KEY:
                builder.append(" TYPE_MIRROR_CALL_KEY, data=[******]");
                break;
            case TYPE_MIRROR_CALL_START:
                builder.append(" TYPE_MIRROR_CALL_START, data=").append(strValue);
                break;
            case TYPE_MIRROR_CALL_SINK_START:
                builder.append(" TYPE_MIRROR_CALL_SINK_START, data=").append(intValue);
                break;
            case TYPE_MIRROR_CALL_STOP:
                builder.append(" TYPE_MIRROR_CALL_STOP, data=").append(strValue);
                break;
            case TYPE_MIRROR_CLOSED:
                builder.append(" TYPE_MIRROR_CLOSED, data=").append(strValue);
                break;
            case TYPE_PREPARE_RESPONSE_RELAY_APP:
                builder.append(" TYPE_PREPARE_RESPONSE_RELAY_APP, int=").append(intValue);
                break;
            case TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                builder.append(" TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH, data=");
                break;
            case TYPE_MIRROR_SCREEN_RECORD:
                builder.append(" TYPE_MIRROR_SCREEN_RECORD, data=").append(strValue);
                break;
            case TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                builder.append("TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW");
                break;
            case TYPE_EVENT_PAD_SOUND_ON:
                builder.append(" TYPE_EVENT_PAD_SOUND_ON, data=").append(booleanValue);
                break;
            case TYPE_CAR_MIRROR_WINDOW_SHOW:
                builder.append("TYPE_CAR_MIRROR_WINDOW_SHOW");
                break;
            case TYPE_PULL_UP_PHONE_APP:
                builder.append("TYPE_PULL_UP_PHONE_APP packageName:").append(strValue);
                break;
            case TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                builder.append("TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR packageName:").append(strValue);
                break;
            case TYPE_DEVICE_INFO:
                builder.append("TYPE_DEVICE_INFO:").append(strValue);
                break;
            case TYPE_QUERY_SCREEN_PERMISSION:
                builder.append("TYPE_QUERY_SCREEN_PERMISSION");
                break;
            case TYPE_SPEAKER_MODE:
                builder.append("TYPE_SPEAKER_MODE:").append(intValue);
                break;
            case TYPE_SPEAKER_HINT:
                builder.append("TYPE_SPEAKER_HINT:").append(strValue);
                break;
            case TYPE_REMOTE_NOTIFICATION_RECEIVED:
                builder.append("TYPE_REMOTE_NOTIFICATION_RECEIVED:").append(strValue);
                break;
            case TYPE_UI_INFO_CHANGED:
                builder.append("TYPE_UI_INFO_CHANGED:").append(strValue);
                break;
            case TYPE_REMOTE_FILE_SHARING_READY:
                builder.append("TYPE_REMOTE_FILE_SHARING_READY:").append(strValue);
                break;
            case TYPE_CROSS_SHARE_PACKAGES_LIST_REQUEST:
                builder.append("TYPE_CROSS_SHARE_PACKAGES_LIST_REQUEST:").append(strValue);
                break;
            case TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED:
                builder.append("TYPE_CROSS_SHARE_PACKAGES_LIST_INSTALLED:").append(strValue);
                break;

        }
        // Appended for every event code, matched or not, so each log line ends with the session
        // id.
        builder.append(", sessionId=").append(sessionId)
            .append('}');
        return builder.toString();
    }
}
