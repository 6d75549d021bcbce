package com.xiaomi.continuity.netbus;

import util.PrivacyMasker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable link address. On the wire it is the medium type int, followed by the WifiAware fields
 * only when the medium type is 4096.
 */
public class WifiAwareLinkAddress extends LinkAddress {

    public static final Parcelable.Creator<WifiAwareLinkAddress> CREATOR = new Parcelable.Creator<WifiAwareLinkAddress>() {
        @Override
        public WifiAwareLinkAddress createFromParcel(final Parcel source) {
            return new WifiAwareLinkAddress(source);
        }

        @Override
        public WifiAwareLinkAddress[] newArray(final int size) {
            return new WifiAwareLinkAddress[size];
        }
    };
    /**
     * Stays null unless a 4096 medium type was read from a parcel or setAware was called.
     */
    public WifiAware wifiAware;

    public WifiAwareLinkAddress() {
    }

    public WifiAwareLinkAddress(final Parcel in) {
        this.mMediumType = in.readInt();
        // only medium type 4096 carries WifiAware data
        if (mMediumType != 4096) {
            return;
        }
        // For other medium types nothing more is read and wifiAware stays null, matching
        // writeToParcel, which writes nothing more for them.
        this.wifiAware = new WifiAware(in);
    }

    public static class WifiAware implements Parcelable {
        public final String     connToken;
        public final int        peerId;
        public final String     ip;
        public final int        port;
        public static final Parcelable.Creator<WifiAware> CREATOR = new Parcelable.Creator<WifiAware>() {
            @Override
            public WifiAware createFromParcel(final Parcel source) {
                return new WifiAware(source);
            }

            @Override
            public WifiAware[] newArray(final int size) {
                return new WifiAware[size];
            }
        };

        /**
         * Field order must match writeToParcel (connToken, peerId, ip, port). Changing one side
         * alone makes every later field misread.
         */
        public WifiAware(Parcel in) {
            connToken = in.readString();
            peerId = in.readInt();
            ip = in.readString();
            port = in.readInt();
        }

        /**
         * Describe the kinds of special objects contained in this Parcelable
         * instance's marshaled representation. For example, if the object will
         * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
         * the return value of this method must include the
         * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
         *
         * @return An integer which is a bitmask of any number of possible special
         * tags.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Token and ip are masked so that logging this object never prints them in full.
            return "WifiAware{" +
                    "mConnToken='" + PrivacyMasker.maskEnds(connToken) + '\'' +
                    ", mPeerId=" + peerId +
                    ", mIp='" + PrivacyMasker.scrambleMiddleDigits(ip) + '\'' +
                    ", mPort=" + port +
                    '}';
        }

        /**
         * Flatten this object in to a Parcel.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written.
         *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(connToken);
            dest.writeInt(peerId);
            dest.writeString(ip);
            dest.writeInt(port);
        }
    }


    /**
     * Performs no null check. The builder's setAware adds one before delegating here.
     */
    public static void setAware(WifiAwareLinkAddress address, WifiAware wifiAware) {
        address.wifiAware = wifiAware;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return An integer which is a bitmask of any number of possible special
     * tags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "WifiAwareLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mWifiAware=" + wifiAware +
                '}';
    }


    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.mMediumType);
        // This must mirror the constructor's check so that the writer and the reader consume the
        // same bytes.
        if (mMediumType != 4096) {
            return;
        }
        // When the medium type is 4096, wifiAware must be set first. A null here throws
        // NullPointerException.
        this.wifiAware.writeToParcel(dest, flags);
    }

    /**
     * build() returns the same instance every time, so setter calls made after build() also change
     * objects already handed out.
     */
    public static class WifiAwareLinkAddressBuilder {
        public final WifiAwareLinkAddress address = new WifiAwareLinkAddress();

        public WifiAwareLinkAddress build() {
            return address;
        }

        public WifiAwareLinkAddressBuilder setMediumType(int mediumType) {
            address.mMediumType = mediumType;
            return this;
        }

        public WifiAwareLinkAddressBuilder setAware(WifiAware wifiAware) {
            Objects.requireNonNull(wifiAware);
            WifiAwareLinkAddress.setAware(address, wifiAware);
            return this;
        }

    }
}
