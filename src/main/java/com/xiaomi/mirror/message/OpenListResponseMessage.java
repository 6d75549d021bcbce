/*
 * Carries the reply to an open-with request: the app choices offered by the other side, tied to a
 * session id. parse turns each protobuf AppData entry into an Android Bundle and collects them in
 * options. Nothing is written back out, since fill leaves the builder untouched.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.OpenWith;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.stream.Collectors;

import app.mirror.util.ImageUtils;

public class OpenListResponseMessage implements SessionMessage {
    /**
     * Set only by parse; an instance created with new keeps null here.
     */
    public ArrayList<Bundle> options;
    long sessionId;

    public static OpenListResponseMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        OpenWith.ProtoOpenWithResponse response = OpenWith.ProtoOpenWithResponse.parseFrom(byteBuffer);
        OpenListResponseMessage message = new OpenListResponseMessage();
        message.setSessionId(response.getSessionId());
        message.options = new ArrayList<>(response.getAppListCount());
        for (int i = 0; i < response.getAppListCount(); i++) {
            OpenWith.ProtoOpenWithResponse.AppData appList = response.getAppList(i);
            // Each Bundle uses the keys "id", "title" and "icon"; the protobuf name field is
            // stored under "title".
            Bundle bundle = new Bundle();
            bundle.putString("id", appList.getId());
            bundle.putString("title", appList.getName());
            // The icon bytes are turned into a Parcelable by ImageUtils.decodeBytes before being
            // stored.
            bundle.putParcelable("icon", ImageUtils.decodeBytes(appList.getIcon()));
            message.options.add(bundle);
        }

        return message;
    }

    public void fill(OpenWith.ProtoOpenWithResponse.Builder builder) {
    }

    @Override
    public int getClassType() {
        return 45;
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
    @NonNull
    public String toString() {
        // Relies on options being non-null, which holds only for instances returned by parse.
        return "openListResponse{" +
                "sessionId=" + sessionId +
                ", options={" + options.stream().map(Object::toString).collect(Collectors.joining(", "))
                + "}}";
    }
}
