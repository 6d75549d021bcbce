// Stand-in for the device center's device record (com.miui.circulate.device.api.DeviceInfo).
package com.miui.circulate.device.api;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    public final String id;
    public final String title;
    public final String category;
    public final String deviceType;
    public final int state;
    public final String mac;
    public final Map<String, Object> privateData;

    private DeviceInfo(Builder b) {
        id = b.id;
        title = b.title;
        category = b.category;
        deviceType = b.deviceType;
        state = b.state;
        mac = b.mac;
        privateData = new HashMap<>(b.privateData);
    }

    public static class Builder {
        private String id;
        private String title;
        private String category;
        private String deviceType;
        private int state;
        private String mac;
        private final Map<String, Object> privateData = new HashMap<>();

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setCategory(String category) { this.category = category; return this; }
        public Builder setDeviceType(String deviceType) { this.deviceType = deviceType; return this; }
        public Builder setState(int state) { this.state = state; return this; }
        public Builder setMac(String mac) { this.mac = mac; return this; }
        public Builder putPrivateData(String key, String value) { privateData.put(key, value); return this; }
        public Builder putPrivateData(String key, boolean value) { privateData.put(key, value); return this; }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
