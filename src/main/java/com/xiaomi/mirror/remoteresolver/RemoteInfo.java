/*
 * Holds a remote's name and id as a pair of final strings and lets Android pass it between
 * components as a Parcelable. writeToParcel writes name then id, and CREATOR rebuilds the object
 * through the Parcel constructor, which reads them back in that order.
 */
package com.xiaomi.mirror.remoteresolver;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class RemoteInfo implements Parcelable {
    public final String remoteName;

    public final String remoteId;

    public RemoteInfo(String remoteName, String remoteId) {
        this.remoteName = remoteName;
        this.remoteId = remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "name=" + getRemoteName() +
                ", id=" + getRemoteId() +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero, since neither field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor, or name and id come back
        // swapped.
        dest.writeString(remoteName);
        dest.writeString(remoteId);
    }

    public static final Creator<RemoteInfo> CREATOR = new Creator<RemoteInfo>() {

        @Override
        public RemoteInfo createFromParcel(Parcel source) {
            return new RemoteInfo(source);
        }

        @Override
        public RemoteInfo[] newArray(int size) {
            return new RemoteInfo[size];
        }
    };

    public RemoteInfo(Parcel in) {
        // A null string written here is read back as null.
        remoteName = in.readString();
        remoteId = in.readString();
    }
}
