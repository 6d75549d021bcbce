/*
 * Describes one remote device as an immutable value built through Builder, which requires non-null
 * networkDeviceId, productModel, productName and region. The properties array is turned into a
 * lookup map on the first getProperties call and cached with double-checked locking. equals and
 * hashCode cover every builder field, including the array contents, but leave out the derived map.
 */
package com.drariro.kit.device;

import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.drariro.base.itf.Entry;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

@Keep
public final class RemoteDevice {
    /**
     * The id may carry a prefix ending in a colon, which getRawDeviceId strips.
     */
    public final String networkDeviceId;
    public final String name;
    public final Entry[] properties;
    public final String productName;
    public final String productModel;
    public final String region;
    public final int deviceCategory;
    public final int systemVersionCode;
    /**
     * This is a bit set. addConnectionType ORs bits in, while setConnectionTypes replaces the
     * whole value.
     */
    public final int connectionTypes;
    /**
     * The value is compared with OTHER_STATUS, NONE_ACCOUNT and SAME_ACCOUNT.
     */
    public final int accountVerify;

    /**
     * The map is built once from properties. volatile makes a map published inside the lock fully
     * visible to threads that read it without locking.
     */
    public volatile Map<String, String> mPropertyMap;
    public static final int OTHER_STATUS = 0;
    public static final int NONE_ACCOUNT = 1;
    public static final int SAME_ACCOUNT = 2;

    @Keep
    public static class Builder {
        public String networkDeviceId;
        public int deviceCategory;
        public String name;
        public int systemVersionCode;
        public String productModel;
        public String productName;
        public String region;
        public int accountVerify;
        public Entry[] properties;
        public int connectionTypes;

        /**
         * Throws NullPointerException through the constructor if any required field is unset.
         */
        public RemoteDevice create() {
            return new RemoteDevice(this);
        }

        /**
         * For example, adding 1 and then 4 gives 5, and adding 4 again leaves 5.
         */
        public Builder addConnectionType(int type) {
            this.connectionTypes |= type;
            return this;
        }

        public Builder setAccountVerify(int accountVerify) {
            this.accountVerify = accountVerify;
            return this;
        }

        public Builder setConnectionTypes(int connectionTypes) {
            this.connectionTypes = connectionTypes;
            return this;
        }

        public Builder setDeviceCategory(int deviceCategory) {
            this.deviceCategory = deviceCategory;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setNetworkDeviceId(String networkDeviceId) {
            this.networkDeviceId = networkDeviceId;
            return this;
        }

        public Builder setProductModel(String productModel) {
            this.productModel = productModel;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setProperties(Entry[] properties) {
            this.properties = properties;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setSystemVersionCode(int systemVersionCode) {
            this.systemVersionCode = systemVersionCode;
            return this;
        }
    }

    /**
     * The properties array is kept by reference, so the builder and the device share it.
     */
    public RemoteDevice(Builder builder) {
        this.networkDeviceId = Objects.requireNonNull(builder.networkDeviceId);
        this.deviceCategory = builder.deviceCategory;
        this.name = builder.name;
        this.systemVersionCode = builder.systemVersionCode;
        this.productModel = Objects.requireNonNull(builder.productModel);
        this.productName = Objects.requireNonNull(builder.productName);
        this.region = Objects.requireNonNull(builder.region);
        this.accountVerify = builder.accountVerify;
        this.properties = builder.properties;
        this.connectionTypes = builder.connectionTypes;
    }

    /**
     * A null key throws. When properties is null, defaultValue is returned and nothing is cached.
     */
    public String getProperties(@NonNull String key, String defaultValue) {
        Objects.requireNonNull(key);

        if (this.mPropertyMap == null) {
            // properties is the lock object; without properties there is nothing to look up.
            if (this.properties == null) {
                return defaultValue;
            }
            // The second null check inside the lock stops two threads that both saw null from
            // converting the array twice.
            synchronized(this.properties) {
                if (this.mPropertyMap == null) {
                    this.mPropertyMap = Entry.convertTo(this.properties);
                }
            }
        }

        // getOrDefault exists from API 24. The older path also returns defaultValue when the
        // stored value is null.
        if (Build.VERSION.SDK_INT >= 24) {
            return this.mPropertyMap.getOrDefault(key, defaultValue);
        }
        String value = this.mPropertyMap.get(key);
        return value == null ? defaultValue : value;
    }

    public String getRawDeviceId() {
        // For "abc:123", idx is 3 and the result is "123". With no colon (idx -1) or a leading
        // colon (idx 0), the whole id is returned.
        int idx = this.networkDeviceId.lastIndexOf(":");
        return idx > 0 ? this.networkDeviceId.substring(idx + 1) : this.networkDeviceId;
    }

    public boolean isSameAccountWithLocal() {
        // 2 is SAME_ACCOUNT.
        return this.accountVerify == 2;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the id, category and name are printed.
        return "DeviceInfo {\n networkDeviceId='" + this.networkDeviceId + '\'' + "\n , deviceCategory='" + this.deviceCategory + '\'' + "\n , name='" + this.name + '\'' + "\n }";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && RemoteDevice.class == o.getClass()) {
            RemoteDevice deviceInfo = (RemoteDevice)o;
            // Compares the ints first, then the strings, then the properties with Arrays.equals,
            // which checks each Entry with equals. mPropertyMap is ignored because it is derived
            // from properties.
            return this.deviceCategory != deviceInfo.deviceCategory ? false : (this.systemVersionCode != deviceInfo.systemVersionCode ? false : (this.accountVerify != deviceInfo.accountVerify ? false : (this.connectionTypes != deviceInfo.connectionTypes ? false : (!Objects.equals(this.networkDeviceId, deviceInfo.networkDeviceId) ? false : (!Objects.equals(this.name, deviceInfo.name) ? false : (!Objects.equals(this.productModel, deviceInfo.productModel) ? false : (!Objects.equals(this.productName, deviceInfo.productName) ? false : (!Objects.equals(this.region, deviceInfo.region) ? false : Arrays.equals(this.properties, deviceInfo.properties)))))))));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the array hashed by its contents, so
        // equal devices get equal hashes.
        int result = Objects.hash(this.networkDeviceId, this.deviceCategory, this.name, this.systemVersionCode, this.productModel, this.productName, this.region, this.accountVerify, this.connectionTypes);
        result = 31 * result + Arrays.hashCode(this.properties);
        return result;
    }
}
