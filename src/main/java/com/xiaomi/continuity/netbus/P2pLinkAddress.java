/*
 * A LinkAddress for medium type 32 that carries a P2p record: MAC, SSID, password, channel, IP and
 * port. Its parcel form is the medium type int, followed by the six P2p fields only when the type
 * is 32. P2pBuilder sets the type and the P2p value, and LinkAddress.CREATOR uses it when it reads
 * type 32.
 */
package com.xiaomi.continuity.netbus;

import util.PrivacyMasker;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class P2pLinkAddress extends LinkAddress {
    public static final Creator<P2pLinkAddress> CREATOR = new Creator<P2pLinkAddress>() {
        @Override
        public P2pLinkAddress createFromParcel(Parcel in) {
            return new P2pLinkAddress(in);
        }

        @Override
        public P2pLinkAddress[] newArray(int size) {
            return new P2pLinkAddress[size];
        }
    };
    /**
     * Filled from a parcel only when the type is 32, and stays null otherwise.
     */
    private P2p mP2p;

    private P2pLinkAddress() {
        super();
    }

    @SuppressLint("SwitchIntDef")
    public P2pLinkAddress(Parcel in) {
        // Reads the type itself, so the parcel must start at the medium type int.
        mMediumType = in.readInt();
        switch (mMediumType) {
            case 32:
                mP2p = new P2p(in);
                break;

            default:
                break;
        }
    }

    public static void applyP2p(P2pLinkAddress p2pLinkAddress, P2p mp2p) {
        // Static so P2pBuilder can set the private field.
        p2pLinkAddress.mP2p = mp2p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public P2p getP2p() {
        return mP2p;
    }

    @Override
    public String toString() {
        return "P2pLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mP2p=" + mP2p +
                '}';
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        switch (mMediumType) {
            case 32:
                // mP2p must be set when the type is 32, or this call throws NullPointerException.
                mP2p.writeToParcel(dest, flags);
                break;

            default:
                break;
        }
    }

    /**
     * Immutable value with six fields, written and read in one fixed order.
     */
    public static class P2p implements Parcelable {
        public static final Creator<P2p> CREATOR = new Creator<P2p>() {
            @Override
            public P2p createFromParcel(Parcel in) {
                return new P2p(in);
            }

            @Override
            public P2p[] newArray(int size) {
                return new P2p[size];
            }
        };
        private final String mMac;
        private final String mSsid;
        private final String mPwd;
        private final int mChannel;
        private final String mIp;
        private final int mPort;

        public P2p(String mac, String ssid, String pwd, int channel, String ip, int port) {
            mMac = mac;
            mSsid = ssid;
            mPwd = pwd;
            mChannel = channel;
            mIp = ip;
            mPort = port;
        }

        public P2p(Parcel in) {
            // Order must match writeToParcel: mac, ssid, pwd, channel, ip, port.
            mMac = in.readString();
            mSsid = in.readString();
            mPwd = in.readString();
            mChannel = in.readInt();
            mIp = in.readString();
            mPort = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getChannel() {
            return mChannel;
        }

        public String getIp() {
            return mIp;
        }

        public String getMac() {
            return mMac;
        }

        public int getPort() {
            return mPort;
        }

        public String getPwd() {
            return mPwd;
        }

        public String getSsid() {
            return mSsid;
        }

        @NonNull
        @Override
        public String toString() {
            // Each string is masked through PrivacyMasker; the getters return the stored values.
            return "P2p{" +
                    "mMac='" + PrivacyMasker.maskMacAddress(mMac) + '\'' +
                    ", mSsid='" + PrivacyMasker.maskMiddle(mSsid) + '\'' +
                    ", mPsw='" + PrivacyMasker.maskMiddle(mPwd) + '\'' +
                    ", mChannel=" + mChannel +
                    ", mIp='" + PrivacyMasker.scrambleMiddleDigits(mIp) + '\'' +
                    ", mPort=" + mPort +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
            dest.writeString(mSsid);
            dest.writeString(mPwd);
            dest.writeInt(mChannel);
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }
    }

    public static class P2pBuilder {
        /**
         * Public and final, so the instance being built can be reached before build() is called.
         */
        public final P2pLinkAddress link = new P2pLinkAddress();

        public P2pLinkAddress build() {
            return link;
        }

        public P2pBuilder setMediumType(int mediumType) {
            link.mMediumType = mediumType;
            return this;
        }

        public P2pBuilder setP2p(P2p p2p) {
            // A null p2p fails right here with NullPointerException.
            Objects.requireNonNull(p2p);
            applyP2p(link, p2p);
            return this;
        }
    }
}
