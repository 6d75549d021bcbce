/*
 * Carries a Bluetooth LE address and signal strength and converts them to and from the protobuf
 * BLEConfig message. fromBytes parses raw bytes and passes the message to fromProto, which copies
 * both fields. toProto builds the message back. Malformed bytes are logged and give null rather
 * than an exception.
 */
package app.idm.param;

import app.log2.Logger2;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;

public class BleConfig extends MessageConvertible {

    public String bleAddress;

    public int rssi;

    public static BleConfig fromProto(IDMServiceProto.BLEConfig proto) {
        if (proto == null) {
            return null;
        }

        BleConfig config = new BleConfig();
        config.bleAddress = proto.getBleAddress();
        config.rssi = proto.getRssi();
        return config;
    }

    public static BleConfig fromBytes(byte[] data) {
        if (data == null) return null;
        // Stays null when parsing fails, so the fromProto call below returns null.
        IDMServiceProto.BLEConfig proto = null;
        try {
            proto = IDMServiceProto.BLEConfig.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("BLEConfig", e.getMessage(), e);
        }
        return fromProto(proto);
    }

    @Override
    public IDMServiceProto.BLEConfig toProto() {
        IDMServiceProto.BLEConfig.Builder builder = IDMServiceProto.BLEConfig.newBuilder();
        // Generated protobuf setters throw on null, so an unset address is left at the message
        // default.
        if (bleAddress != null) {
            builder.setBleAddress(bleAddress);
        }
        builder.setRssi(rssi);
        return builder.build();
    }

    @Override
    public String toString() {
        return "BLEConfig{" +
                "bleAddress='" + bleAddress + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
