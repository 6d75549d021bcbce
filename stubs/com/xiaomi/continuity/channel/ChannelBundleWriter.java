// Stand-in for the connection service SDK's link requirement writer (ChannelBundleWriter): a business's
// bandwidth, latency and link preference, written into a request bundle under the business id.
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class ChannelBundleWriter {
    public enum LinkPreference { DEFAULT, WLAN_PREFER, WLAN_ONLY, P2P_PREFER, P2P_ONLY }

    private final String bizId;
    private int bandwidthSuggest;
    private int bandwidthMin;
    private int latencySuggest;
    private int latencyMax;
    private LinkPreference linkPreference = LinkPreference.DEFAULT;

    public ChannelBundleWriter(String bizId) {
        this.bizId = bizId;
    }

    public void setBandwidth(int suggest, int min) {
        bandwidthSuggest = suggest;
        bandwidthMin = min;
    }

    public void setLatency(int suggest, int max) {
        latencySuggest = suggest;
        latencyMax = max;
    }

    public void setLinkPreference(LinkPreference preference) {
        linkPreference = preference;
    }

    public void writeTo(Bundle bundle, String key) {
        Bundle values = new Bundle();
        values.putString("biz_id", bizId);
        values.putInt("bandwidth_suggest", bandwidthSuggest);
        values.putInt("bandwidth_min", bandwidthMin);
        values.putInt("latency_suggest", latencySuggest);
        values.putInt("latency_max", latencyMax);
        values.putString("link_preference", linkPreference.name());
        bundle.putBundle(key, values);
    }

    public void write(Bundle bundle, String method) {
        writeTo(bundle, method);
    }
}
