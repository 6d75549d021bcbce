// Stand-in for the connection service SDK's incoming channel request (ConfirmInfo): who asks, over
// which medium and at which trust level.
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfirmInfo implements Parcelable {
    protected String appPackage;
    protected int mediumType;
    protected int trustLevel;

    public ConfirmInfo(String appPackage, int mediumType, int trustLevel) {
        this.appPackage = appPackage;
        this.mediumType = mediumType;
        this.trustLevel = trustLevel;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getMediumType() {
        return mediumType;
    }

    public int getTrustLevel() {
        return trustLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appPackage);
        dest.writeInt(mediumType);
        dest.writeInt(trustLevel);
    }

    public static final Creator<ConfirmInfo> CREATOR = new Creator<ConfirmInfo>() {
        @Override
        public ConfirmInfo createFromParcel(Parcel in) {
            return new ConfirmInfo(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ConfirmInfo[] newArray(int size) {
            return new ConfirmInfo[size];
        }
    };
}
