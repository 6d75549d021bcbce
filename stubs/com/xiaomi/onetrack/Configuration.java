// Stand-in for the analytics SDK's configuration (com.xiaomi.onetrack.Configuration): keeps what is set.
package com.xiaomi.onetrack;

public class Configuration {
    public String appId;
    public String channel;
    public OneTrack.Mode mode = OneTrack.Mode.APP;
    public boolean exceptionCatcherEnable;
    public boolean useCustomPrivacyPolicy;
    public boolean autoTrackActivityAction;
    public boolean international;

    public static class Builder {
        private final Configuration c = new Configuration();

        public Builder setAppId(String appId) { c.appId = appId; return this; }
        public Builder setChannel(String channel) { c.channel = channel; return this; }
        public Builder setMode(OneTrack.Mode mode) { c.mode = mode; return this; }
        public Builder setExceptionCatcherEnable(boolean enable) { c.exceptionCatcherEnable = enable; return this; }
        public Builder setUseCustomPrivacyPolicy(boolean use) { c.useCustomPrivacyPolicy = use; return this; }
        public Builder setAutoTrackActivityAction(boolean auto) { c.autoTrackActivityAction = auto; return this; }
        public Builder setInternational(boolean international) { c.international = international; return this; }

        public Configuration build() {
            return c;
        }
    }
}
