/*
 * Readers take values straight out of the bundle by key, and getBundle hands out the live bundle
 * rather than a copy, so whoever fills it writes into this object directly; a key that was never
 * put gives null from the getters.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote device as handed to other apps: all values are kept in one Bundle ("id", "platform",
 * "display_name", "connect_type", ...) and parceled as that single Bundle, like MirrorDesktopInfo.
 */
public class RemoteDeviceInfo implements Parcelable {
    public Bundle bundle;
    public static final Parcelable.Creator<RemoteDeviceInfo> CREATOR = new Parcelable.Creator<RemoteDeviceInfo>() {
        @Override
        public RemoteDeviceInfo createFromParcel(Parcel in) {
            return new RemoteDeviceInfo(in);
        }

        @Override
        public RemoteDeviceInfo[] newArray(int size) {
            return new RemoteDeviceInfo[size];
        }
    };

    public RemoteDeviceInfo() {
        this.bundle = new Bundle();
    }

    public RemoteDeviceInfo(Parcel in) {
        // Uses this class's loader so that parcelables stored inside the bundle can be read back;
        // this read and writeToParcel must stay in step at one bundle each.
        this.bundle = in.readBundle(getClass().getClassLoader());
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public String getId() {
        // Returns null on a fresh instance, where no "id" has been put yet.
        return this.bundle.getString("id");
    }

    public String getDeviceName() {
        return this.bundle.getString("display_name");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.bundle);
    }

    @Override
    public String toString() {
        return "RemoteDeviceInfo{" + this.bundle + "}";
    }
}
