/*
 * Models a picture message, either a screenshot or a photo, with a thumbnail, app icon, title,
 * text, top activity and attached clip data. It converts these to and from the
 * SyncPicture.ProtoPicture protobuf. parse decodes a buffer into a new instance and decodes the
 * nested clip data through ClipDataMessage.parse. fill writes the fields back into a
 * caller-supplied builder and takes the clip data as a separate builder. The two factory methods
 * only preset type.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.SyncPicture;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

public class PictureMessage implements SessionMessage {

    /**
     * These are the only type values fill accepts; they map to the protobuf enum by name in fill's
     * switch.
     */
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

    /**
     * Only type is set here. Every other field stays null or zero until the caller assigns it, and
     * fill skips the null ones.
     */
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
        SyncPicture.ProtoPicture picture = SyncPicture.ProtoPicture.parseFrom(buffer);
        PictureMessage message = new PictureMessage();
        message.sessionId = picture.getSessionId();
        message.timestamp = picture.getTimestamp();
        message.title = picture.getTitle();
        message.text = picture.getText();
        message.thumbnail = picture.getThumbnail();
        message.appIcon = picture.getAppIcon();
        // The raw enum number is stored unchecked. A value other than PRINT_SCREEN or TAKE_PHOTO
        // survives parsing, but it makes fill return without writing anything.
        message.type = picture.getTypeValue();
        message.topActivity = picture.getTopActivity();

        // getData returns the default instance when the field is absent, so ClipDataMessage.parse
        // receives an empty message rather than null.
        message.clipData = ClipDataMessage.parse(picture.getData());
        return message;
    }

    /**
     * Sets type, then data if clipDataBuilder is non-null, then the other fields. For an unknown
     * type it returns before touching builder, leaving it unchanged.
     */
    public void fill(SyncPicture.ProtoPicture.Builder builder, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        switch (type) {
            case PRINT_SCREEN:
                builder.setType(SyncPicture.ProtoPicture.Type.PRINT_SCREEN);
                break;
            case TAKE_PHOTO:
                builder.setType(SyncPicture.ProtoPicture.Type.TAKE_PHOTO);
                break;
            default:
                // Unknown type: nothing is filled
                return;
        }

        // With a null clipDataBuilder, data keeps whatever the builder already holds.
        if (clipDataBuilder != null) {
            builder.setData(clipDataBuilder);
        }

        fill(builder);
    }

    /**
     * Protobuf setters throw NullPointerException on null, which is why each object field is
     * checked. sessionId and timestamp are primitives and are always written.
     */
    private void fill(SyncPicture.ProtoPicture.Builder builder) {
        builder.setSessionId(sessionId);
        builder.setTimestamp(timestamp);

        if (title != null) {
            builder.setTitle(title);
        }

        if (text != null) {
            builder.setText(text);
        }

        if (thumbnail != null) {
            builder.setThumbnail(thumbnail);
        }

        if (appIcon != null) {
            builder.setAppIcon(appIcon);
        }

        if (topActivity != null) {
            builder.setTopActivity(topActivity);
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
