/*
 * Converts between in-memory message objects and the framed byte format used on the mirror
 * connection: one type byte, a four-byte little-endian payload length, then a protobuf-serialized
 * payload. Encoding checks the message's runtime class, fills a protobuf builder, writes it into a
 * shared output stream and wraps the bytes in a frame. Decoding reads the header and switches on
 * the type byte to a per-message parse method. decodeStreamMsg keeps a partly read header in a
 * DecoderContext so a frame split across reads can be resumed, while decodeMsg(ByteBuffer) needs
 * the whole frame at once. Before encoding, file and download URLs are rewritten to point at this
 * device's HTTP server, using the address or device id given through the setters, and a compat
 * flag switches two message kinds to alternative schemas in both directions.
 */
package com.xiaomi.mirror.message;

import message.RelayAppInfoMessage;

import message.RequestAppScreenMessage2;

import compatproto.CompatRelayAppProtos;

import compatproto.CompatRequestAppScreenProtos;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.message2.MessageCompatibilityUtils;

import app.mirror.util.FusionUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.proto.AppOverLockscreen;
import com.xiaomi.mirror.message.proto.AudioChannel;
import com.xiaomi.mirror.message.proto.AudioFocus;
import com.xiaomi.mirror.message.proto.CapabilitiesOuterClass;
import com.xiaomi.mirror.message.proto.CarIconHide;
import com.xiaomi.mirror.message.proto.Clipboard;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.Command;
import com.xiaomi.mirror.message.proto.CrossFileShare;
import com.xiaomi.mirror.message.proto.Ctrl;
import com.xiaomi.mirror.message.proto.DeviceHistory;
import com.xiaomi.mirror.message.proto.DeviceInfo;
import com.xiaomi.mirror.message.proto.DeviceStatus;
import com.xiaomi.mirror.message.proto.Drag;
import com.xiaomi.mirror.message.proto.Edit;
import com.xiaomi.mirror.message.proto.FeatureOuterClass;
import com.xiaomi.mirror.message.proto.Finger;
import com.xiaomi.mirror.message.proto.Handshake;
import com.xiaomi.mirror.message.proto.Inputstate;
import com.xiaomi.mirror.message.proto.Keyboard;
import com.xiaomi.mirror.message.proto.LowBatteryStatus;
import com.xiaomi.mirror.message.proto.Map;
import com.xiaomi.mirror.message.proto.MiDrop;
import com.xiaomi.mirror.message.proto.MirrorMediaSession;
import com.xiaomi.mirror.message.proto.MirrorPort;
import com.xiaomi.mirror.message.proto.MirrorSettingStatus;
import com.xiaomi.mirror.message.proto.Mouse;
import com.xiaomi.mirror.message.proto.Note;
import com.xiaomi.mirror.message.proto.Notification;
import com.xiaomi.mirror.message.proto.NotificationInteraction;
import com.xiaomi.mirror.message.proto.OpenWith;
import com.xiaomi.mirror.message.proto.PinAppOuterClass;
import com.xiaomi.mirror.message.proto.PointerIcon;
import com.xiaomi.mirror.message.proto.RecentApps;
import com.xiaomi.mirror.message.proto.RelayApp;
import com.xiaomi.mirror.message.proto.RelayAppIntent;
import com.xiaomi.mirror.message.proto.RelayBrowser;
import com.xiaomi.mirror.message.proto.RelayChat;
import com.xiaomi.mirror.message.proto.RelayOffice;
import com.xiaomi.mirror.message.proto.RemoteBroadcast;
import com.xiaomi.mirror.message.proto.RemoteSyncData;
import com.xiaomi.mirror.message.proto.ReportTimeResponse;
import com.xiaomi.mirror.message.proto.RequestAppScreenOuterClass;
import com.xiaomi.mirror.message.proto.Save;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.message.proto.ScreenPermission;
import com.xiaomi.mirror.message.proto.ShareOpenScreenOuterClass;
import com.xiaomi.mirror.message.proto.SimpleEvent;
import com.xiaomi.mirror.message.proto.SoftapInfo;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;
import com.xiaomi.mirror.message.proto.SwitchPowerSaveMode;
import com.xiaomi.mirror.message.proto.SyncPicture;
import com.xiaomi.mirror.message.proto.SyncRecent;
import com.xiaomi.mirror.message.proto.SyncSearch;
import com.xiaomi.mirror.message.proto.ToastOuterClass;
import com.xiaomi.mirror.message.proto.TouchFile;
import com.xiaomi.mirror.message.proto.TrackLocalTime;
import com.xiaomi.mirror.message.proto.TrustOuterClass;
import com.xiaomi.mirror.message.proto.Voip;
import com.xiaomi.mirror.message.proto.VolumeValueOuterClass;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each instance holds mutable encoder and decoder scratch state: encodeMsg writes into one shared
 * stream and decodeStreamMsg keeps header state between calls. Calls of the same kind on one
 * instance must therefore not overlap.
 */
public class MessageConvert {
    public static final String TAG = "MessageConvert";
    /**
     * Partial header of the frame being streamed. Only decodeStreamMsg reads or writes it, and it
     * is reset after each complete frame and after a bad length.
     */
    private final DecoderContext mDecoderContext = new DecoderContext();
    /**
     * Scratch stream and builders reused by every encodeMsg call. The stream is reset in
     * encodeMsg's finally block, so each frame starts empty.
     */
    private final EncoderContext mEncoderContext = new EncoderContext();

    /**
     * Host part used by translateLocalhostUrlByTerminal when non-empty. Otherwise the local
     * terminal's id is used.
     */
    private String mDeviceId;
    /**
     * When non-null, its IP address takes precedence over mLocalHostAddress in
     * translateLocalhostUrl.
     */
    private InetSocketAddress mLocalAddress;
    /**
     * Fallback host for translateLocalhostUrl when no socket address is set. If both are unset or
     * empty, URLs pass through unchanged.
     */
    private String mLocalHostAddress;
    /**
     * When true, relay-app and request-app-screen frames are encoded and decoded with the compat
     * schemas. The frame type byte is the same in both modes, so both ends must use the same
     * setting for the payload to be parsed with the schema it was written in.
     */
    private boolean mCompatModeEnabled = false;

