/*
 * Carries a service name, a package name and an opaque byte payload across processes as a
 * Parcelable, with value equality that treats a null payload and an empty one as the same.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public class BusinessServiceInfo implements Parcelable {
    public static final Creator<BusinessServiceInfo> CREATOR = new Creator<BusinessServiceInfo>() {
        @Override
        public BusinessServiceInfo createFromParcel(Parcel in) {
            return new BusinessServiceInfo(in);
        }

        @Override
        public BusinessServiceInfo[] newArray(int size) {
            return new BusinessServiceInfo[size];
        }
    };

    public String serviceName;
    public String packageName;
    public byte[] serviceData;

    public BusinessServiceInfo() {
    }

    public BusinessServiceInfo(Parcel in) {
        // Read order must match writeToParcel exactly: serviceName, packageName, then serviceData.
        serviceName = in.readString();
        packageName = in.readString();
        serviceData = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceName);
        dest.writeString(packageName);
        dest.writeByteArray(serviceData);
    }

    @Override
    public String toString() {
        return "BusinessServiceInfo{" + "serviceName='" + serviceName + '\'' + ", packageName='" + packageName + '\''
            + ", serviceData=" + Arrays.toString(serviceData) + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessServiceInfo that = (BusinessServiceInfo) o;
        return Objects.equals(serviceName, that.serviceName)
            && Objects.equals(packageName, that.packageName) && dataEquals(this.serviceData, that.serviceData);
    }

    // null and empty arrays count as equal
    public static boolean dataEquals(byte[] a, byte[] b) {
        // The same reference, including both null, is equal at once. After that, two
        // missing-or-empty arrays match, and Arrays.equals decides the rest, returning false when
        // only one side is null.
        if (a == b) {
            return true;
        }
        if ((a == null || a.length == 0) && (b == null || b.length == 0)) {
            return true;
        }
        return Arrays.equals(a, b);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(serviceName, packageName);
        // A null payload is hashed as an empty array so that hashCode agrees with equals.
        // Arrays.hashCode(null) is 0 but Arrays.hashCode(new byte[0]) is 1, and both null and
        // empty must give 31 * result + 1.
        return 31 * result + (serviceData == null ? Arrays.hashCode(new byte[0]) : Arrays.hashCode(serviceData));
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect this object and its
     * equality.
     */
    public byte[] getServiceData() {
        return serviceData;
    }

    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
    }
}
