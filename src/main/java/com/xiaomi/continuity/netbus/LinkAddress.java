/*
 * Base of the link-address types; the only state they share is the public medium type. CREATOR
 * reads the medium type int and then builds the matching subclass from the rest of the parcel,
 * using that subclass's Builder and nested value type. Each subclass's writeToParcel writes the
 * type first, which is the layout this reader expects.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public abstract class LinkAddress implements Parcelable {
    /**
     * continuity link address creator
     */
    public static final Creator<LinkAddress> CREATOR = new Creator<LinkAddress>() {
        @Override
        public LinkAddress createFromParcel(Parcel in) {
            // using a temp value to read medium type which is used to determine class type of follow
            int mediumType = in.readInt();

            // Types 64, 128, 256, 512, 8192, 16384 and 1048576 map to IpLinkAddress, 1 to
            // BtLinkAddress, 32 to P2pLinkAddress and 4096 to WifiAwareLinkAddress.
            switch (mediumType) {
                case 64:
                case 128:
                case 256:
                case 512:
                case 8192:
                case 16384:
                case 1048576:
                    return new IpLinkAddress.Builder()
                            .setMediumType(mediumType)
                            .setIp(new IpLinkAddress.Ip(in))
                            .build();
                case 1:
                    return new BtLinkAddress.Builder()
                            .setMediumType(mediumType)
                            .setBt(new BtLinkAddress.Bt(in))
                            .build();
                case 32:
                    return new P2pLinkAddress.P2pBuilder()
                            .setMediumType(mediumType)
                            .setP2p(new P2pLinkAddress.P2p(in))
                            .build();
                case 4096:
                    return new WifiAwareLinkAddress.WifiAwareLinkAddressBuilder()
                            .setMediumType(mediumType)
                            .setAware(new WifiAwareLinkAddress.WifiAware(in))
                            .build();
                default:
                    // An unknown type returns null after consuming only the type int, so any data
                    // that follows stays unread.
                    return null;
            }
        }

        @Override
        public LinkAddress[] newArray(int size) {
            return new LinkAddress[size];
        }
    };
    @NonNull
    public int mMediumType;

    public int getMediumType() {
        return mMediumType;
    }
}