    /**
     * Decodes one complete frame from bbf and keeps no state between calls. Returns null when the
     * type byte, the length field or the payload is not all present. By then the type and length
     * reads may already have moved bbf's position, so a retry must start again from the frame
     * start. On success the payload is read from a slice, so bbf itself stays positioned at the
     * payload start.
     */
    public Message decodeMsg(ByteBuffer bbf) throws DecodeException {
        // Sets the order on the caller's buffer itself, so later reads by the caller also see
        // little-endian order. getInt below relies on it to match the encoder's putInt.
        bbf.order(ByteOrder.LITTLE_ENDIAN);
        byte type;
        // An empty buffer is treated as "nothing yet", not as an error.
        if (!bbf.hasRemaining()) {
            MirrorLogger.info3("MessageCodec", "decode no type");
            return null;
        }
        // The type byte comes first in the frame, and the length field follows it directly.
        type = bbf.get();
        MirrorLogger.debug3("MessageCodec", "decode type=" + type);

        int len;
        // The int length needs four bytes. With fewer, null is returned after the type byte has
        // already been consumed.
        if (bbf.remaining() < 4) {
            MirrorLogger.info3("MessageCodec", "decode no length");
            return null;
        }
        len = bbf.getInt();
        // A negative length cannot describe a payload, so decoding fails at once instead of
        // waiting for more data.
        if (len < 0) {
            throw new DecodeException("invalid message length: " + len);
        }

        // Example: len 10 with 7 bytes remaining returns null. With 10 or more bytes remaining,
        // decoding proceeds and any bytes past the payload are left unread.
        if (bbf.remaining() < len) {
            MirrorLogger.info3("MessageCodec", "decode no enough data");
            return null;
        }

        // The slice starts at the payload and is limited to len bytes, so a parser cannot read
        // into the following frame. The casts to Buffer for limit and position keep these calls
        // binding to Buffer's methods, which avoids the covariant ByteBuffer overrides missing on
        // older Java runtimes.
        ByteBuffer bb = bbf.slice();
        ((Buffer) bb).limit(len);

        // Delegates to the type switch. A heartbeat frame also yields null, so null alone does not
        // mean incomplete input.
        return decodeMsg(type, bb);
    }

    /**
     * Recycles a Recyclable msg after encoding, so callers must not touch msg after this call.
     */
    public byte[] encodeMsg(Message msg) throws EncodeException {
        return encodeMsg(msg, true);
    }

