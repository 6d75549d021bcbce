/*
 * Holds a relayed app intent, made of a target package list, a signature, a URI, a source package
 * and a session id, and converts it to and from a RelayAppIntent ProtoIntent. parse fills a new
 * instance from bytes, fill writes the non-null fields into a builder, and getDataBundle exposes
 * only the URI as an Android Bundle.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.Bundle;

import com.xiaomi.mirror.message.proto.RelayAppIntent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RelayAppIntentMessage implements SessionMessage {
    public List<String> targetPkgs = new ArrayList<>();
    public String signature;
    public String uri;
    public String packageName;
    public long sessionId;

    /**
     * parse bytes into RelayAppIntentMessage
     */
    public static RelayAppIntentMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        // Unset protobuf strings read back as empty strings, not null, so every String field is
        // non-null after parse.
        RelayAppIntent.ProtoIntent intentProto = RelayAppIntent.ProtoIntent.parseFrom(buffer);
        RelayAppIntentMessage message = new RelayAppIntentMessage();
        // Entries are copied in wire order, duplicates included.
        for (int i = 0; i < intentProto.getAppListCount(); i++) {
            String intentPkgUid = intentProto.getAppList(i);
            message.targetPkgs.add(intentPkgUid);
        }
        message.signature = intentProto.getSignature();
        message.uri = intentProto.getUri();
        message.packageName = intentProto.getPkg();
        message.sessionId = intentProto.getSessionId();
        return message;
    }

    /**
     * Null fields are skipped because protobuf setters throw a NullPointerException on null;
     * sessionId is a primitive and is always written.
     */
    public void fill(RelayAppIntent.ProtoIntent.Builder builder) {
        if (targetPkgs != null) {
            builder.addAllAppList(targetPkgs);
        }
        if (signature != null) {
            builder.setSignature(signature);
        }
        if (uri != null) {
            builder.setUri(uri);
        }
        if (packageName != null) {
            builder.setPkg(packageName);
        }
        builder.setSessionId(sessionId);
    }

    @Override
    public int getClassType() {
        return 46;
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
     * Only the URI goes into the bundle, under relay_intent_uri; the package list, signature and
     * session id are left out.
     */
    public Bundle getDataBundle() {
        Bundle ret = new Bundle();
        ret.putString("relay_intent_uri", uri);
        return ret;
    }

    @Override
    public String toString() {
        // The URI is replaced by a fixed placeholder and the signature by whether it is set, so
        // the log shows neither value.
        return "RelayAppIntentMessage{" +
                "targetPkgs='" + targetPkgs + '\'' +
                ", sign='" + (signature != null) + '\'' +
                ", uri='" + "HIDE_URI" + '\'' +
                ", packageName='" + packageName + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
