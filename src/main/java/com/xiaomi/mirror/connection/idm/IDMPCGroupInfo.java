/*
 * Describes a group formed with a PC: how it was paired (by a scanned QR string or by secondary
 * pairing info), an enabled flag, and the local address. Both factories stamp the shared start
 * time before they construct the object. getMyInetAddress falls back to the address of the p2p0
 * interface when no address has been set.
 */
package com.xiaomi.mirror.connection.idm;

import com.xiaomi.mirror.utils.NetworkUtils;

import d.f.b.b.e_2;

import java.net.InetAddress;

public class IDMPCGroupInfo extends IDMGroupInfo {

    public InetAddress mMyInetAddress;
    public static final int PAIR_TYPE_SCAN_QR = 1; //通过扫码配对
    public static final int PAIR_TYPE_SECONDARY = 2; //通过secondary配对
    public int mPairType;
    public boolean mEnabled = true;
    /**
     * An untyped payload whose type follows mPairType: a String for PAIR_TYPE_SCAN_QR from
     * makeGroupInfoByScanQR, and an e_2 for PAIR_TYPE_SECONDARY from makeGroupInfoBySecondary.
     */
    public Object mPairInfo;

    /**
     * Static and shared by every instance, subclasses included; each factory call overwrites it.
     */
    public static long mStartTime;

    public IDMPCGroupInfo(int pairType, Object pairInfo) {
        mPairType = pairType;
        mPairInfo = pairInfo;
        mEnabled = true;
    }

    @Override
    public String getId() {
        return "IdmPCGroupInfo";
    }

    @Override
    public InetAddress getMyInetAddress() {
        // Until setMyInetAddress is called, the interface address is looked up again on every call
        // rather than cached.
        if (mMyInetAddress == null) {
            return NetworkUtils.getIpAddress("p2p0");
        } else {
            return mMyInetAddress;
        }
    }

    public int getPairType() {
        return mPairType;
    }

    public Object getPairInfo() {
        return mPairInfo;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    @Override
    public long getStartConnectTime() {
        return mStartTime;
    }

    public void setMyInetAddress(InetAddress addr) {
        this.mMyInetAddress = addr;
    }

    public static IDMPCGroupInfo makeGroupInfoByScanQR(String pcQr) {
        mStartTime = System.currentTimeMillis();
        return new IDMPCGroupInfo(PAIR_TYPE_SCAN_QR, pcQr);
    }

    public static IDMPCGroupInfo makeGroupInfoBySecondary(e_2 pcInfo) {
        mStartTime = System.currentTimeMillis();
        return new IDMPCGroupInfo(PAIR_TYPE_SECONDARY, pcInfo);
    }
}
