// Stand-in for the device center's device record (com.miui.circulate.device.api.DeviceInfo): what the
// app tells the device center about a nearby device; private data travels as one JSON string.
package com.miui.circulate.device.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /** A small value the device center shows (an icon reference, a battery level), as text. */
    public static class Value {
        private final String text;

        public Value(String text) {
            this.text = text;
        }

        public String asString() {
            return text;
        }
    }

    public final String id;
    public final String title;
    public final String subtitle;
    public final String category;
    public final String deviceType;
    public final Value icon;
    public final Value pinIcon;
    public final Value battery;
    public final int state;
    public final String accountId;
    public final String mac;
    public final String ssid;
    public final String privateData;
    public final long updateTime;
    public final long pinTime;
    public final int priority;

    private DeviceInfo(Builder b) {
        id = b.id;
        title = b.title;
        subtitle = null;
        category = b.category;
        deviceType = b.deviceType;
        icon = null;
        pinIcon = null;
        battery = null;
        state = b.state;
        accountId = null;
        mac = b.mac;
        ssid = null;
        privateData = b.privateData.toString();
        updateTime = System.currentTimeMillis();
        pinTime = 0;
        priority = 0;
    }

    public static class Builder {
        private String id;
        private String title;
        private String category;
        private String deviceType;
        private int state;
        private String mac;
        private final JSONObject privateData = new JSONObject();

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setCategory(String category) { this.category = category; return this; }
        public Builder setDeviceType(String deviceType) { this.deviceType = deviceType; return this; }
        public Builder setState(int state) { this.state = state; return this; }
        public Builder setMac(String mac) { this.mac = mac; return this; }

        public Builder putPrivateData(String key, String value) {
            return put(key, value);
        }

        public Builder putPrivateData(String key, boolean value) {
            return put(key, value);
        }

        private Builder put(String key, Object value) {
            try {
                privateData.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
