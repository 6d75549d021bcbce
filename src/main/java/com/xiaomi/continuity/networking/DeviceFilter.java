/*
 * Parcelable list of device IDs, read in a length-prefixed, versioned layout so that fields a
 * reader does not know can be skipped.
 */
package com.xiaomi.continuity.networking;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The device filter
 */
public class DeviceFilter implements Parcelable {
    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(@NonNull Parcel source) {
            // Expected layout: an int length, then a body that starts with a version int. After
            // the fields are read, the position jumps to startPosition + length, so any extra
            // trailing fields in the body are skipped.
            int length = source.readInt();
            int startPosition = source.dataPosition();
            int version = source.readInt();
            DeviceFilter obj = new DeviceFilter(source, version);
            source.setDataPosition(startPosition + length);
            return obj;
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    public List<String> deviceIdList;

    public DeviceFilter(@NonNull Parcel source, int version) {
        // Reads only the string list; the version is not consulted.
        deviceIdList = source.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Parcel pData = dest;
        ParcelLengthPrefix.writeWithLength(pData, flags, (dst, f) -> this.writeFields(dest, dst, f));
    }

    public final void writeFields(Parcel data, Parcel dest, int flags) {
        // Version 0 goes first, matching the version int that CREATOR reads before the list.
        data.writeInt(0);
        data.writeStringList(deviceIdList);
    }

    @Override
    public String toString() {
        return "DeviceFilter{" + "mDeviceIdList='" + deviceIdList + '\'' + '}';
    }
}
