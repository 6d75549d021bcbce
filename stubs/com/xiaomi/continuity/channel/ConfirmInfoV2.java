// Stand-in for the connection service SDK's incoming channel request, second form (ConfirmInfoV2).
package com.xiaomi.continuity.channel;

import android.os.Parcel;

public class ConfirmInfoV2 extends ConfirmInfo {
    public ConfirmInfoV2(String appPackage, int mediumType, int trustLevel) {
        super(appPackage, mediumType, trustLevel);
    }

    public ConfirmInfoV2(ConfirmInfo info) {
        super(info.appPackage, info.mediumType, info.trustLevel);
    }

    public static final Creator<ConfirmInfoV2> CREATOR = new Creator<ConfirmInfoV2>() {
        @Override
        public ConfirmInfoV2 createFromParcel(Parcel in) {
            return new ConfirmInfoV2(ConfirmInfo.CREATOR.createFromParcel(in));
        }

        @Override
        public ConfirmInfoV2[] newArray(int size) {
            return new ConfirmInfoV2[size];
        }
    };
}
