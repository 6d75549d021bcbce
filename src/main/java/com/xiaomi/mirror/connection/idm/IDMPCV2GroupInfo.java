/*
 * Extends the PC group info with two more pairing types, trusted automatic connection and basic
 * connection, and adds an optional message port. Each factory chooses the pair type and the
 * payload stored as pair info: an AutoConnectData, a TerminalImpl, a QR string, or null. These
 * factories do not touch the static start time, so getStartConnectTime returns whatever the
 * parent's factories last stored.
 */
package com.xiaomi.mirror.connection.idm;

import com.xiaomi.mirror.TerminalImpl;

import java.net.InetAddress;

public class IDMPCV2GroupInfo extends IDMPCGroupInfo {

    public static final int PAIR_TYPE_TRUSTED_AUTO = 3; // 免码
    //基础连接
    public static final int PAIR_TYPE_BASIC_CONN = 4;

    /**
     * Stays 0 unless a positive port is given to the three-argument constructor.
     */
    public int mMsgPort;


    public IDMPCV2GroupInfo(int pairType, Object pairInfo) {
        super(pairType, pairInfo);
    }

    public IDMPCV2GroupInfo(int pairType, Object pairInfo, int msgPort) {
        super(pairType, pairInfo);
        // Zero and negative ports are ignored; for example, makeGroupInfoByScanQR(qr, -1) leaves
        // mMsgPort at 0.
        if (msgPort > 0) {
            mMsgPort = msgPort;
        }
    }

    public int getMsgPort() {
        return mMsgPort;
    }

    @Override
    public InetAddress getMyInetAddress() {
        return super.getMyInetAddress();
    }

    public boolean isBasicConn() {
        return getPairType() == PAIR_TYPE_BASIC_CONN;
    }

    public static IDMPCV2GroupInfo makeGroupInfoByAutoConnect(String idHash, String token) {
        return new IDMPCV2GroupInfo(PAIR_TYPE_TRUSTED_AUTO, new AutoConnectData(idHash, token));
    }

    public static IDMPCV2GroupInfo makeGroupInfoByBasicConn(TerminalImpl terminal) {
        return new IDMPCV2GroupInfo(PAIR_TYPE_BASIC_CONN, terminal);
    }

    public static IDMPCV2GroupInfo makeGroupInfoByScanQR(String pcQr, int msgPort) {
        return new IDMPCV2GroupInfo(PAIR_TYPE_SCAN_QR, pcQr, msgPort);
    }

    /**
     * The pair info is null here, whereas the parent's secondary factory stores an e_2.
     */
    public static IDMPCV2GroupInfo makeGroupInfoBySecondary() {
        return new IDMPCV2GroupInfo(PAIR_TYPE_SECONDARY, null);
    }

    /**
     * Payload for PAIR_TYPE_TRUSTED_AUTO, holding the id hash and token given to
     * makeGroupInfoByAutoConnect.
     */
    public static class AutoConnectData {
        public String idhash;
        public String token;

        public AutoConnectData(String idhash, String token) {
            this.idhash = idhash;
            this.token = token;
        }

        public String getIdhash() {
            return idhash;
        }

        public String getToken() {
            return token;
        }
    }
}
