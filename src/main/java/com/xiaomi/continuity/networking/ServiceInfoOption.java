/*
 * Parcelable options made of a cloud-sync flag and an int of trusted types. They are read in a
 * length-prefixed, versioned layout, so bodies written with version 0 or with extra trailing
 * fields can still be read.
 */
package com.xiaomi.continuity.networking;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ServiceInfoOption implements Parcelable {
    public static final Creator<ServiceInfoOption> CREATOR = new Creator<ServiceInfoOption>() {
        @Override
        public ServiceInfoOption createFromParcel(@NonNull Parcel source) {
            // Reads the int length and the version, builds the object, then moves to startPosition
            // + length so that any fields past those this version reads are skipped.
            int length = source.readInt();
            int startPosition = source.dataPosition();
            int version = source.readInt();
            ServiceInfoOption obj = new ServiceInfoOption(source, version);
            source.setDataPosition(startPosition + length);
            return obj;
        }

        @Override
        public ServiceInfoOption[] newArray(int size) {
            return new ServiceInfoOption[size];
        }
    };

    public boolean syncCloud;
    public int trustedTypes;

    public ServiceInfoOption() {
        this.syncCloud = false;
        this.trustedTypes = 0;
    }

    public ServiceInfoOption(@NonNull Parcel source, int version) {
        this.syncCloud = source.readByte() != 0;
        // trustedTypes exists only from version 1 on; a version 0 body carries just the flag byte
        // and gets 0.
        if (version >= 1) {
            trustedTypes = source.readInt();
        } else {
            trustedTypes = 0;
        }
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
        // Writes version 1, so trustedTypes always follows the flag byte; any nonzero flag byte
        // reads back as true.
        data.writeInt(1);
        data.writeByte(this.syncCloud ? (byte) 1 : (byte) 0);
        data.writeInt(this.trustedTypes);
    }

    @Override
    public String toString() {
        return "ServiceInfoOption{" + "syncCloud=" + syncCloud + ", trustedTypes=" + trustedTypes + '}';
    }

    public void setSyncCloud(boolean syncCloud) {
        this.syncCloud = syncCloud;
    }
}
