/*
 * Models an app-icon exchange: a request carrying a package name, and a response carrying the
 * package name plus icon bytes, both tied to a session id. The factory methods build outgoing
 * messages, parse maps the proto event enum to the two int constants, and fill writes the fields
 * back for the matching event. toString shows only the event and the session id.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.RemoteSyncData;

import java.nio.ByteBuffer;

public class RemoteSyncDataMessage implements SessionMessage {
    private static final String TAG = "RemoteSyncDataMessage";

    //RemoteSyncData 的事件类型
    /**
     * 事件类型: 获取app icon
     */
    public static final int TYPE_GET_RELAY_APP_ICON = 1;

    /**
     * 事件类型: 获取app icon的回复
     */
    public static final int TYPE_GET_RELAY_APP_ICON_RESPONSE = 2;

    public int event;
    public String packageName;
    public ByteString appIcon;
    public long sessionId;

    /**
     * Request factory; sessionId stays 0 until setSessionId is called.
     */
    public static RemoteSyncDataMessage getRelayAppIcon(String packageName) {
        RemoteSyncDataMessage message = new RemoteSyncDataMessage();
        message.event = TYPE_GET_RELAY_APP_ICON;
        message.packageName = packageName;
        return message;
    }

    /**
     * Response factory that takes the request's session id so the peer can match the reply;
     * appIcon must be assigned separately before fill.
     */
    public static RemoteSyncDataMessage getRelayAppIconResp(long sessionId, String packageName) {
        RemoteSyncDataMessage message = new RemoteSyncDataMessage();
        message.event = TYPE_GET_RELAY_APP_ICON_RESPONSE;
        message.packageName = packageName;
        message.sessionId = sessionId;
        return message;
    }

    public static RemoteSyncDataMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RemoteSyncData.ProtoRemoteSyncData proto = RemoteSyncData.ProtoRemoteSyncData.parseFrom(buffer);
        RemoteSyncDataMessage message = new RemoteSyncDataMessage();
        // The app name is read for both events, while the icon bytes are read only for the
        // response event.
        switch (proto.getEvent()) {
            case EVENT_GET_RELAY_APP_ICON:
                message.event = TYPE_GET_RELAY_APP_ICON;
                message.packageName = proto.getAppName();
                break;
            case EVENT_GET_RELAY_APP_ICON_RESPONSE:
                message.event = TYPE_GET_RELAY_APP_ICON_RESPONSE;
                message.packageName = proto.getAppName();
                message.appIcon = proto.getAppIcon();
                break;
            default:
                // Any other event yields null instead of a message, so callers must check the
                // result before use.
                return null;
        }
        message.setSessionId(proto.getSessionId());
        return message;
    }

    public void fill(RemoteSyncData.ProtoRemoteSyncData.Builder builder) {
        // An event code other than the two constants writes nothing, leaving the builder
        // untouched; for both known events packageName must be non-null because setAppName is not
        // guarded.
        switch (event) {
            case TYPE_GET_RELAY_APP_ICON:
                builder.setSessionId(sessionId);
                builder.setEvent(RemoteSyncData.ProtoRemoteSyncData.Event.EVENT_GET_RELAY_APP_ICON);
                builder.setAppName(packageName);
                break;
            case TYPE_GET_RELAY_APP_ICON_RESPONSE:
                builder.setSessionId(sessionId);
                builder.setEvent(RemoteSyncData.ProtoRemoteSyncData.Event.EVENT_GET_RELAY_APP_ICON_RESPONSE);
                builder.setAppName(packageName);
                // A response without an icon is still sent, with the icon field left unset.
                if (appIcon != null) {
                    builder.setAppIcon(appIcon);
                }
                break;
        }
    }

    @Override
    public int getClassType() {
        return 61;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("{");
        switch (event) {
            case TYPE_GET_RELAY_APP_ICON:
                sb.append(" TYPE_GET_RELAY_APP_ICON");
                break;
            case TYPE_GET_RELAY_APP_ICON_RESPONSE:
                sb.append(" TYPE_GET_RELAY_APP_ICON_RESPONSE");
                break;
        }
        sb.append(", sessionId=").append(sessionId);
        sb.append('}');
        return sb.toString();
    }
}
