/*
 * Parcelable holder of a message id. writeToParcel writes a version int and the id inside
 * ParcelLengthPrefix.writeWithLength. CREATOR reads a leading byte size and the version, then
 * jumps to the end of the struct, which skips any fields it does not read.
 */
package com.xiaomi.continuity.netbus;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PayloadInfo implements Parcelable {
    /**
     * Written as the struct version; readers ignore it.
     */
    private static final int localVer = 0;
    public static final Creator<PayloadInfo> CREATOR = new Creator<PayloadInfo>() {
        @Override
        public PayloadInfo createFromParcel(Parcel in) {
            int structSize = in.readInt();
            int start = in.dataPosition();
            int structVersion = in.readInt();

            PayloadInfo payloadInfo = new PayloadInfo(in, structVersion);

            // Moves past the whole struct. For example, size 8 at start 50 holds the version and
            // the id, and leaves the position at 58.
            in.setDataPosition(start + structSize);
            return payloadInfo;
        }

        @Override
        public PayloadInfo[] newArray(int size) {
            return new PayloadInfo[size];
        }
    };
    private int mMsgId = 0;

    public PayloadInfo() {

    }


    /**
     * structVersion is not used; only the message id is read.
     */
    public PayloadInfo(Parcel in, int structVersion) {
        mMsgId = in.readInt();
    }

    public static void applyMsgId(PayloadInfo info, int msgId) {
        info.mMsgId = msgId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMsgId() {
        return mMsgId;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayloadInfo{" +
                "mMsgId=" + mMsgId +
                '}';
    }

    /**
     * write payload info to parcel
     * @param dest parcel to write
     * @param flags write flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelLengthPrefix.writeWithLength(dest, flags, (p, f) -> {
             // struct version
            dest.writeInt(localVer);

            dest.writeInt(mMsgId);
        });
    }

    public static class Builder {
        private final PayloadInfo mInfo = new PayloadInfo();

        public PayloadInfo build() {
            return mInfo;
        }

        public Builder setMsgId(int msgId) {
            // Reuses the static setter, so build() returns the instance with the id applied.
            applyMsgId(mInfo, msgId);
            return this;
        }
    }
}
