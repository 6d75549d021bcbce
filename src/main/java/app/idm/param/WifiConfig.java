/*
 * Converts the Wi-Fi link settings between this object and IDMServiceProto.WifiConfig. ConnParam
 * calls fromProto and toProto when its config is Wi-Fi, and fromBytes parses a standalone message.
 */
package app.idm.param;

import app.log2.Logger2;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;

/**
 * Wi-Fi side of a link (P2P, soft-AP or the same LAN): the peer's IP and the host address,
 * mapped onto the WifiConfig message.
 */
public class WifiConfig extends MessageConvertible {

    public String remoteIp;

    public String host;

    public static WifiConfig fromProto(IDMServiceProto.WifiConfig proto) {
        if (proto == null) {
            return null;
        }
        WifiConfig config = new WifiConfig();
        // Unset proto strings read as "", so both fields are non-null after parsing.
        config.remoteIp = proto.getRemoteIp();
        config.host = proto.getHost();
        return config;
    }

    /**
     * Unlike ConnParam.fromBytes, the parse error is logged and the null proto is passed on to
     * fromProto, which then returns null.
     */
    public static WifiConfig fromBytes(byte[] data) {
        if (data == null) return null;
        IDMServiceProto.WifiConfig proto = null;
        try {
            proto = IDMServiceProto.WifiConfig.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("WifiConfig", e.getMessage(), e);
        }
        return fromProto(proto);
    }

    @Override
    public IDMServiceProto.WifiConfig toProto() {
        IDMServiceProto.WifiConfig.Builder builder = IDMServiceProto.WifiConfig.newBuilder();
        // Protobuf setters reject null, so null fields are skipped and come back as empty strings
        // after a round trip.
        if (remoteIp != null) {
            builder.setRemoteIp(remoteIp);
        }
        if (host != null) {
            builder.setHost(host);
        }
        return builder.build();
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "WifiConfig{remoteIp=" + remoteIp + ", host=" + host + "}";
    }
}