    /**
     * Builds one complete frame for msg. The first matching instanceof branch sets
     * mEncoderContext.type and writes the protobuf payload into mEncoderContext.baos, and the
     * common tail then prepends the header. A subtype must therefore be tested before its
     * supertype. When recycle is true, a Recyclable msg goes back to MessageFactory in the finally
     * block whether or not encoding succeeded. Any exception, including the undefined-type one
     * thrown at the end, comes out wrapped in an EncodeException.
     */
    public byte[] encodeMsg(Message msg, boolean recycle) throws EncodeException {
        try {
            // Test and heartbeat frames carry no payload, so only the type is set. The result is a
            // five-byte frame whose length field is zero.
            if (msg instanceof TestMessage) {
                mEncoderContext.type = ProtocolV1.TYPE_TEST;
            } else if (msg instanceof HeartbeatMessage) {
                mEncoderContext.type = ProtocolV1.TYPE_HEARTBEAT;
            } else if (msg instanceof HandshakeMessage) {
                // Handshake and other low-rate kinds get a fresh builder on each call, so nothing
                // needs clearing after the write.
                Handshake.ProtoHandshake.Builder handshakeBuilder = Handshake.ProtoHandshake.newBuilder();
                ((HandshakeMessage) msg).fill(handshakeBuilder);
                // writeTo appends the serialized bytes to baos. The stream is empty here because
                // the previous call's finally block reset it.
                handshakeBuilder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_HANDSHAKE;
            } else if (msg instanceof MouseMessage) {
                ((MouseMessage) msg).fill(mEncoderContext.mouse);
                // Mouse, keyboard, finger, input-state, notification and screen messages fill a
                // builder kept in mEncoderContext, which avoids a new builder per event.
                mEncoderContext.mouse.build().writeTo(mEncoderContext.baos);
                // Clearing after the write is required because the builder is reused. Without it,
                // fields set for this event would carry over into the next mouse message that does
                // not set them.
                mEncoderContext.mouse.clear();
                mEncoderContext.type = ProtocolV1.TYPE_MOUSE;
            } else if (msg instanceof KeyMessage) {
                // A KeyMessage goes out as either a command frame or a keyboard frame. On receipt,
                // TYPE_COMMAND is read back with KeyMessage.parseCommand and TYPE_KEYBOARD with
                // KeyMessage.parse.
                if (((KeyMessage) msg).isCommand()) {
                    Command.ProtoCommand.Builder builder =
                            Command.ProtoCommand.newBuilder();
                    ((KeyMessage) msg).fill(builder);
                    builder.build().writeTo(mEncoderContext.baos);
                    mEncoderContext.type = ProtocolV1.TYPE_COMMAND;
                } else {
                    ((KeyMessage) msg).fill(mEncoderContext.key);
                    // The keyboard builder is shared across calls and is cleared right after
                    // serialization. The command path above uses a fresh builder instead.
                    mEncoderContext.key.build().writeTo(mEncoderContext.baos);
                    mEncoderContext.key.clear();
                    mEncoderContext.type = ProtocolV1.TYPE_KEYBOARD;
                }
            } else if (msg instanceof ScreenConfigurationChangedMessage) {
                ((ScreenConfigurationChangedMessage) msg).fill(mEncoderContext.screenConfigurationChanged);
                // Same reuse-and-clear pattern as the mouse branch, applied to the screen
                // configuration builder.
                mEncoderContext.screenConfigurationChanged.build().writeTo(mEncoderContext.baos);
                mEncoderContext.screenConfigurationChanged.clear();
                mEncoderContext.type = ProtocolV1.TYPE_SCREEN_CONFIGURATION_CHANGED;
            } else if (msg instanceof InputStateMessage) {
                ((InputStateMessage) msg).fill(mEncoderContext.inputState);
                mEncoderContext.inputState.build().writeTo(mEncoderContext.baos);
                mEncoderContext.inputState.clear();
                mEncoderContext.type = ProtocolV1.TYPE_INPUT_STATE;
            } else if (msg instanceof ClipboardMessage) {
                Clipboard.ProtoClipboard.Builder builder = Clipboard.ProtoClipboard.newBuilder();

                // translateDataUrl rewrites every file URL in the message's own clip data in
                // place. It then fills the shared clipData builder, which is handed to fill and
                // cleared after the write.
                translateDataUrl(((ClipboardMessage) msg).data).fill(mEncoderContext.clipData);
                TrackLocalTimeMessage trackLocalTimeMessage = ((ClipboardMessage) msg).trackTime;
                TrackLocalTime.ProtoTrackLocalTime.Builder ttbuilder = TrackLocalTime.ProtoTrackLocalTime.newBuilder();
                // The send time is stamped at encode time, just before serialization. It pairs
                // with the receiveTime that decodeMsg stamps on arrival. Without a trackTime, the
                // empty builder is still passed to fill.
                if (null != trackLocalTimeMessage) {
                    trackLocalTimeMessage.sendTime = System.currentTimeMillis();
                    trackLocalTimeMessage.fill(ttbuilder);
                }

                ((ClipboardMessage) msg).fill(builder, mEncoderContext.clipData, ttbuilder);
                builder.build().writeTo(mEncoderContext.baos);
                // Clears the shared clip-data builder so the next clip-carrying message starts
                // from an empty one.
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_CLIPBOARD;
            } else if (msg instanceof DragMessage) {
                Drag.ProtoDrag.Builder builder = Drag.ProtoDrag.newBuilder();
                // When clipData is null nothing is translated, and fill receives the shared
                // builder in its cleared, empty state.
                if (((DragMessage) msg).clipData != null) {
                    translateDataUrl(((DragMessage) msg).clipData).fill(mEncoderContext.clipData);
                }
                ((DragMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_DRAG;
            } else if (msg instanceof NotificationPostMessage) {

                ((NotificationPostMessage) msg).fill(mEncoderContext.notification);
                mEncoderContext.notification.build().writeTo(mEncoderContext.baos);
                // Cleared because the notification builder outlives this call and is reused by the
                // next notification.
                mEncoderContext.notification.clear();
                mEncoderContext.type = ProtocolV1.TYPE_NOTIFICATION;
            } else if (msg instanceof NotificationInteractionMessage) {

                ((NotificationInteractionMessage) msg).fill(mEncoderContext.interaction);
                mEncoderContext.interaction.build().writeTo(mEncoderContext.baos);
                mEncoderContext.interaction.clear();
                mEncoderContext.type = ProtocolV1.TYPE_NOTIFICATION_INTERACTION;

            } else if (msg instanceof ToastMessage) {
                ToastOuterClass.Toast.Builder builder = ToastOuterClass.Toast.newBuilder();
                ((ToastMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_TOAST;
            } else if (msg instanceof ScreenActionMessage) {

                ((ScreenActionMessage) msg).fill(mEncoderContext.screenAction);
                mEncoderContext.screenAction.build().writeTo(mEncoderContext.baos);
                mEncoderContext.screenAction.clear();
                mEncoderContext.type = ProtocolV1.TYPE_SCREEN_ACTION;

            } else if (msg instanceof EditMessage) {
                ((EditMessage) msg).url = translateLocalhostUrl(((EditMessage) msg).url);
                // The edit URL was rewritten on the message itself just above, before fill copies
                // it into the builder. The caller's message therefore keeps the rewritten URL.
                Edit.ProtoEdit.Builder builder =
                        Edit.ProtoEdit.newBuilder();
                ((EditMessage) msg).fill(builder);

                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_EDIT;
            } else if (msg instanceof DeviceStatusMessage) {
                DeviceStatus.ProtoValueChanged.Builder builder =
                        DeviceStatus.ProtoValueChanged.newBuilder();
                ((DeviceStatusMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_DEVICE_STATUS;
            } else if (msg instanceof DeviceInfoMessage) {
                DeviceInfo.ProtoPhoneInfo.Builder builder =
                        DeviceInfo.ProtoPhoneInfo.newBuilder();
                ((DeviceInfoMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_DEVICE_INFO;
            } else if (msg instanceof RensaFenMessage) {
                MiDrop.ProtoRensaFen.Builder builder =
                        MiDrop.ProtoRensaFen.newBuilder();
                ((RensaFenMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_MI_DROP;
            } else if (msg instanceof AudioFocusMessage) {
                AudioFocus.ProtoAudioFocus.Builder builder =
                        AudioFocus.ProtoAudioFocus.newBuilder();
                ((AudioFocusMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_AUDIO_FOCUS;
            } else if (msg instanceof SimpleEventMessage) {
                // Only wallpaper-update events with a non-empty string value starting with "http"
                // (which also matches "https") have that value rewritten as a URL. Other events
                // pass through untouched.
                if (((SimpleEventMessage) msg).event == SimpleEventMessage.TYPE_EVENT_UPDATE_WALLPAPER
                        && !TextUtils.isEmpty(((SimpleEventMessage) msg).strValue) && ((SimpleEventMessage) msg).strValue.startsWith("http")) {
                    ((SimpleEventMessage) msg).strValue = translateLocalhostUrl(((SimpleEventMessage) msg).strValue);
                }
                SimpleEvent.ProtoSimpleEvent.Builder builder =
                        SimpleEvent.ProtoSimpleEvent.newBuilder();
                ((SimpleEventMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SIMPLE_EVENT;
            } else if (msg instanceof SearchAppMessage) {
                SyncSearch.SearchApp.Builder builder = SyncSearch.SearchApp.newBuilder();
                ((SearchAppMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SYNC_SEARCH_APP;
            } else if (msg instanceof PictureMessage) {
                SyncPicture.ProtoPicture.Builder builder = SyncPicture.ProtoPicture.newBuilder();
                if (((PictureMessage) msg).clipData != null) {
                    translateDataUrl(((PictureMessage) msg).clipData).fill(mEncoderContext.clipData);
                }
                ((PictureMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_SYNC_PICTURE;
            } else if (msg instanceof SearchAppResponseMessage) {
                SyncSearch.SearchAppResponse.Builder builder =
                        SyncSearch.SearchAppResponse.newBuilder();

                ((SearchAppResponseMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SYNC_SEARCH_APP_RESPONSE;
            } else if (msg instanceof RelayAppMessage) {
                // In compat mode the message is converted to its compat form and serialized with
                // the compat schema. Otherwise the regular schema is used, together with send-time
                // tracking.
                if (mCompatModeEnabled) {
                    CompatRelayAppProtos.CompatRelayApp.Builder compatBuilder = CompatRelayAppProtos.CompatRelayApp.newBuilder();
                    RelayAppInfoMessage compatMsg = MessageCompatibilityUtils.toCompatRelayMessage((RelayAppMessage) msg);
                    compatMsg.fillBuilder(compatBuilder);
                    compatBuilder.build().writeTo(mEncoderContext.baos);
                } else {
                    RelayApp.RelayApplication.Builder builder = RelayApp.RelayApplication.newBuilder();

                    TrackLocalTime.ProtoTrackLocalTime.Builder ttbuilder = TrackLocalTime.ProtoTrackLocalTime.newBuilder();
                    // Same send-time stamping as in the clipboard branch. The timestamp is written
                    // onto the message's own trackTime object before fill copies it.
                    TrackLocalTimeMessage trackLocalTimeMessage = ((RelayAppMessage) msg).trackTime;
                    if (null != trackLocalTimeMessage) {
                        trackLocalTimeMessage.sendTime = System.currentTimeMillis();
                        trackLocalTimeMessage.fill(ttbuilder);
                    }

                    ((RelayAppMessage) msg).fill(builder, ttbuilder);
                    builder.build().writeTo(mEncoderContext.baos);
                }
                // Set after either branch, so the wire type alone does not show which schema the
                // payload uses.
                mEncoderContext.type = ProtocolV1.TYPE_RELAY_APPLICATION;
            } else if (msg instanceof RelayOfficeMessage) {
                // Targets for which FusionUtils.isSupportRemote returns true get a download URL
                // authority made of a device id plus the HTTP port. All others get the local IP
                // address plus the port.
                if (FusionUtils.isSupportRemote(((RelayOfficeMessage) msg).deviceId)) {
                    ((RelayOfficeMessage) msg).downloadURL = translateLocalhostUrlByTerminal(((RelayOfficeMessage) msg).downloadURL);
                } else {
                    ((RelayOfficeMessage) msg).downloadURL = translateLocalhostUrl(((RelayOfficeMessage) msg).downloadURL);
                }
                RelayOffice.ProtoOffice.Builder builder = RelayOffice.ProtoOffice.newBuilder();

                ((RelayOfficeMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_RELAY_OFFICE;
            } else if (msg instanceof SaveMessage) {
                Save.ProtoSave.Builder builder = Save.ProtoSave.newBuilder();
                if (((SaveMessage) msg).data != null) {
                    translateDataUrl(((SaveMessage) msg).data).fill(mEncoderContext.clipData);
                }
                ((SaveMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_SAVE;
            } else if (msg instanceof PointerIconMessage) {
                PointerIcon.ProtoPointerIcon.Builder builder = PointerIcon.ProtoPointerIcon.newBuilder();
                ((PointerIconMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_POINTER_ICON_CHANGED;
            } else if (msg instanceof NoteMessage) {
                Note.ProtoNote.Builder builder = Note.ProtoNote.newBuilder();
                if (((NoteMessage) msg).data != null) {
                    translateDataUrl(((NoteMessage) msg).data).fill(mEncoderContext.clipData);
                }
                ((NoteMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_NOTE;
            } else if (msg instanceof RecentMessage) {
                SyncRecent.ProtoRecent.Builder builder = SyncRecent.ProtoRecent.newBuilder();
                if (((RecentMessage) msg).files != null) {
                    translateDataUrl(((RecentMessage) msg).files).fill(mEncoderContext.clipData);
                }
                ((RecentMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_SYNC_RECENT;
            } else if (msg instanceof GetOpenListMessage) {
                OpenWith.ProtoGetOpenWithList.Builder builder = OpenWith.ProtoGetOpenWithList.newBuilder();
                ((GetOpenListMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_GET_OPEN_LIST;
            } else if (msg instanceof OpenListResponseMessage) {
                OpenWith.ProtoOpenWithResponse.Builder builder = OpenWith.ProtoOpenWithResponse.newBuilder();
                ((OpenListResponseMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_OPEN_LIST_RESPONSE;
            } else if (msg instanceof RelayAppIntentMessage) {
                RelayAppIntent.ProtoIntent.Builder builder = RelayAppIntent.ProtoIntent.newBuilder();
                ((RelayAppIntentMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_RELAY_APP_INTENT;
            } else if (msg instanceof SoftApInfoMessage) {
                SoftapInfo.ProtoSoftApInfo.Builder builder = SoftapInfo.ProtoSoftApInfo.newBuilder();
                ((SoftApInfoMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SOFTAP_INFO;
            } else if (msg instanceof RelayBrowserMessage) {
                RelayBrowser.ProtoBrowser.Builder builder = RelayBrowser.ProtoBrowser.newBuilder();
                ((RelayBrowserMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_RELAY_BROWSER;
            } else if (msg instanceof RelayChatMessage) {
                RelayChat.ProtoRelayChat.Builder builder = RelayChat.ProtoRelayChat.newBuilder();
                ((RelayChatMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_RELAY_CHAT;
            } else if (msg instanceof FingerMessage) {
                ((FingerMessage) msg).fill(mEncoderContext.finger);
                // Finger events reuse their builder like mouse events do and clear it after
                // writing.
                mEncoderContext.finger.build().writeTo(mEncoderContext.baos);
                mEncoderContext.finger.clear();
                mEncoderContext.type = ProtocolV1.TYPE_FINGER;
            } else if (msg instanceof DeviceHistoryMessage) {
                DeviceHistory.ProtoDeviceHistory.Builder builder = DeviceHistory.ProtoDeviceHistory.newBuilder();
                ((DeviceHistoryMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_DEVICE_HISTORY;
            } else if (msg instanceof HidMessage) {
                ((HidMessage) msg).fill().writeTo(mEncoderContext.baos);
                // HID, sink and share messages build their own protobuf and return it from fill(),
                // so no builder is passed in. This type is parsed back by decodeMsg into
                // HIDReportMessage.
                mEncoderContext.type = ProtocolV1.TYPE_PC_REPORT;
            } else if (msg instanceof SinkPCMessage) {
                ((SinkPCMessage) msg).fill().writeTo(mEncoderContext.baos);
                // TYPE_SCREEN_CAST frames are parsed by decodeMsg into ScreenCastPCMessage.
                mEncoderContext.type = ProtocolV1.TYPE_SCREEN_CAST;
            } else if (msg instanceof SharePCResponseMessage) {
                ((SharePCResponseMessage) msg).fill().writeTo(mEncoderContext.baos);
                // This and the share branches that follow all use TYPE_SHARE_PC. On receipt, that
                // whole type goes to SharePCParseMessage.parse.
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof RegisterDeviceRespMessage) {
                ((RegisterDeviceRespMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareMouseTransferMessage) {
                ((ShareMouseTransferMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareMouseTransferResponseMessage) {
                ((ShareMouseTransferResponseMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareDragDropMessage) {
                ((ShareDragDropMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareExitMessage) {
                ((ShareExitMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareInterruptMessage) {
                ((ShareInterruptMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof ShareSwitchMessage) {
                ((ShareSwitchMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_PC;
            } else if (msg instanceof LowBatteryStatusMessage) {
                LowBatteryStatus.ProtoLowBatteryStatus.Builder builder = LowBatteryStatus.ProtoLowBatteryStatus.newBuilder();
                ((LowBatteryStatusMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_LOW_BATTERY_STATUS;
            } else if (msg instanceof SwitchPowerSaveModeMessage) {
                SwitchPowerSaveMode.ProtoSwitchPowerSaveMode.Builder builder = SwitchPowerSaveMode.ProtoSwitchPowerSaveMode.newBuilder();
                ((SwitchPowerSaveModeMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SWITCH_POWER_SAVE_MODE;
            } else if (msg instanceof SwitchPowerSaveModeResponseMessage) {
                SwitchPowerSaveMode.ProtoSwitchPowerSaveModeResponse.Builder builder = SwitchPowerSaveMode.ProtoSwitchPowerSaveModeResponse.newBuilder();
                ((SwitchPowerSaveModeResponseMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SWITCH_POWER_SAVE_MODE_RESPONSE;
            } else if (msg instanceof RemoteBroadcastMessage) {
                RemoteBroadcast.RemoteBroadcastProto.Builder builder = RemoteBroadcast.RemoteBroadcastProto.newBuilder();
                ((RemoteBroadcastMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_REMOTE_BROADCAST;
            } else if (msg instanceof PackageInfoMessage) {
                ((PackageInfoMessage) msg).fill().writeTo(mEncoderContext.baos);
                // Package info and Wi-Fi messages also build their protobuf inside fill().
                mEncoderContext.type = ProtocolV1.TYPE_PACKAGE_INFO;
            } else if (msg instanceof WifiManagerMessage) {
                ((WifiManagerMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_WIFI_MANAGER;
            } else if (msg instanceof RemoteSyncDataMessage) {
                RemoteSyncData.ProtoRemoteSyncData.Builder builder = RemoteSyncData.ProtoRemoteSyncData.newBuilder();
                ((RemoteSyncDataMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_REMOTE_SYNC_DATA;
            } else if (msg instanceof ReportTimeResponseMessage) {
                ReportTimeResponse.ProtoReportTimeResponse.Builder builder = ReportTimeResponse.ProtoReportTimeResponse.newBuilder();
                ((ReportTimeResponseMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_REPORT_TIME_RESPONSE;
            } else if (msg instanceof MirrorPortMessage) {
                MirrorPort.ProtoMirrorPort.Builder builder = MirrorPort.ProtoMirrorPort.newBuilder();
                ((MirrorPortMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_UPDATE_MIRROR_PORT;
            } else if (msg instanceof TouchFileMessage) {
                // 如果是平板转换url时转成deviceid，手机端不变
                Terminal terminal = (Terminal) ((TouchFileMessage) msg).terminal;

                // The terminal cast above is passed to the two-argument translateDataUrl. That
                // overload picks a device-id authority only for an Android pad, and a null
                // terminal falls back to the address form.
                TouchFile.ProtoTouchFile.Builder builder = TouchFile.ProtoTouchFile.newBuilder();
                if (((TouchFileMessage) msg).clipData != null) {
                    // Only this branch passes a terminal, so it is the only place where the URL
                    // form depends on the terminal kind.
                    translateDataUrl(((TouchFileMessage) msg).clipData, terminal).fill(mEncoderContext.clipData);
                }
                ((TouchFileMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_TOUCH_FILE;

            } else if (msg instanceof ScreenPermissionMessage) {
                ScreenPermission.ProtoScreenPermission.Builder builder = ScreenPermission.ProtoScreenPermission.newBuilder();
                ((ScreenPermissionMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SCREEN_PERMISSION;
            } else if (msg instanceof VoipMessage) {
                Voip.VoipEvent.Builder builder = Voip.VoipEvent.newBuilder();
                ((VoipMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_VOIP;
            } else if (msg instanceof MapMessage) {
                Map.MapEvent.Builder builder = Map.MapEvent.newBuilder();
                ((MapMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_MAP;
            } else if (msg instanceof MediaSessionMessage) {
                MirrorMediaSession.MediaSessionMessage.Builder builder = MirrorMediaSession.MediaSessionMessage.newBuilder();
                ((MediaSessionMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_MEDIA_SESSION;
            } else if (msg instanceof MediaSessionControlMessage) {
                MirrorMediaSession.SessionControlMessage.Builder builder = MirrorMediaSession.SessionControlMessage.newBuilder();
                ((MediaSessionControlMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_MEDIA_SESSION_CONTROL;
            } else if (msg instanceof CtrlMessage) {
                Ctrl.CtrlCommand.Builder builder = Ctrl.CtrlCommand.newBuilder();
                ((CtrlMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_QUICK_CONTROL;
            } else if (msg instanceof CtrlStateMessage) {
                Ctrl.CtrlState.Builder builder = Ctrl.CtrlState.newBuilder();
                ((CtrlStateMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_QUICK_CONTROL_STATE;
            } else if (msg instanceof AudioChannelMessage) {
                AudioChannel.AudioChannelEvent.Builder builder = AudioChannel.AudioChannelEvent.newBuilder();
                ((AudioChannelMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_AUDIO_CHANNEL;
            } else if (msg instanceof VolumeValueMessage) {
                VolumeValueOuterClass.VolumeValue.Builder builder = VolumeValueOuterClass.VolumeValue.newBuilder();
                ((VolumeValueMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_VOLUME_VALUE;
            } else if (msg instanceof AppOverLockScreenMessage) {
                AppOverLockscreen.ProtoAppOverLockScreen.Builder builder = AppOverLockscreen.ProtoAppOverLockScreen.newBuilder();
                ((AppOverLockScreenMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_APP_OVER_LOCKSCREN;
            } else if (msg instanceof SubScreenDragDropMessage) {
                SubScreenDragDrop.DragDrop.Builder builder = SubScreenDragDrop.DragDrop.newBuilder();
                ((SubScreenDragDropMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_DRAG_DROP;
            } else if (msg instanceof RequestAppScreenMessage) {

                // Same compat switch as in the relay-app branch, with the frame type unchanged.
                if (mCompatModeEnabled) {
                    RequestAppScreenMessage2 compatMsg = MessageCompatibilityUtils.toCompatRequestMessage((RequestAppScreenMessage) msg);
                    CompatRequestAppScreenProtos.CompatRequestAppScreen.Builder compatBuilder = CompatRequestAppScreenProtos.CompatRequestAppScreen.newBuilder();
                    // The compat object fills the compat builder through its own fillBuilder, not
                    // through the original message's fill.
                    compatMsg.fillBuilder(compatBuilder);
                    compatBuilder.build().writeTo(mEncoderContext.baos);
                } else {
                    RequestAppScreenOuterClass.RequestAppScreen.Builder builder = RequestAppScreenOuterClass.RequestAppScreen.newBuilder();
                    ((RequestAppScreenMessage) msg).fill(builder);
                    builder.build().writeTo(mEncoderContext.baos);
                }
                mEncoderContext.type = ProtocolV1.TYPE_REQUEST_APP_SCREEN;
            } else if (msg instanceof CapabilitiesMessage) {
                CapabilitiesOuterClass.Capabilities.Builder builder = CapabilitiesOuterClass.Capabilities.newBuilder();
                ((CapabilitiesMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_CAPABILITIES;
            } else if (msg instanceof PinAppMessage) {
                PinAppOuterClass.PinApp.Builder builder = PinAppOuterClass.PinApp.newBuilder();
                ((PinAppMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_PIN_APP;
            } else if (msg instanceof FeatureMessage) {
                FeatureOuterClass.Feature.Builder builder = FeatureOuterClass.Feature.newBuilder();
                ((FeatureMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_FEATURE_STATUS;
            } else if (msg instanceof CarIconHideStateMessage) {
                CarIconHide.CarIconHideState.Builder builder = CarIconHide.CarIconHideState.newBuilder();
                ((CarIconHideStateMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_CAR_HIDE_ICON;
            } else if (msg instanceof ShareKeyboardMessage) {
                ((ShareKeyboardMessage) msg).fill().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_KEYBOARD;
            } else if (msg instanceof MirrorSettingStatusMessage) {
                MirrorSettingStatus.ProtoMirrorSettingStatus.Builder builder =
                        MirrorSettingStatus.ProtoMirrorSettingStatus.newBuilder();
                ((MirrorSettingStatusMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_MIRROR_SETTING_STATUS;
            } else if (msg instanceof TrustMessage) {
                TrustOuterClass.Trust.Builder builder = TrustOuterClass.Trust.newBuilder();
                ((TrustMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_TRUST;
            } else if (msg instanceof CrossFileShareMessage) {
                CrossFileShare.ProtoCrossFileShare.Builder builder =
                        CrossFileShare.ProtoCrossFileShare.newBuilder();
                if (((CrossFileShareMessage) msg).clipData != null) {
                    translateDataUrl(((CrossFileShareMessage) msg).clipData).fill(mEncoderContext.clipData);
                }
                ((CrossFileShareMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_CROSS_FILE_SHARE;
            } else if (msg instanceof ShareOpenScreenMessage) {
                ShareOpenScreenOuterClass.ShareOpenScreen.Builder builder =
                        ShareOpenScreenOuterClass.ShareOpenScreen.newBuilder();
                ((ShareOpenScreenMessage) msg).fill(builder);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.type = ProtocolV1.TYPE_SHARE_OPEN_SCREEN;
            } else if (msg instanceof RecentAppsMessage) {
                RecentApps.ProtoRecentApps.Builder builder = RecentApps.ProtoRecentApps.newBuilder();
                if (((RecentAppsMessage) msg).clipData != null) {
                    translateDataUrl(((RecentAppsMessage) msg).clipData);
                }
                ((RecentAppsMessage) msg).fill(builder, mEncoderContext.clipData);
                builder.build().writeTo(mEncoderContext.baos);
                mEncoderContext.clipData.clear();
                mEncoderContext.type = ProtocolV1.TYPE_RECENT_APPS;
            } else {

                // Thrown inside the try, so the catch below wraps it in a second EncodeException.
                // The finally block still resets the stream and recycles msg.
                throw new EncodeException("msg " + msg + " undefined!");
            }

            // frame: 1 type byte, 4-byte little-endian length, payload
            int byteLen = mEncoderContext.baos.size();
            // The frame size is the payload size plus five header bytes. Example: a 10-byte
            // payload gives a 15-byte array holding the type byte, then 0A 00 00 00, then the
            // payload. toByteArray returns the stream's backing array, which can be longer than
            // size(), so exactly byteLen bytes are copied.
            return ByteBuffer.allocate(byteLen + 5)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(mEncoderContext.type)
                    .putInt(byteLen)
                    .put(mEncoderContext.baos.toByteArray(), 0, byteLen)
                    .array();
        } catch (Exception e) {
            // Protobuf IOExceptions and runtime errors from any fill call all end up wrapped here.
            throw new EncodeException(e);
        } finally {
            // reset keeps the grown backing array but sets the count to zero. The next encode
            // therefore starts empty, whether or not this one failed.
            mEncoderContext.baos.reset();
            // Recycling happens after the frame bytes have been copied into a new array, so
            // returning msg to the pool cannot change the result.
            if (msg instanceof Recyclable && recycle) {
                MessageFactory.recycle((Recyclable) msg);
            }
        }
    }

    /**
     * Rewrites every file URL in data's file list in place with translateLocalhostUrl and returns
     * the same object, so the caller's message is changed too.
     */
    private ClipDataMessage translateDataUrl(ClipDataMessage data) {
        for (ClipDataMessage.FileInfo fileInfo : data.fileList) {
            // Each FileInfo's url field is overwritten. A null or empty url comes back as it was.
            fileInfo.url = translateLocalhostUrl(fileInfo.url);
        }
        return data;
    }

    /**
     * Like the one-argument form, except that an Android-pad terminal makes each file get the
     * device-id authority from translateLocalhostUrlByTerminal. A null or non-pad terminal gets
     * the IP-address form.
     */
    private ClipDataMessage translateDataUrl(ClipDataMessage data, Terminal terminal) {
        for (ClipDataMessage.FileInfo fileInfo : data.fileList) {
            // terminal does not change between files, so all files of one message get the same URL
            // form.
            if (terminal != null && terminal.isAndroidPad()) {
                fileInfo.url = translateLocalhostUrlByTerminal(fileInfo.url);
            } else {
                fileInfo.url = translateLocalhostUrl(fileInfo.url);
            }
        }
        return data;
    }

    /**
     * Maps a type byte to the parser for payload buffer bb, which is already limited to that
     * frame's length. Only IOExceptions, including protobuf's InvalidProtocolBufferException, are
     * wrapped as DecodeException, while unchecked exceptions from parsers propagate as they are.
     * An unknown type throws instead of being skipped.
     */
    public Message decodeMsg(byte type, ByteBuffer bb) throws DecodeException {
        try {

            switch (type) {
                case ProtocolV1.TYPE_TEST: // 127, 0x7f
                    // No payload bytes are read for a test frame, and bb is ignored.
                    return new TestMessage();
                case ProtocolV1.TYPE_HEARTBEAT:
                    // Heartbeats produce no message, and the null returned here looks the same as
                    // incomplete input to callers.
                    return null;
                case ProtocolV1.TYPE_HANDSHAKE:
                    return HandshakeMessage.parse(bb);
                case ProtocolV1.TYPE_MOUSE:
                    return MouseMessage.parse(bb);
                case ProtocolV1.TYPE_KEYBOARD:
                    return KeyMessage.parse(bb);
                case ProtocolV1.TYPE_SCREEN_CONFIGURATION_CHANGED:
                    return ScreenConfigurationChangedMessage.parse(bb);
                case ProtocolV1.TYPE_INPUT_STATE:
                    return InputStateMessage.parse(bb);
                case ProtocolV1.TYPE_CLIPBOARD: {
                    ClipboardMessage msg = ClipboardMessage.parse(bb);
                    // Stamped on arrival, pairing with the sendTime the encoder sets through
                    // trackTime.
                    msg.receiveTime = System.currentTimeMillis();
                    return msg;
                }
                case ProtocolV1.TYPE_COMMAND:
                    return KeyMessage.parseCommand(bb);
                case ProtocolV1.TYPE_DRAG:
                    return DragMessage.parse(bb);
                case ProtocolV1.TYPE_NOTIFICATION:
                    return NotificationPostMessage.parse(bb);
                case ProtocolV1.TYPE_NOTIFICATION_INTERACTION:
                    return NotificationInteractionMessage.parse(bb);
                case ProtocolV1.TYPE_SCREEN_ACTION:
                    return ScreenActionMessage.parse(bb);
                case ProtocolV1.TYPE_EDIT: {
                    return EditMessage.parse(bb);
                }
                case ProtocolV1.TYPE_DEVICE_STATUS: {
                    return DeviceStatusMessage.parse(bb);
                }
                case ProtocolV1.TYPE_DEVICE_INFO: {
                    return DeviceInfoMessage.parse(bb);
                }
                case ProtocolV1.TYPE_MI_DROP: {
                    return RensaFenMessage.parse(bb);
                }
                case ProtocolV1.TYPE_AUDIO_FOCUS: {
                    return AudioFocusMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SIMPLE_EVENT: {
                    return SimpleEventMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SYNC_SEARCH_APP: {
                    return SearchAppMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SYNC_SEARCH_APP_RESPONSE:
                    return SearchAppResponseMessage.parse(bb);
                case ProtocolV1.TYPE_SYNC_PICTURE:
                    return PictureMessage.parse(bb);
                case ProtocolV1.TYPE_RELAY_APPLICATION: {

                    RelayAppMessage msg;
                    // Mirrors the encoder's compat choice. In compat mode the payload is parsed
                    // with the compat schema and converted back to a RelayAppMessage, so callers
                    // get the same type either way.
                    if (mCompatModeEnabled) {
                        RelayAppInfoMessage compatMsg = RelayAppInfoMessage.parse(bb);
                        msg = MessageCompatibilityUtils.toRelayAppMessage(compatMsg);
                    } else {
                        msg = RelayAppMessage.parse(bb);
                    }
                    // Stamped in both modes, after parsing, so parse time is not counted as
                    // transit.
                    msg.receiveTime = System.currentTimeMillis();

                    return msg;
                }
                case ProtocolV1.TYPE_RELAY_OFFICE: {
                    return RelayOfficeMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SAVE: {
                    return SaveMessage.parse(bb);
                }
                case ProtocolV1.TYPE_POINTER_ICON_CHANGED:
                    return PointerIconMessage.parse(bb);
                case ProtocolV1.TYPE_NOTE: {
                    return NoteMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SYNC_RECENT:
                    return RecentMessage.parse(bb);
                case ProtocolV1.TYPE_GET_OPEN_LIST: {
                    return GetOpenListMessage.parse(bb);
                }
                case ProtocolV1.TYPE_OPEN_LIST_RESPONSE: {
                    return OpenListResponseMessage.parse(bb);
                }
                case ProtocolV1.TYPE_RELAY_APP_INTENT: {
                    return RelayAppIntentMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SOFTAP_INFO: {
                    return SoftApInfoMessage.parse(bb);
                }
                case ProtocolV1.TYPE_RELAY_BROWSER: {
                    return RelayBrowserMessage.parse(bb);
                }
                case ProtocolV1.TYPE_RELAY_CHAT:
                    return RelayChatMessage.parse(bb);
                case ProtocolV1.TYPE_FINGER:
                    return FingerMessage.parse(bb);
                case ProtocolV1.TYPE_DEVICE_HISTORY: {
                    return DeviceHistoryMessage.parse(bb);
                }
                case ProtocolV1.TYPE_PC_REPORT:
                    // Incoming PC report frames become HIDReportMessage, although the encoder
                    // writes HidMessage under this type.
                    return HIDReportMessage.parse(bb);
                case ProtocolV1.TYPE_SCREEN_CAST: {
                    return ScreenCastPCMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SHARE_PC:
                    // Every share variant written under TYPE_SHARE_PC is parsed here by a single
                    // entry point.
                    return SharePCParseMessage.parse(bb);
                case ProtocolV1.TYPE_REMOTE_SYNC_DATA: {
                    return RemoteSyncDataMessage.parse(bb);
                }
                case ProtocolV1.TYPE_LOW_BATTERY_STATUS: {
                    return LowBatteryStatusMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SWITCH_POWER_SAVE_MODE: {
                    return SwitchPowerSaveModeMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SWITCH_POWER_SAVE_MODE_RESPONSE: {
                    return SwitchPowerSaveModeResponseMessage.parse(bb);
                }
                case ProtocolV1.TYPE_REMOTE_BROADCAST: {
                    return RemoteBroadcastMessage.parse(bb);
                }
                case ProtocolV1.TYPE_PACKAGE_INFO: {
                    return PackageInfoMessage.parse(bb);
                }
                case ProtocolV1.TYPE_WIFI_MANAGER: {
                    return WifiManagerMessage.parse(bb);
                }
                case ProtocolV1.TYPE_REPORT_TIME_RESPONSE: {
                    return ReportTimeResponseMessage.parse(bb);
                }
                case ProtocolV1.TYPE_VOIP: {
                    return VoipMessage.parse(bb);
                }
                case ProtocolV1.TYPE_MAP: {
                    return MapMessage.parse(bb);
                }
                case ProtocolV1.TYPE_MEDIA_SESSION: {
                    return MediaSessionMessage.parse(bb);
                }
                case ProtocolV1.TYPE_MEDIA_SESSION_CONTROL: {
                    return MediaSessionControlMessage.parse(bb);
                }
                case ProtocolV1.TYPE_QUICK_CONTROL: {
                    return CtrlMessage.parse(bb);
                }
                case ProtocolV1.TYPE_QUICK_CONTROL_STATE: {
                    return CtrlStateMessage.parse(bb);
                }
                case ProtocolV1.TYPE_UPDATE_MIRROR_PORT: {
                    return MirrorPortMessage.parse(bb);
                }
                case ProtocolV1.TYPE_TOUCH_FILE: {
                    return TouchFileMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SCREEN_PERMISSION: {
                    return ScreenPermissionMessage.parse(bb);
                }
                case ProtocolV1.TYPE_AUDIO_CHANNEL: {
                    return AudioChannelMessage.parse(bb);
                }
                case ProtocolV1.TYPE_TOAST: {
                    return ToastMessage.parse(bb);
                }
                case ProtocolV1.TYPE_VOLUME_VALUE: {
                    return VolumeValueMessage.parse(bb);
                }
                case ProtocolV1.TYPE_APP_OVER_LOCKSCREN: {
                    return AppOverLockScreenMessage.parse(bb);
                }
                case ProtocolV1.TYPE_DRAG_DROP: {
                    return SubScreenDragDropMessage.parse(bb);
                }
                case ProtocolV1.TYPE_REQUEST_APP_SCREEN: {
                    // Compat payloads are parsed as RequestAppScreenMessage2 and converted by
                    // MessageCompatibilityUtils. The mode must match the sender's, as in the
                    // relay-app case.
                    if (mCompatModeEnabled) {
                        return MessageCompatibilityUtils.toRequestAppScreenMessage(RequestAppScreenMessage2.parse(bb));
                    } else {
                        return RequestAppScreenMessage.parse(bb);
                    }
                }
                case ProtocolV1.TYPE_PIN_APP: {
                    return PinAppMessage.parse(bb);
                }
                case ProtocolV1.TYPE_CAPABILITIES: {
                    return CapabilitiesMessage.parse(bb);
                }
                case ProtocolV1.TYPE_CAR_HIDE_ICON: {
                    return CarIconHideStateMessage.parse(bb);
                }
                case ProtocolV1.TYPE_FEATURE_STATUS: {
                    return FeatureMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SHARE_KEYBOARD: {
                    return ShareKeyboardMessage.parse(bb);
                }
                case ProtocolV1.TYPE_TRUST: {
                    return TrustMessage.parse(bb);
                }
                case ProtocolV1.TYPE_MIRROR_SETTING_STATUS: {
                    return MirrorSettingStatusMessage.parse(bb);
                }
                case ProtocolV1.TYPE_SHARE_OPEN_SCREEN: {
                    return ShareOpenScreenMessage.parse(bb);
                }
                case ProtocolV1.TYPE_CROSS_FILE_SHARE: {
                    return CrossFileShareMessage.parse(bb);
                }
                case ProtocolV1.TYPE_RECENT_APPS:
                    return RecentAppsMessage.parse(bb);
                default:
                    // The exception reaches the caller of decodeStreamMsg after its finally block
                    // has skipped the payload.
                    throw new DecodeException("unknown message type: " + type);
            }
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }

    private String translateLocalhostUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String host = mLocalHostAddress;
            // The socket address wins over the string host whenever it is set.
            if (null != mLocalAddress) host = mLocalAddress.getAddress().getHostAddress();
            if (!TextUtils.isEmpty(host)) {
                // encodedAuthority sets the authority as given, without further escaping, so the
                // host string goes into the URL verbatim.
                return Uri.parse(url).buildUpon().encodedAuthority(
                        host + ":" + ConnectionManagerImpl.getInstance().getLocalTerminal().getHttpPort()).toString();
            } else {
                // With neither host source set, file links keep the authority the message already
                // carried.
                return url;
            }
        } else {
            return url;
        }
    }

    /**
     * Builds the authority from a device id instead of an IP address: mDeviceId when non-empty,
     * otherwise the local terminal's id, plus the same HTTP port as translateLocalhostUrl. Only
     * null returns early.
     */
    private String translateLocalhostUrlByTerminal(String url) {
        if (url == null) {
            return null;
        }
        // The device id, not an address, becomes the host part of the authority.
        String host = TextUtils.isEmpty(mDeviceId) ? ConnectionManagerImpl.getInstance().getLocalTerminal().getId() : mDeviceId;
        return Uri.parse(url).buildUpon().encodedAuthority(host + ":" + ConnectionManagerImpl.getInstance().getLocalTerminal().getHttpPort()).toString();
    }

    /**
     * The constructors are private, so only MessageConvert creates these. The Throwable form keeps
     * the parser's IOException as the cause.
     */
    public static class DecodeException extends Exception {
        private DecodeException(String msg) {
            super(msg);
        }

        private DecodeException(Throwable t) {
            super(t);
        }
    }

    /**
     * Also created only here. The Throwable form wraps every failure from the encode try block.
     */
    public static class EncodeException extends Exception {
        private EncodeException(String msg) {
            super(msg);
        }

        private EncodeException(Throwable t) {
            super(t);
        }
    }

    /**
     * Holds the type and length of a frame whose header has been read but whose payload has not
     * fully arrived yet. TYPE_UNKNOWN in type, or zero in len, means "not read yet".
     */
    public static class DecoderContext {
        /**
         * Payload length from the header. A real length of zero is fine here because such a frame
         * is decoded in the same call that read its header, before any later call could mistake it
         * for "not read yet".
         */
        int len;
        byte type = ProtocolV1.TYPE_UNKNOWN;

        /**
         * Private, so only the enclosing converter creates it, giving each instance its own
         * context.
         */
        private DecoderContext() {}
    }

    /**
     * Scratch state for one encode at a time: the frame type chosen by the dispatch, the payload
     * stream, and builders that are reused across calls and cleared after each write.
     */
    public static class EncoderContext {
        /**
         * Set by the matching branch of encodeMsg and written as the frame's first byte. It keeps
         * its previous value between calls, so each branch has to assign it.
         */
        public byte type;
        // returns the backing array without copying; only the first size() bytes are valid
        public ByteArrayOutputStream baos = new ByteArrayOutputStream() {
            @Override
            @NonNull
            public synchronized byte[] toByteArray() {
                return buf;
            }
        };
        /**
         * Reused builders, each cleared after its write in encodeMsg. clipData is shared by every
         * message kind that carries clip data.
         */
        Mouse.ProtoMouse.Builder mouse = Mouse.ProtoMouse.newBuilder();
        Finger.ProtoFinger.Builder finger = Finger.ProtoFinger.newBuilder();
        Keyboard.ProtoKeyboard.Builder key = Keyboard.ProtoKeyboard.newBuilder();
        Inputstate.ProtoInputState.Builder inputState = Inputstate.ProtoInputState.newBuilder();
        Clipdata.ProtoClipData.Builder clipData = Clipdata.ProtoClipData.newBuilder();
        Notification.ProtoNotification.Builder notification =
                Notification.ProtoNotification.newBuilder();
        NotificationInteraction.ProtoNotificationInteraction.Builder interaction =
                NotificationInteraction.ProtoNotificationInteraction.newBuilder();
        Screen.ProtoScreenConfigurationChanged.Builder screenConfigurationChanged =
                Screen.ProtoScreenConfigurationChanged.newBuilder();
        Screen.ProtoScreenAction.Builder screenAction = Screen.ProtoScreenAction.newBuilder();

        private EncoderContext() {}
    }

    /**
     * Incremental decoder for a byte stream, called repeatedly as data arrives with bb positioned
     * at the first unread byte. Once read, the type and length are stored in mDecoderContext, so a
     * later call resumes where this one stopped instead of reading them again. Returns null until
     * a full frame is present. After a full frame, bb is advanced exactly past it.
     */
    public Message decodeStreamMsg(ByteBuffer bb) throws DecodeException {
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The type is read only when no frame is in progress.
        if (mDecoderContext.type == ProtocolV1.TYPE_UNKNOWN) {
            if (!bb.hasRemaining()) return null;
            // Example: with only 3 bytes available, the type is stored here and null is returned
            // at the length check. The next call goes straight to reading the length.
            mDecoderContext.type = bb.get();
        }

        MirrorLogger.debug3("MessageCodec", "decode type=" + mDecoderContext.type);

        // The length is read once per frame. A stored non-zero len survives calls that do not yet
        // have the full payload.
        if (mDecoderContext.len == 0) {
            if (bb.remaining() < 4) return null;
            mDecoderContext.len = bb.getInt();
            // State is cleared before throwing, so the next call treats the following byte as a
            // new type instead of staying stuck on this frame.
            if (mDecoderContext.len < 0) {
                int invalidLen = mDecoderContext.len;
                mDecoderContext.type = ProtocolV1.TYPE_UNKNOWN;
                mDecoderContext.len = 0;
                throw new DecodeException("invalid message length: " + invalidLen);
            }
        }

        // While waiting for payload, both type and len stay stored, and bb's position stays after
        // whatever header bytes were consumed.
        if (bb.remaining() < mDecoderContext.len) return null;

        // Saved so that bb can be moved past exactly len bytes, however far the parser read into
        // the slice.
        int position = bb.position();
        ByteBuffer buf = bb.slice();
        ((Buffer) buf).limit(mDecoderContext.len);

        // The finally block runs even when parsing throws, so a bad payload is skipped and the
        // next call starts at the following frame's type byte. Example: position 5 with len 10
        // leaves bb at 15.
        try {
            return decodeMsg(mDecoderContext.type, buf);
        } finally {
            ((Buffer) bb).position(position + mDecoderContext.len);
            // Resetting both fields marks the context as "no frame in progress" for the next call.
            mDecoderContext.type = ProtocolV1.TYPE_UNKNOWN;
            mDecoderContext.len = 0;
        }

    }

    /**
     * Affects both encoding and decoding of relay-app and request-app-screen frames from the next
     * call on, and has to match the peer's setting.
     */
    public void setCompatMode(boolean enable) {
        mCompatModeEnabled = enable;
    }

    /**
     * Used only when rewriting URLs for pads and remote-capable targets. Null or empty means the
     * local terminal's id is used instead.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Takes priority over setLocalHostAddress. Passing null falls back to the string host.
     */
    public void setLocalAddress(InetSocketAddress socketAddress) {
        mLocalAddress = socketAddress;
    }

    /**
     * Consulted only when no socket address is set.
     */
    public void setLocalHostAddress(String hostAddress) {
        mLocalHostAddress = hostAddress;
    }
}
