/*
 * Parcelable wrapper around one Bundle that is written and read back whole. Its values are
 * unparcelled with this class's loader. mBundle is public and getBundle returns that same
 * instance, so callers fill it in directly before parceling.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SynergyDeviceInfo implements Parcelable {

    public Bundle mBundle = new Bundle();

    public SynergyDeviceInfo() {
    }

    public SynergyDeviceInfo(Parcel in) {
        mBundle = in.readBundle(getClass().getClassLoader());
    }

    public static final Creator<SynergyDeviceInfo> CREATOR = new Creator<SynergyDeviceInfo>() {
        @Override
        public SynergyDeviceInfo createFromParcel(Parcel in) {
            return new SynergyDeviceInfo(in);
        }

        @Override
        public SynergyDeviceInfo[] newArray(int size) {
            return new SynergyDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        return "SynergyDeviceInfo{" +
                "mBundle=" + mBundle +
                '}';
    }
}
