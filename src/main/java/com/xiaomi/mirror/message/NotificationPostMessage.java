/*
 * Converts a phone notification between the protobuf ProtoNotification and a plain object with
 * public fields and int codes. The static parse reads a buffer and maps each protobuf enum onto
 * the int constants below, while fill goes the other way into a caller-supplied builder, skipping
 * optional fields that are null. The nested Message and Button types follow the same parse/fill
 * pair and are driven by the outer loops. The Builder is a second way to assemble an instance
 * locally before calling fill.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.Notification;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Inside this class the simple name Message means the nested class declared below, so the
 * interface is named in full here.
 */
public class NotificationPostMessage implements com.xiaomi.mirror.message.Message {
    /**
     * Int codes stored in style; fill turns any value outside 1 to 7, such as the 0 of an unset
     * field, into the NORMAL protobuf style.
     */
    public static final int STYLE_NORMAL = 1;
    public static final int STYLE_BIG_PICTURE = 2;
    public static final int STYLE_BIG_TEXT = 3;
    public static final int STYLE_INBOX = 4;
    public static final int STYLE_MESSAGING = 5;
    public static final int STYLE_MEDIA = 6;
    public static final int STYLE_CUSTOMIZE = 7;

    /**
     * Int codes stored in importance; unknown values on either side collapse to the DEFAULT level.
     */
    public static final int IMPORTANCE_HIGH = 1;
    public static final int IMPORTANCE_DEFAULT = 2;
    public static final int IMPORTANCE_LOW = 3;
    public static final int IMPORTANCE_MIN = 4;

    /**
     * Codes for Button.type; a Button whose type is neither is written as ACTION.
     */
    public static final int BUTTON_ACTION = 1;
    public static final int BUTTON_REPLY = 2;

    /**
     * A verification code travels as RELAY_VERIFY_CODE both ways, any other relay style as
     * RELAY_NORMAL.
     */
    public static final int STYLE_RELAY_NORMAL = 1;
    public static final int STYLE_RELAY_VERIFY_CODE = 2;

    public String id;
    public ByteString smallIcon;
    public String appName;
    public long when;
    public ByteString largeIcon;
    public String title;
    public String text;
    public int style;
    public ByteString bigPicture;
    public String bigText;
    public List<String> lines;
    /**
     * Entries of the nested Message class, used for the messaging style conversation lines.
     */
    public List<Message> messages;
    public List<Button> buttons;
    public int importance;
    public String group;
    public boolean openable;
    public boolean ongoing;
    public int relayStyle;
    public String relayMessage;

    /**
     * Every enum is mapped to an int code, scalars are copied, and repeated fields are rebuilt as
     * new ArrayLists. Parsed strings and byte fields come from protobuf getters, which return
     * empty values rather than null for absent fields, so a parsed instance has no null strings,
     * icons or lists. InvalidProtocolBufferException from parseFrom is passed to the caller.
     */
    public static NotificationPostMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        Notification.ProtoNotification notification = Notification.ProtoNotification.parseFrom(byteBuffer);
        NotificationPostMessage message = new NotificationPostMessage();
        switch (notification.getStyle()) {
            case NORMAL:
                message.style = STYLE_NORMAL;
                break;
            case BIG_PICTURE:
                message.style = STYLE_BIG_PICTURE;
                break;
            case BIG_TEXT:
                message.style = STYLE_BIG_TEXT;
                break;
            case INBOX:
                message.style = STYLE_INBOX;
                break;
            case MESSAGING:
                message.style = STYLE_MESSAGING;
                break;
            case MEDIA:
                message.style = STYLE_MEDIA;
                break;
            case CUSTOMIZE:
                message.style = STYLE_CUSTOMIZE;
                break;
            // Covers UNRECOGNIZED and any style number this code does not know, so an unknown
            // style is shown as normal.
            default:
                message.style = STYLE_NORMAL;
                break;
        }

        switch (notification.getImportance()) {
            case HIGH:
                message.importance = IMPORTANCE_HIGH;
                break;
            case LOW:
                message.importance = IMPORTANCE_LOW;
                break;
            case MIN:
                message.importance = IMPORTANCE_MIN;
                break;
            // DEFAULT shares the fallback branch, so UNRECOGNIZED also becomes IMPORTANCE_DEFAULT.
            case DEFAULT:
            default:
                message.importance = IMPORTANCE_DEFAULT;
                break;
        }

