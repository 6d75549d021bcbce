/*
 * Parcelable holder of one int flag read as an RTM sync-send setting. It uses the same framing as
 * PayloadInfo: a byte size, a struct version, then the field. The reader skips to the end of the
 * struct after reading.
 */
package com.xiaomi.continuity.netbus;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class SystemDataRtm implements Parcelable {
    public static final Creator<SystemDataRtm> CREATOR = new Creator<SystemDataRtm>() {
        @Override
        public SystemDataRtm createFromParcel(Parcel in) {
            int structSize = in.readInt();
            int start = in.dataPosition();

            int structVersion = in.readInt();

            SystemDataRtm instance = new SystemDataRtm(in, structVersion);

            // Skips any bytes left in the struct beyond the single int read here.
            in.setDataPosition(start + structSize);

            return instance;
        }

        @Override
        public SystemDataRtm[] newArray(int size) {
            return new SystemDataRtm[size];
        }
    };

    private static final int verAddSystemDataRtm = 2;
    /**
     * Version 2 is the value written into each struct.
     */
    private static final int localVer = verAddSystemDataRtm;
    private final int mRtmSupportSyncSend;

    private SystemDataRtm(int mRtmSupportSyncSend) {
        this.mRtmSupportSyncSend = mRtmSupportSyncSend;
    }

    /**
     * structVersion is not used; the int is read as it stands.
     */
    public SystemDataRtm(Parcel in, int structVersion) {

        this.mRtmSupportSyncSend = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRtmSupportSyncSend() {
        return this.mRtmSupportSyncSend;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelLengthPrefix.writeWithLength(dest, flags, (p, f) -> {
            // Writes through the lambda's parcel p, in the order CREATOR reads: version, then the
            // flag.
            p.writeInt(localVer);

            p.writeInt(this.mRtmSupportSyncSend);
        });
    }

}
