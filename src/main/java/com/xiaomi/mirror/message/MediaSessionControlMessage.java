/*
 * Carries a media-session control command, a result reply to an earlier command, or a notice that
 * a session was destroyed, and converts it to and from the
 * MirrorMediaSession.SessionControlMessage protobuf. Outgoing instances come from the
 * MessageFactory pool through the generate methods, are written into a protobuf builder by fill,
 * and are cleared by onRecycle before the pool reuses them. Incoming instances are built fresh by
 * parse.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.media.session.MediaController;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.MirrorMediaSession;

import java.nio.ByteBuffer;

public class MediaSessionControlMessage implements SessionMessage, Recyclable {
    public long sessionId;
    public MirrorMediaSession.ControlAction action;
    public String packageName;
    public long position;
    public boolean needResult;
    public boolean result;

    /**
     * Shorthand for a command that does not ask the peer to send back a result.
     */
    public static MediaSessionControlMessage generateMsg(MirrorMediaSession.ControlAction action, long position) {
        return generateMsg(action, position, false);
    }

    public static MediaSessionControlMessage generateMsg(MirrorMediaSession.ControlAction action, long position, boolean needResult) {
        MediaSessionControlMessage msg = MessageFactory.obtain(MediaSessionControlMessage.class);
        msg.action = action;
        msg.position = position;
        msg.needResult = needResult;
        return msg;
    }

    /**
     * Returns null when there is no controller, so callers must check before sending; the package
     * name tells the peer which app's session ended.
     */
    public static MediaSessionControlMessage generateDestroyedMsg(MediaController controller) {
        if (controller == null) return null;
        MediaSessionControlMessage msg = MessageFactory.obtain(MediaSessionControlMessage.class);
        msg.action = MirrorMediaSession.ControlAction.DESTROY;
        msg.needResult = false;
        msg.packageName = controller.getPackageName();
        return msg;
    }

    /**
     * Builds the reply to a command that had needResult set; action is left null so fill omits it,
     * and only sessionId and result identify the reply.
     */
    public static MediaSessionControlMessage generateResultMsg(long sessionId, boolean result) {
        MediaSessionControlMessage msg = MessageFactory.obtain(MediaSessionControlMessage.class);
        msg.sessionId = sessionId;
        msg.action = null;
        msg.needResult = false;
        msg.result = result;
        return msg;
    }

    public static MediaSessionControlMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        MirrorMediaSession.SessionControlMessage pbMsg = MirrorMediaSession.SessionControlMessage.parseFrom(buffer);
        // Parsed messages are created with new instead of being taken from the pool.
        MediaSessionControlMessage msg = new MediaSessionControlMessage();
        msg.sessionId = pbMsg.getSessionId();
        msg.action = pbMsg.getAction();
        msg.position = pbMsg.getPosition();
        msg.packageName = pbMsg.getPackageName();
        msg.needResult = pbMsg.getNeedResult();
        msg.result = pbMsg.getResult();
        return msg;
    }

    /**
     * A null action or packageName is skipped rather than set, because protobuf builder setters
     * reject null; the field then keeps its proto default.
     */
    public void fill(MirrorMediaSession.SessionControlMessage.Builder builder) {
        builder.setSessionId(sessionId);
        if (action != null) {
            builder.setAction(action);
        }
        builder.setPosition(position);
        if (packageName != null) {
            builder.setPackageName(packageName);
        }
        builder.setNeedResult(needResult);
        builder.setResult(result);
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Clears sessionId, position and packageName before pool reuse; each of the three generate
     * methods sets action and needResult again after obtain.
     */
    @Override
    public void onRecycle() {
        setSessionId(0);
        position = 0;
        packageName = null;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaSessionControlMessage{" +
                "sessionId=" + sessionId +
                ", action=" + action +
                ", position=" + position +
                ", pn=" + packageName +
                ", needResult=" + needResult +
                ", result=" + result +
                "}";
    }
}
