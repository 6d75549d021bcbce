/*
 * Holds one app entry shown for a remote device: device and screen ids, the process name and a
 * package name derived from it, display text, the icon as both ByteString and Bitmap, and relay
 * and handoff flags. setAll is the single bulk writer, and copyFrom goes through it. setAll fills
 * packageName from processName through MiscUtils.stripTildeSuffix instead of taking it as an
 * argument. equals and hashCode use the same nine fields and leave out processName, appName,
 * iconData and appIcon, so two entries that differ only in name text or icon compare equal.
 */
package com.xiaomi.mirror.relay;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.mirror.util.MiscUtils;

import com.google.protobuf.ByteString;

import java.util.Objects;

public class AppIconInfo {

    public String deviceId;
    public int screenId;
    public String processName;
    /**
     * setAll fills this from processName; assigning processName directly does not update it.
     */
    public String packageName;
    public String appName;
    public ByteString iconData;
    public boolean isRelay;
    public boolean isHideIcon;
    public boolean isAdvConnection;
    public String description;
    public String deviceDisplayName;
    public boolean isSupportHandoff;//是否支持接力
    public Bitmap appIcon;

    /**
     * Passes the source's fields through setAll, so packageName is re-derived from the source's
     * processName rather than copied. Returns this object, not the source.
     */
    public AppIconInfo copyFrom(AppIconInfo appIconInfo) {
        return setAll(appIconInfo.deviceId, appIconInfo.screenId, appIconInfo.processName, appIconInfo.appName, appIconInfo.iconData, appIconInfo.isRelay, appIconInfo.isHideIcon, appIconInfo.isAdvConnection, appIconInfo.description, appIconInfo.deviceDisplayName, appIconInfo.appIcon, appIconInfo.isSupportHandoff);

    }

    public String getPackageName() {
        return packageName;
    }


    //返回当前对象，以便链式调用
    public AppIconInfo setAll(String deviceId, int screenId, String processName, String appName, ByteString iconData,
                              boolean isRelay, boolean isHideIcon, boolean isAdvConnection,
                              String description, String deviceDisplayName, Bitmap appIcon, boolean isSupportHandoff) {
        this.deviceId = deviceId;
        this.screenId = screenId;
        this.processName = processName;
        this.packageName = MiscUtils.stripTildeSuffix(processName);
        this.appName = appName;
        this.iconData = iconData;
        this.isRelay = isRelay;
        this.isHideIcon = isHideIcon;
        this.isAdvConnection = isAdvConnection;
        this.description = description;
        this.deviceDisplayName = deviceDisplayName;
        this.appIcon = appIcon;
        this.isSupportHandoff = isSupportHandoff;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppIconInfo)) {
            return false;
        }
        AppIconInfo o = (AppIconInfo) obj;
        // TextUtils.equals counts two null strings as equal, so entries with no description or no
        // display name can still match.
        return TextUtils.equals(packageName, o.packageName) &&
                TextUtils.equals(deviceId, o.deviceId) &&
                (screenId == o.screenId) &&
                isRelay == o.isRelay &&
                isHideIcon == o.isHideIcon &&
                isAdvConnection == o.isAdvConnection &&
                TextUtils.equals(description, o.description) &&
                TextUtils.equals(deviceDisplayName, o.deviceDisplayName) &&
                isSupportHandoff == o.isSupportHandoff;

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal entries get equal hashes; changing
        // any of them after putting the object in a HashSet or HashMap key leaves it in the wrong
        // bucket.
        return Objects.hash(packageName, deviceId, screenId, isRelay, isHideIcon, isAdvConnection,
                description, deviceDisplayName, isSupportHandoff);
    }

    @Override
    public String toString() {
        // The label appIcon prints the iconData ByteString, not the Bitmap field.
        return "AppIconInfo{" +
                "deviceId=" + deviceId +
                ", screenId=" + screenId +
                ", processName=" + processName +
                ", packageName=" + packageName +
                ", appName=" + appName +
                ", appIcon=" + iconData +
                ", isRelay=" + isRelay +
                ", isHideIcon=" + isHideIcon +
                ", isAdvConnection=" + isAdvConnection +
                ", description=" + description +
                ", deviceDisplayName=" + deviceDisplayName +
                ", isSupportHandoff=" + isSupportHandoff +
                '}';
    }
}
