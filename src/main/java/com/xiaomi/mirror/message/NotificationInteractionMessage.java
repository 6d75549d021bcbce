/*
 * Carries a user's action on a mirrored notification: a reply, a button press, a click, opening on
 * a new screen, or deleting one message, a group or all of them. parse maps the proto interaction
 * type onto the int TYPE codes and copies the four string fields. fill maps the type back into a
 * builder and writes it along with the message id and group.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.NotificationInteraction.ProtoNotificationInteraction;

import java.nio.ByteBuffer;

public class NotificationInteractionMessage implements Message {

    /**
     * The codes start at 1, so 0, the type field's default, matches none of them.
     */
    public static final int TYPE_REPLY = 1;
    public static final int TYPE_BUTTON_ACTION = 2;
    public static final int TYPE_DELETE_MSG = 3;
    public static final int TYPE_DELETE_GROUP = 4;
    public static final int TYPE_DELETE_ALL = 5;
    public static final int TYPE_MSG_CLICK = 6;
    public static final int TYPE_MSG_NEW_SCREEN = 7;

    public int type;

    public String messageId;
    public String buttonId;
    public String replyText;
    public String group;

    public static NotificationInteractionMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        ProtoNotificationInteraction proto = ProtoNotificationInteraction.parseFrom(byteBuffer);
        NotificationInteractionMessage message = new NotificationInteractionMessage();
        // An interaction type outside the seven known ones, including UNRECOGNIZED, leaves type at
        // 0.
        switch (proto.getType()) {
            case MSG_CLICK:
                message.type = TYPE_MSG_CLICK;
                break;
            case REPLY:
                message.type = TYPE_REPLY;
                break;
            case BUTTON_ACTION:
                message.type = TYPE_BUTTON_ACTION;
                break;
            case DELETE_MSG:
                message.type = TYPE_DELETE_MSG;
                break;
            case DELETE_GROUP:
                message.type = TYPE_DELETE_GROUP;
                break;
            case DELETE_ALL:
                message.type = TYPE_DELETE_ALL;
                break;
            case MSG_NEW_SCREEN:
                message.type = TYPE_MSG_NEW_SCREEN;
                break;
            default:
                break;
        }
        // Protobuf string getters return an empty string rather than null for unset fields, so all
        // four strings are non-null after parse.
        message.messageId = proto.getMessageId();
        message.buttonId = proto.getButtonId();
        message.replyText = proto.getReplyText();
        message.group = proto.getGroup();
        return message;
    }

    @Override
    public int getClassType() {
        return 27;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationInteractionMessage{");
        sb.append("type=").append(type);
        sb.append(", messageId='").append(messageId).append('\'');
        sb.append(", buttonId='").append(buttonId).append('\'');
        sb.append(", replyText='").append(replyText).append('\'');
        sb.append(", group='").append(group).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reverses the mapping in parse. TYPE_BUTTON_ACTION and any unknown value, including 0, both
     * fall to BUTTON_ACTION, so a message whose type was never set is sent as a button action.
     * buttonId and replyText are not written here.
     */
    public void fill(ProtoNotificationInteraction.Builder builder) {
        ProtoNotificationInteraction.InteractionType type;
        switch (this.type) {
            case TYPE_REPLY:
                type = ProtoNotificationInteraction.InteractionType.REPLY;
                break;
            case TYPE_DELETE_MSG:
                type = ProtoNotificationInteraction.InteractionType.DELETE_MSG;
                break;
            case TYPE_DELETE_GROUP:
                type = ProtoNotificationInteraction.InteractionType.DELETE_GROUP;
                break;
            case TYPE_DELETE_ALL:
                type = ProtoNotificationInteraction.InteractionType.DELETE_ALL;
                break;
            case TYPE_MSG_CLICK:
                type = ProtoNotificationInteraction.InteractionType.MSG_CLICK;
                break;
            case TYPE_MSG_NEW_SCREEN:
                type = ProtoNotificationInteraction.InteractionType.MSG_NEW_SCREEN;
                break;
            default:
                type = ProtoNotificationInteraction.InteractionType.BUTTON_ACTION;
                break;
        }
        builder.setType(type).setMessageId(messageId);
        // Generated protobuf setters reject null strings, so group is written only when it is set.
        // When group is left unset, the receiver reads an empty group.
        if (group != null) {
            builder.setGroup(group);
        }
    }
}
