/*
 * Holds a relayed browser page, made of a URL, a URL type, a cookie, a target package list, a
 * source package and a session id, and converts it to and from a RelayBrowser ProtoBrowser. parse
 * fills a new instance from bytes, fill writes it into a builder, and getDataBundle passes the URL
 * fields and the cookie to Android code as a Bundle.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.Bundle;

import com.xiaomi.mirror.message.proto.RelayBrowser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RelayBrowserMessage implements SessionMessage {
    public int urlType;
    public String url;
    public String cookie;
    public List<String> targetPkgs = new ArrayList<>();
    public String packageName;
    public long sessionId;

    /**
     * A malformed buffer throws before any instance is made, and unset strings parse to empty
     * strings, so url, cookie and packageName are never null afterwards.
     */
    public static RelayBrowserMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RelayBrowser.ProtoBrowser browserProto = RelayBrowser.ProtoBrowser.parseFrom(buffer);
        RelayBrowserMessage message = new RelayBrowserMessage();
        message.url = browserProto.getUrl();
        message.urlType = browserProto.getUrlType();
        message.cookie = browserProto.getCookie();
        for (int i = 0; i < browserProto.getAppListCount(); i++) {
            String appPkgUid = browserProto.getAppList(i);
            message.targetPkgs.add(appPkgUid);
        }
        message.packageName = browserProto.getPkg();
        message.sessionId = browserProto.getSessionId();
        return message;
    }

    /**
     * urlType and sessionId are primitives and are always written; null strings and a null list
     * are skipped because protobuf setters reject null.
     */
    public void fill(RelayBrowser.ProtoBrowser.Builder builder) {
        builder.setUrlType(urlType);
        if (url != null) {
            builder.setUrl(url);
        }
        if (cookie != null) {
            builder.setCookie(cookie);
        }
        if (targetPkgs != null) {
            builder.addAllAppList(targetPkgs);
        }
        if (packageName != null) {
            builder.setPkg(packageName);
        }
        builder.setSessionId(sessionId);
    }

    @Override
    public int getClassType() {
        return 48;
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
     * The keys are relay_browser_url_type, relay_browser_url and relay_browser_cookie, and
     * targetPkgs, packageName and sessionId are left out. putString accepts null, so a null field
     * on an instance built in code passes through as null.
     */
    public Bundle getDataBundle() {
        Bundle ret = new Bundle();
        ret.putInt("relay_browser_url_type", urlType);
        ret.putString("relay_browser_url", url);
        ret.putString("relay_browser_cookie", cookie);
        return ret;
    }

    @Override
    public String toString() {
        // Prints every field in full, url and cookie included.
        return "RelayBrowserMessage{" +
                "urlType='" + urlType + '\'' +
                ", url='" + url + '\'' +
                ", cookie='" + cookie + '\'' +
                ", targetPkgs='" + targetPkgs + '\'' +
                ", packageName='" + packageName + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
