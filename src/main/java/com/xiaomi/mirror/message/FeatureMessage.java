/*
 * Carries a list of feature ids plus one int status, converted to and from the protobuf Feature
 * message. generateMsg builds an outgoing message, parse builds an incoming one, and fill writes
 * either to a builder.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.FeatureOuterClass;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FeatureMessage implements Message {
    public static final int FEATURE_MIRROR = 1;
    public static final int FEATURE_SUBSCREEN = 2;
    public static final int FEATURE_PIN = 3;
    public ArrayList<Integer> features;

    public static final int PIN_ENABLED = 1;

    public static final int PIN_DISABLED = -1;

    public static final int PIN_DISABLED_LOCAL_TEMPERATURE_HIGH = -2;

    /**
     * Holds one of the PIN_* values: positive means enabled, negative values are the disabled
     * reasons.
     */
    public int enableWithReason;

    /**
     * Stores the given list reference itself, so later changes by the caller show in the message.
     */
    public static FeatureMessage generateMsg(ArrayList<Integer> feature, int result) {
        FeatureMessage msg = new FeatureMessage();
        msg.features = feature;
        msg.enableWithReason = result;
        return msg;
    }

    public static FeatureMessage parse(ByteBuffer buffer) throws IOException {
        FeatureOuterClass.Feature feature = FeatureOuterClass.Feature.parseFrom(buffer);
        FeatureMessage message = new FeatureMessage();
        List<Integer> list = feature.getFeaturesList();
        // Copies into a mutable ArrayList, so a parsed message never has null features.
        message.features = new ArrayList<>(list);
        message.enableWithReason = feature.getEnableWithReason();
        return message;
    }

    public void fill(FeatureOuterClass.Feature.Builder builder) {
        // A null list adds nothing, so null and empty encode alike and both parse back as an empty
        // list.
        if (features != null) {
            builder.addAllFeatures(features);
        }
        builder.setEnableWithReason(enableWithReason);
    }

    @Override
    public String toString() {
        return "FeatureMessage" +
                "{" +
                "features=" + features +
                ", enableWithReason=" + enableWithReason +
                '}';
    }
}
