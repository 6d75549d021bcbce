/*
 * Carries a map of capability strings plus a handshake flag, with a class type of 80.
 * createMessage builds a single entry whose value joins the given values, each followed by ";".
 * parse and fill convert to and from the Capabilities protobuf. The query methods scan every map
 * value for a substring.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.CapabilitiesOuterClass;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.synergy4.DeviceInfoHelper;

public class CapabilitiesMessage implements Message {

    /**
     * Computed once when the class loads; for a codename "abc" the value is "productName_abc".
     */
    public static final String CAPABILITY_PRODUCT_NAME = "productName_" + DeviceInfoHelper.getDeviceCodename();
    public static final String CAPABILITY_DESK_TOP_MODE = "miui_dkt_mode";
    public static final String CAPABILITY_SUPPORTED_DRAG_FEATURE_VERSION = "app_drag_drop";

    public Map<String, String> capabilities = new HashMap<>();
    public boolean isHandshake;

    /**
     * For example createMessage("k", "a", "b") gives {"k": "a;b;"}; with no values the entry's
     * value is the empty string.
     */
    public static CapabilitiesMessage createMessage(String type, String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value);
            builder.append(";");
        }

        CapabilitiesMessage message = new CapabilitiesMessage();
        message.capabilities.put(type, builder.toString());
        message.isHandshake = false;

        return message;
    }

    public static CapabilitiesMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        CapabilitiesOuterClass.Capabilities protoCapabilities = CapabilitiesOuterClass.Capabilities.parseFrom(buffer);
        final CapabilitiesMessage capabilitiesMessage = new CapabilitiesMessage();
        // Replaces the HashMap with the protobuf's map, which is unmodifiable, so a later put on a
        // parsed message throws UnsupportedOperationException.
        capabilitiesMessage.capabilities = protoCapabilities.getCapabilitiesMap();
        capabilitiesMessage.isHandshake = protoCapabilities.getIsHandshake();
        return capabilitiesMessage;
    }

    public void fill(CapabilitiesOuterClass.Capabilities.Builder builder) {
        builder.putAllCapabilities(capabilities);
        builder.setIsHandshake(isHandshake);
    }

    @Override
    public int getClassType() {
        return 80;
    }

    /**
     * Returns the text after the prefix, minus the last character, which relies on createMessage's
     * trailing ";"; "productName_abc;" gives "abc". The first matching value wins, and HashMap
     * iteration order is unspecified. Null means no value contains the prefix.
     */
    public String getProductName() {
        for (String capability : capabilities.values()) {
            int index = capability.indexOf("productName_");
            if (index > -1) {
                return capability.substring(index + "productName_".length(), capability.length() - 1);
            }
        }
        return null;
    }

    /**
     * A match can be anywhere in any value; a value such as "x;miui_dkt_mode;" counts.
     */
    public boolean isInDeskTopMode() {
        for (String capability : capabilities.values()) {
            if (capability.contains(CAPABILITY_DESK_TOP_MODE)) {
                return true;
            }
        }
        return false;
    }

    public boolean isStartDragDropSupported() {
        for (String capability : capabilities.values()) {
            if (capability.contains(CAPABILITY_SUPPORTED_DRAG_FEATURE_VERSION)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "CapabilitiesMessage{" +
                "capabilities=" + capabilities +
                ", isHandshake=" + isHandshake +
                '}';
    }
}