        message.id = notification.getId();
        message.appName = notification.getAppName();
        message.when = notification.getWhen();
        message.openable = notification.getOpenable();
        message.ongoing = notification.getOngoing();
        message.smallIcon = notification.getSmallIcon();
        message.largeIcon = notification.getLargeIcon();
        message.title = notification.getTitle();
        message.text = notification.getText();
        message.bigPicture = notification.getBigPicture();
        message.bigText = notification.getBigText();
        message.group = notification.getGroup();

        // Presized to the repeated count; a notification without lines gives an empty list, not
        // null.
        message.lines = new ArrayList<>(notification.getLinesCount());
        for (int i = 0; i < notification.getLinesCount(); i++) {
            message.lines.add(notification.getLines(i));
        }

        message.messages = new ArrayList<>(notification.getMessageCount());
        for (int i = 0; i < notification.getMessageCount(); i++) {
            // Each protobuf message is converted by the nested Message.parse, keeping the wire
            // order.
            message.messages.add(Message.parse(notification.getMessage(i)));
        }

        message.buttons = new ArrayList<>(notification.getButtonCount());
        for (int i = 0; i < notification.getButtonCount(); i++) {
            message.buttons.add(Button.parse(notification.getButton(i)));
        }

        // Only RELAY_VERIFY_CODE is distinguished; every other wire value, including an unset one,
        // reads as STYLE_RELAY_NORMAL.
        message.relayStyle = notification.getRelayStyle() == Notification.ProtoNotification.RelayStyle.RELAY_VERIFY_CODE
                ? STYLE_RELAY_VERIFY_CODE : STYLE_RELAY_NORMAL;
        message.relayMessage = notification.getRelayMessage();
        return message;
    }

    /**
     * Reverse of parse, writing into a builder the caller owns and later builds. Unlike the
     * optional fields below, id and appName are passed to the builder without a null check. A
     * value made by Builder with no style or importance set holds 0 for both, which the two
     * switches turn into NORMAL and DEFAULT.
     */
    public void fill(Notification.ProtoNotification.Builder builder) {
        Notification.ProtoNotification.Style style;
        switch (this.style) {
            case STYLE_NORMAL:
                style = Notification.ProtoNotification.Style.NORMAL;
                break;
            case STYLE_BIG_PICTURE:
                style = Notification.ProtoNotification.Style.BIG_PICTURE;
                break;
            case STYLE_BIG_TEXT:
                style = Notification.ProtoNotification.Style.BIG_TEXT;
                break;
            case STYLE_INBOX:
                style = Notification.ProtoNotification.Style.INBOX;
                break;
            case STYLE_MESSAGING:
                style = Notification.ProtoNotification.Style.MESSAGING;
                break;
            case STYLE_MEDIA:
                style = Notification.ProtoNotification.Style.MEDIA;
                break;
            case STYLE_CUSTOMIZE:
                style = Notification.ProtoNotification.Style.CUSTOMIZE;
                break;
            // Reached by 0 or any code above 7; such a value does not survive a round trip, for
            // example style 9 is sent as NORMAL and parses back as 1.
            default:
                style = Notification.ProtoNotification.Style.NORMAL;
                break;
        }

        Notification.ProtoNotification.Importance importance;
        switch (this.importance) {
            case IMPORTANCE_HIGH:
                importance = Notification.ProtoNotification.Importance.HIGH;
                break;
            case IMPORTANCE_DEFAULT:
                importance = Notification.ProtoNotification.Importance.DEFAULT;
                break;
            case IMPORTANCE_LOW:
                importance = Notification.ProtoNotification.Importance.LOW;
                break;
            case IMPORTANCE_MIN:
                importance = Notification.ProtoNotification.Importance.MIN;
                break;
            default:
                importance = Notification.ProtoNotification.Importance.DEFAULT;
                break;
        }

        // The builder setters return the builder, so these mandatory fields are chained in one
        // statement.
        builder.setId(this.id)
                .setAppName(this.appName)
                .setWhen(this.when)
                .setOpenable(this.openable)
                .setOngoing(this.ongoing)
                .setStyle(style)
                .setImportance(importance);

        // Optional fields are written only when set, so a null here leaves the protobuf field at
        // its default and parse will read an empty value, not null.
        if (this.smallIcon != null) {
            builder.setSmallIcon(this.smallIcon);
        }

        if (this.largeIcon != null) {
            builder.setLargeIcon(this.largeIcon);
        }

        if (this.title != null) {
            builder.setTitle(this.title);
        }

        if (this.text != null) {
            builder.setText(this.text);
        }

        if (this.bigPicture != null) {
            builder.setBigPicture(this.bigPicture);
        }

        if (this.bigText != null) {
            builder.setBigText(this.bigText);
        }

        if (this.group != null) {
            builder.setGroup(this.group);
        }

        // addLines appends, so a builder that already holds lines keeps them in front of these.
        if (this.lines != null) {
            for (String line : this.lines) {
                builder.addLines(line);
            }
        }

        // One sub-builder is reused for all entries. clear() must run before each fill because
        // Message.fill only sets non-null fields; without it, an entry with a null sender would
        // inherit the previous entry's sender.
        if (this.messages != null) {
            Notification.ProtoNotification.Message.Builder messageBuilder = Notification.ProtoNotification.Message.newBuilder();
            for (Message message : this.messages) {
                messageBuilder.clear();
                message.fill(messageBuilder);
                builder.addMessage(messageBuilder.build());
            }
        }

        if (this.buttons != null) {
            // Same reuse-and-clear pattern as messages; Button.fill always sets id and type, but
            // text would otherwise carry over when null.
            Notification.ProtoNotification.Button.Builder buttonBuilder = Notification.ProtoNotification.Button.newBuilder();
            for (Button button : this.buttons) {
                buttonBuilder.clear();
                button.fill(buttonBuilder);
                builder.addButton(buttonBuilder.build());
            }
        }

        // Relay style and relay message are written together, and only when relayMessage is
        // non-null.
        Notification.ProtoNotification.RelayStyle relayStyle = this.relayStyle == STYLE_RELAY_VERIFY_CODE
                ? Notification.ProtoNotification.RelayStyle.RELAY_VERIFY_CODE : Notification.ProtoNotification.RelayStyle.RELAY_NORMAL;
        if (relayStyle != null && this.relayMessage != null) {
            builder.setRelayStyle(relayStyle).setRelayMessage(this.relayMessage);
        }
    }


    @Override
    public int getClassType() {
        return 26;
    }

    /**
     * One line of a messaging style conversation: text, a time string and a sender name.
     */
    public static class Message {
        public String text;
        public String time;
        public String sender;

        /**
         * Copies the three strings; protobuf getters give empty strings for absent fields.
         */
        public static Message parse(Notification.ProtoNotification.Message message) {
            Message notificationMessage = new Message();
            notificationMessage.text = message.getText();
            notificationMessage.time = message.getTime();
            notificationMessage.sender = message.getSender();
            return notificationMessage;
        }

        /**
         * Writes only non-null fields, so the caller must hand in a cleared builder to avoid
         * keeping values from earlier use.
         */
        public void fill(Notification.ProtoNotification.Message.Builder builder) {
            if (this.text != null) {
                builder.setText(this.text);
            }
            if (this.time != null) {
                builder.setTime(this.time);
            }
            if (this.sender != null) {
                builder.setSender(this.sender);
            }
        }
    }

    /**
     * Action button attached to the notification; type holds BUTTON_ACTION or BUTTON_REPLY.
     */
    public static class Button {
        public String id;
        public int type;
        public String text;

        public static Button parse(Notification.ProtoNotification.Button button) {
            Button notificationButton = new Button();
            notificationButton.id = button.getId();
            notificationButton.text = button.getText();
            switch (button.getType()) {
                case ACTION:
                    notificationButton.type = BUTTON_ACTION;
                    break;
                case REPLY:
                    notificationButton.type = BUTTON_REPLY;
                    break;
                // An unknown wire type leaves type at 0, which fill later sends as ACTION.
                default:
                    break;
            }
            return notificationButton;
        }

        public void fill(Notification.ProtoNotification.Button.Builder builder) {
            // ACTION is preset so any type outside the two cases, such as 0, still yields a valid
            // enum value.
            Notification.ProtoNotification.ButtonType buttonType = Notification.ProtoNotification.ButtonType.ACTION;
            switch (this.type) {
                case BUTTON_ACTION:
                    buttonType = Notification.ProtoNotification.ButtonType.ACTION;
                    break;
                case BUTTON_REPLY:
                    buttonType = Notification.ProtoNotification.ButtonType.REPLY;
                    break;
            }

            // id is set without a null check, text only when present.
            builder.setId(this.id)
                    .setType(buttonType);
            if (this.text != null) {
                builder.setText(this.text);
            }
        }
    }

    @Override
    public String toString() {
        // title, text, bigText, lines and messages are replaced by fixed placeholder words, so
        // their content never appears in the string. buttons is printed with Button's inherited
        // Object.toString, giving class names and hash codes rather than fields.
        return "NotificationPostMessage{" +
                "id='" + id + '\'' +
                ", smallIcon=" + smallIcon +
                ", appName='" + appName + '\'' +
                ", when=" + when +
                ", largeIcon=" + largeIcon +
                ", title='" + "HIDE title" + '\'' +
                ", text='" + "HIDE text" + '\'' +
                ", style=" + style +
                ", bigPicture=" + bigPicture +
                ", bigText='" + "HIDE bigText" + '\'' +
                ", lines=" + "HIDE lines" +
                ", messages=" + "HIDE messages" +
                ", buttons=" + buttons +
                ", importance=" + importance +
                ", group='" + group +
                ", openable='" + openable +
                ", ongoing='" + ongoing +
                ", relayStyle=" + relayStyle +
                ", relayMessage='" + relayMessage + '\'' +
                '}';
    }

    /**
     * Mutable staging area with the same fields as the outer class; each setter returns this for
     * chaining. Fields never set stay null, 0 or false.
     */
    public static final class Builder {
        private String id;
        private ByteString smallIcon;
        private String appName;
        private long when;
        private ByteString largeIcon;
        private String title;
        private String text;
        private int style;
        private ByteString bigPicture;
        private String bigText;
        private List<String> lines;
        private List<Message> messages;
        private List<Button> buttons;
        private int importance;
        private String group;
        private boolean openable;
        private boolean ongoing;
        private int relayStyle;
        private String relayMessage;

        /**
         * Copies every field into a new instance. The list references are handed over as they are,
         * so the built message shares the lists passed to setLines, setMessages and setButtons.
         */
        public NotificationPostMessage build() {
            NotificationPostMessage notificationPostMessage = new NotificationPostMessage();
            notificationPostMessage.id = this.id;
            notificationPostMessage.smallIcon = this.smallIcon;
            notificationPostMessage.appName = this.appName;
            notificationPostMessage.when = this.when;
            notificationPostMessage.largeIcon = this.largeIcon;
            notificationPostMessage.title = this.title;
            notificationPostMessage.text = this.text;
            notificationPostMessage.style = this.style;
            notificationPostMessage.bigPicture = this.bigPicture;
            notificationPostMessage.bigText = this.bigText;
            notificationPostMessage.lines = this.lines;
            notificationPostMessage.messages = this.messages;
            notificationPostMessage.buttons = this.buttons;
            notificationPostMessage.importance = this.importance;
            notificationPostMessage.group = this.group;
            notificationPostMessage.openable = this.openable;
            notificationPostMessage.relayStyle = this.relayStyle;
            notificationPostMessage.relayMessage = this.relayMessage;
            notificationPostMessage.ongoing = this.ongoing;
            return notificationPostMessage;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setSmallIcon(ByteString smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setWhen(long when) {
            this.when = when;
            return this;
        }

        public Builder setLargeIcon(ByteString largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setBigPicture(ByteString bigPicture) {
            this.bigPicture = bigPicture;
            return this;
        }

        public Builder setBigText(String bigText) {
            this.bigText = bigText;
            return this;
        }

        public Builder setLines(List<String> lines) {
            this.lines = lines;
            return this;
        }

        public Builder setMessages(List<Message> messages) {
            this.messages = messages;
            return this;
        }

        public Builder setButtons(List<Button> buttons) {
            this.buttons = buttons;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        public Builder setOpenable(boolean openable) {
            this.openable = openable;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }

        public Builder setRelayStyle(int relayStyle) {
            this.relayStyle = relayStyle;
            return this;
        }

        public Builder setRelayMessage(String relayMessage) {
            this.relayMessage = relayMessage;
            return this;
        }
    }
}
