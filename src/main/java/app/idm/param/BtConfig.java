/*
 * Holds a static Bluetooth address and signal strength and converts them to and from the protobuf
 * BTConfig message, in the same way as BleConfig. fromBytes parses the bytes and fromProto copies
 * the fields out.
 */
package app.idm.param;

import app.log2.Logger2;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;

public class BtConfig extends MessageConvertible {

    public String staticBtAddress;

    public int rssi;

    public static BtConfig fromProto(IDMServiceProto.BTConfig proto) {
        if (proto == null) {
            return null;
        }

        BtConfig config = new BtConfig();
        config.staticBtAddress = proto.getStaticBTAddress();
        config.rssi = proto.getRssi();
        return config;
    }

    public static BtConfig fromBytes(byte[] data) {
        if (data == null) return null;
        // Left null on a parse error, which fromProto turns into a null result once the error is
        // logged.
        IDMServiceProto.BTConfig proto = null;
        try {
            proto = IDMServiceProto.BTConfig.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("BTConfig", e.getMessage(), e);
        }
        return fromProto(proto);
    }

    @Override
    public IDMServiceProto.BTConfig toProto() {
        IDMServiceProto.BTConfig.Builder builder = IDMServiceProto.BTConfig.newBuilder();
        builder.setRssi(rssi);
        // Skipped when null because protobuf setters throw on null, while rssi is always written
        // and defaults to 0.
        if (staticBtAddress != null) {
            builder.setStaticBTAddress(staticBtAddress);
        }
        return builder.build();
    }
}
