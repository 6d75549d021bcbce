/*
 * A LinkAddress that carries an IP string and a port for a fixed list of seven medium types. Its
 * parcel form is the medium type int, followed by the Ip's string and port only when the type is
 * in that list; any other type writes just the int. Builder sets the type and the Ip.
 * LinkAddress.CREATOR uses the same list to choose this class.
 */
package com.xiaomi.continuity.netbus;

import util.PrivacyMasker;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class IpLinkAddress extends LinkAddress {
    public static final Creator<IpLinkAddress> CREATOR = new Creator<IpLinkAddress>() {
        @Override
        public IpLinkAddress createFromParcel(Parcel in) {
            return new IpLinkAddress(in);
        }

        @Override
        public IpLinkAddress[] newArray(int size) {
            return new IpLinkAddress[size];
        }
    };
    /**
     * Filled from a parcel only for the listed medium types, and stays null otherwise.
     */
    private Ip mIp;

    private IpLinkAddress() {
        super();
    }

    @SuppressLint("SwitchIntDef")
    public IpLinkAddress(Parcel in) {
        // The type is read here as well, so a parcel handed to this constructor must start at the
        // medium type int.
        mMediumType = in.readInt();

        // only these medium types carry an ip address
        switch (mMediumType) {
            case 64:
            case 128:
            case 256:
            case 512:
            case 8192:
            case 16384:
            case 1048576:
                mIp = new Ip(in);
                break;
            default:
                break;
        }
    }

    public static void applyIp(IpLinkAddress ipLinkAddress, Ip ip) {
        ipLinkAddress.mIp = ip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Ip getIp() {
        return mIp;
    }

    @Override
    public String toString() {
        return "IpLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mIp=" + mIp +
                '}';
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);

        // only these medium types carry an ip address
        switch (mMediumType) {
            case 64:
            case 128:
            case 256:
            case 512:
            case 8192:
            case 16384:
            case 1048576:
                // For a listed type, mIp must be set, or this call throws NullPointerException.
                mIp.writeToParcel(dest, flags);
                break;
            default:
                break;
        }
    }

    public static class Builder {
        private final IpLinkAddress mLinkAddress = new IpLinkAddress();

        public IpLinkAddress build() {
            return mLinkAddress;
        }

        public Builder setIp(@NonNull Ip ip) {
            // A null ip fails right here with NullPointerException.
            Objects.requireNonNull(ip);
            applyIp(mLinkAddress, ip);
            return this;
        }

        public Builder setMediumType(int mediumType) {
            // Sets the inherited field directly. The same type decides in writeToParcel whether
            // mIp is written.
            mLinkAddress.mMediumType = mediumType;
            return this;
        }
    }

    public static class Ip implements Parcelable {
        public static final Creator<Ip> CREATOR = new Creator<Ip>() {
            @Override
            public Ip createFromParcel(Parcel in) {
                return new Ip(in);
            }

            @Override
            public Ip[] newArray(int size) {
                return new Ip[size];
            }
        };
        private final String mIp;
        private final int mPort;

        public Ip(@NonNull String ip, int port) {
            mIp = ip;
            mPort = port;
        }

        public Ip(Parcel in) {
            mIp = in.readString();
            mPort = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getIp() {
            return mIp;
        }

        public int getPort() {
            return mPort;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ip{" +
                    "mIp='" + PrivacyMasker.scrambleMiddleDigits(mIp) + '\'' +
                    ", mPort=" + mPort +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match Ip(Parcel): string, then port.
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }
    }
}
