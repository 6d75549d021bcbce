/*
 * Converts the mouse pointer icon between its protobuf form and Android pointer icon type codes.
 * parse maps arrow and text onto android.view.PointerIcon constants and treats custom or
 * unrecognized types as a bitmap decoded from the sent bytes. fill does the reverse, encoding the
 * bitmap with ImageUtils.toPngBytes. The invertColor flag is copied in both directions for every
 * type.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xiaomi.mirror.message.proto.PointerIcon;

import java.nio.ByteBuffer;

import app.mirror.util.ImageUtils;

public class PointerIconMessage implements Message {
    /**
     * Holds an android.view.PointerIcon TYPE_ constant, not the protobuf enum.
     */
    public int type;
    public Bitmap customIcon;
    public boolean invertColor;

    public static PointerIconMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        PointerIcon.ProtoPointerIcon icon = PointerIcon.ProtoPointerIcon.parseFrom(byteBuffer);
        PointerIconMessage message = new PointerIconMessage();
        switch (icon.getType()) {
            case ARROW:
                message.type = android.view.PointerIcon.TYPE_ARROW;
                break;
            case TEXT:
                message.type = android.view.PointerIcon.TYPE_TEXT;
                break;
            // UNRECOGNIZED falls in with CUSTOM, so an unknown type is shown as a custom bitmap.
            // BitmapFactory returns null when the bytes cannot be decoded, for example when no
            // icon bytes were sent, leaving customIcon null.
            case CUSTOM:
            case UNRECOGNIZED:
                message.type = android.view.PointerIcon.TYPE_CUSTOM;
                byte[] bytes = icon.getCustomIcon().toByteArray();
                message.customIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                break;
        }

        message.invertColor = icon.getInvertColor();
        return message;
    }

    /**
     * Every type other than arrow and text, including the 0 of a fresh instance, is sent as
     * CUSTOM. The icon bytes are added only when a bitmap exists, so a CUSTOM without one carries
     * an empty icon, which the receiver's parse decodes to null.
     */
    public void fill(PointerIcon.ProtoPointerIcon.Builder builder) {
        switch (this.type) {
            case android.view.PointerIcon.TYPE_ARROW:
                builder.setType(PointerIcon.ProtoPointerIcon.Type.ARROW);
                break;
            case android.view.PointerIcon.TYPE_TEXT:
                builder.setType(PointerIcon.ProtoPointerIcon.Type.TEXT);
                break;
            default:
                builder.setType(PointerIcon.ProtoPointerIcon.Type.CUSTOM);
                if (this.customIcon != null) {
                    builder.setCustomIcon(ImageUtils.toPngBytes(this.customIcon));
                }
                break;
        }
        // Written after the switch so the flag is sent for every type.
        builder.setInvertColor(this.invertColor);
    }

    @Override
    public int getClassType() {
        return 41;
    }
}
