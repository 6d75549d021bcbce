// Stand-in for the analytics SDK's configuration (com.xiaomi.onetrack.Configuration): the SDK sends
// nothing here, so the builder takes the settings and keeps none.
package com.xiaomi.onetrack;

public class Configuration {
    public static class Builder {
        public Builder setAppId(String appId) { return this; }
        public Builder setChannel(String channel) { return this; }
        public Builder setMode(OneTrack.Mode mode) { return this; }
        public Builder setExceptionCatcherEnable(boolean enable) { return this; }
        public Builder setUseCustomPrivacyPolicy(boolean use) { return this; }
        public Builder setAutoTrackActivityAction(boolean auto) { return this; }
        public Builder setInternational(boolean international) { return this; }

        public Configuration build() {
            return new Configuration();
        }
    }
}
