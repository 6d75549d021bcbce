package com.xiaomi.mirror.message;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.SyncPicture;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * Picture message sent within a session. type must be PRINT_SCREEN or TAKE_PHOTO for fill to write
 * anything.
 */
public class PictureMessage implements SessionMessage {

    public static final int PRINT_SCREEN = 0;
    public static final int TAKE_PHOTO = 1;

    public int type;


    public ByteString thumbnail;
    public ByteString appIcon;
    public long sessionId;
    public Terminal terminal;
    public String topActivity;
    public String title;
    public String text;
    public ClipDataMessage clipData;

    public long timestamp;

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public static PictureMessage generatePhotoMsg() {
        PictureMessage photoMsg = new PictureMessage();
        photoMsg.type = TAKE_PHOTO;
        return photoMsg;
    }

    public static PictureMessage generateScreenshotMsg() {
        PictureMessage photoMsg = new PictureMessage();
        photoMsg.type = PRINT_SCREEN;
        return photoMsg;
    }

    public static PictureMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        SyncPicture.ProtoPicture p = SyncPicture.ProtoPicture.parseFrom(buffer);
        PictureMessage message = new PictureMessage();
        message.sessionId = p.getSessionId();
        message.timestamp = p.getTimestamp();
        message.title = p.getTitle();
        message.text = p.getText();
        message.thumbnail = p.getThumbnail();
        message.appIcon = p.getAppIcon();
        // The raw enum number is copied, so an unrecognised value can land in type. A later fill
        // would then write nothing.
        message.type = p.getTypeValue();
        message.topActivity = p.getTopActivity();

        message.clipData = ClipDataMessage.parse(p.getData());
        return message;
    }

    /**
     * Sets type, then data if clipDataBuilder is non-null, then the other fields. For an unknown
     * type it returns before touching b, leaving it unchanged.
     */
    public void fill(SyncPicture.ProtoPicture.Builder b, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        switch (type) {
            case PRINT_SCREEN:
                b.setType(SyncPicture.ProtoPicture.Type.PRINT_SCREEN);
                break;
            case TAKE_PHOTO:
                b.setType(SyncPicture.ProtoPicture.Type.TAKE_PHOTO);
                break;
            default:
                // Unknown type: nothing is filled
                return;
        }

        if (clipDataBuilder != null) {
            b.setData(clipDataBuilder);
        }

        fill(b);
    }

    /**
     * Protobuf builder setters reject null, so null fields are skipped and stay at their defaults.
     * Session id and timestamp are always written, zero included.
     */
    private void fill(SyncPicture.ProtoPicture.Builder b) {
        b.setSessionId(sessionId);
        b.setTimestamp(timestamp);

        if (title != null) {
            b.setTitle(title);
        }

        if (text != null) {
            b.setText(text);
        }

        if (thumbnail != null) {
            b.setThumbnail(thumbnail);
        }

        if (appIcon != null) {
            b.setAppIcon(appIcon);
        }

        if (topActivity != null) {
            b.setTopActivity(topActivity);
        }
    }

    @Override
    public String toString() {
        return "PictureMessage{" +
                "type=" + type +
                ", sessionId=" + sessionId +
                ", thumbnail=" + thumbnail +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }

    @Override
    public int getClassType() {
        return 37;
    }
}
