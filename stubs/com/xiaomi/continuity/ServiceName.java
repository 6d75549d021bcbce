// Stand-in for the connection service SDK's service name (com.xiaomi.continuity.ServiceName): a package
// and a service name, with the plain builder and the obfuscated one (b_2: c=package, b=name, a=build).
package com.xiaomi.continuity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceName implements Parcelable {
    private String packageName;
    private String serviceName;

    public ServiceName(String packageName, String serviceName) {
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /** "package/service", the form it travels in. */
    public String toMergeString() {
        return packageName + "/" + serviceName;
    }

    public static ServiceName fromMergeString(String merged) {
        int slash = merged.indexOf('/');
        return new ServiceName(merged.substring(0, slash), merged.substring(slash + 1));
    }

    public static class Builder {
        private String packageName;
        private String serviceName;

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setServiceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public ServiceName build() {
            return new ServiceName(packageName, serviceName);
        }
    }

    public static class b_2 extends Builder {
        public b_2 c(String packageName) {
            setPackageName(packageName);
            return this;
        }

        public b_2 b(String serviceName) {
            setServiceName(serviceName);
            return this;
        }

        public ServiceName a() {
            return build();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceName)) {
            return false;
        }
        ServiceName other = (ServiceName) o;
        return Objects.equals(packageName, other.packageName) && Objects.equals(serviceName, other.serviceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, serviceName);
    }

    @Override
    public String toString() {
        return toMergeString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(serviceName);
    }

    public static final Creator<ServiceName> CREATOR = new Creator<ServiceName>() {
        @Override
        public ServiceName createFromParcel(Parcel in) {
            return new ServiceName(in.readString(), in.readString());
        }

        @Override
        public ServiceName[] newArray(int size) {
            return new ServiceName[size];
        }
    };
}
