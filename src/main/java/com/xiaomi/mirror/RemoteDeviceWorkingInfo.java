/*
 * Carries two ints across processes; the parcel holds them in field order, workingMode then
 * supportedDragFeatureVersion, and the reading constructor takes them back in that same order.
 */
package com.xiaomi.mirror;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a connected device is doing, as the system UI shell is told (ShellMirrorManager):
 * workingMode -1 none, 0 mirror, 1 desktop, 2 remote; and the drag feature version it supports.
 */
public class RemoteDeviceWorkingInfo implements Parcelable {
    public int workingMode;
    public int supportedDragFeatureVersion;

    /**
     * Leaves both fields at 0; under the mode codes above that means 0, not the -1 used for none.
     */
    public RemoteDeviceWorkingInfo() {
    }

    public RemoteDeviceWorkingInfo(Parcel in) {
        workingMode = in.readInt();
        supportedDragFeatureVersion = in.readInt();
    }

    public static final Creator<RemoteDeviceWorkingInfo> CREATOR = new Creator<RemoteDeviceWorkingInfo>() {
        @Override
        public RemoteDeviceWorkingInfo createFromParcel(Parcel in) {
            return new RemoteDeviceWorkingInfo(in);
        }

        @Override
        public RemoteDeviceWorkingInfo[] newArray(int size) {
            return new RemoteDeviceWorkingInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping these two writes without also swapping the reads would hand each value to the
        // other field on the receiving side.
        dest.writeInt(workingMode);
        dest.writeInt(supportedDragFeatureVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "RemoteDeviceWorkingInfo{workingMode=" + workingMode + ", supportedDragFeatureVersion="
                + supportedDragFeatureVersion + "}";
    }
}
