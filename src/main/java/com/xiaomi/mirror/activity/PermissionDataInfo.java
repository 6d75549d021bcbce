/*
 * Parcelable carrier for a device id, an app name, an exit flag and a permission state code, built
 * either through the nested Builder or from a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order: string, string, boolean, int. A mismatch makes every field after
 * it read wrongly.
 */
package com.xiaomi.mirror.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class PermissionDataInfo implements Parcelable {
    /**
     * 要传递的数据具体信息：
     */
    public String deviceId = "";
    public String appName;
    public boolean isExit;
    public int currentPermissionState;

    public String getAppName() {
        return appName;
    }

    public int getCurrentPermissionState() {
        return currentPermissionState;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean getIsExit() {
        return isExit;
    }

    public static final Creator<PermissionDataInfo> CREATOR = new Creator<PermissionDataInfo>() {
        public PermissionDataInfo createFromParcel(Parcel parcel) {
            return new PermissionDataInfo(parcel);
        }

        public PermissionDataInfo[] newArray(int size) {
            return new PermissionDataInfo[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null deviceId that was
     * written comes back as null, replacing the empty-string default.
     */
    public PermissionDataInfo(Parcel in) {
        deviceId = in.readString();
        appName = in.readString();
        isExit = in.readBoolean();
        currentPermissionState = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(deviceId);
        parcel.writeString(this.appName);
        parcel.writeBoolean(isExit);
        parcel.writeInt(this.currentPermissionState);
    }

    public static class Builder {
        /**
         * Defaults match the outer class: deviceId empty, appName null, isExit false and the state
         * 0 until a setter runs.
         */
        public String deviceId = "";
        public String appName;
        public boolean isExit;
        public int currentPermissionState;

        /**
         * Copies the builder's current values. The same builder can therefore produce several
         * objects if setters are called between builds.
         */
        public PermissionDataInfo build() {
            return new PermissionDataInfo(this);
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setCurrentPermissionState(int currentPermissionState) {
            this.currentPermissionState = currentPermissionState;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setExit(boolean exit) {
            this.isExit = exit;
            return this;
        }
    }

    @Override
    public String toString() {
        return "PermissionDataInfo{" +
                "mDeviceId='" + deviceId + '\'' +
                ", mAppName='" + appName + '\'' +
                ", mIsExit='" + isExit + '\'' +
                ", mCurrentPermissionState=" + currentPermissionState +
                '}';
    }

    public PermissionDataInfo(Builder builder) {
        deviceId = builder.deviceId;
        appName = builder.appName;
        isExit = builder.isExit;
        currentPermissionState = builder.currentPermissionState;
    }
}
