/*
 * Carries one named edit item between devices: name, download URL, optional separate upload URL,
 * screen id and app id, mapped to and from ProtoEdit. editMessage builds an outgoing message with
 * no upload URL. fill then sends the download URL in its place, and parse turns an equal pair back
 * into a null uploadUrl. Through this round trip, "no separate upload URL" survives a transfer as
 * null.
 */
package com.xiaomi.mirror.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Edit;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EditMessage implements SessionMessage {
    long sessionId;
    public String name;
    public String url;
    public String uploadUrl;
    public int screenId;
    public String appId;

    @Override
    public int getClassType() {
        // Fixed type tag for this class.
        return 30;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * uploadUrl stays null here, so fill will send url as the upload URL too.
     */
    public static EditMessage editMessage(String name, String url, int screenId, String appId) {
        EditMessage message = new EditMessage();
        message.name = name;
        message.url = url;
        message.screenId = screenId;
        message.appId = appId;
        return message;
    }

    public static EditMessage parse(ByteBuffer buffer) throws IOException {
        Edit.ProtoEdit edit = Edit.ProtoEdit.parseFrom(buffer);
        EditMessage message = new EditMessage();
        message.sessionId = edit.getSessionId();
        message.name = edit.getName();
        message.url = edit.getDownloadUrl();
        message.uploadUrl = edit.getUploadUrl();
        message.screenId = edit.getScreenId();
        // an upload URL equal to the download URL is treated as unset
        if (TextUtils.equals(message.url, message.uploadUrl)) {
            message.uploadUrl = null;
        }
        message.appId = edit.getAppId();
        return message;
    }

    /**
     * name and url must be non-null, because protobuf string setters reject null. Only uploadUrl
     * and appId have fallbacks. For example, url "u" with no uploadUrl writes "u" to both URL
     * fields.
     */
    public void fill(Edit.ProtoEdit.Builder builder) {
        builder.setSessionId(getSessionId())
                .setName(name)
                .setDownloadUrl(url)
                .setUploadUrl(uploadUrl != null ? uploadUrl : url)
                        .setScreenId(screenId)
                                .setAppId(appId != null? appId : "");
    }

    @NonNull
    @Override
    public String toString() {
        // appId is not printed.
        return "edit{" +
                "sessionId=" + getSessionId() +
                ", name=" + name +
                ", url=" + url +
                ", uploadUrl=" + uploadUrl +
                ", screenId=" + screenId +
                '}';
    }
}
