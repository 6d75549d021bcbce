// Stand-in for the analytics SDK's network quality record (com.xiaomi.onetrack.ServiceQualityEvent): the
// SDK sends nothing here, so the builder takes the values and keeps none.
package com.xiaomi.onetrack;

import java.util.Map;

public class ServiceQualityEvent {
    public enum ResultType { SUCCESS, FAILED, TIMEOUT }

    public static class Builder {
        public Builder setScheme(String scheme) { return this; }
        public Builder setHost(String host) { return this; }
        public Builder setPath(String path) { return this; }
        public Builder setExtraParams(Map<String, Object> params) { return this; }
        public Builder setResponseCode(int code) { return this; }
        public Builder setResultType(ResultType type) { return this; }
        public Builder setRequestTimestamp(long timestamp) { return this; }
        public Builder setRetryCount(int count) { return this; }
        public Builder setDuration(long duration) { return this; }
        public Builder setExceptionTag(String tag) { return this; }

        public ServiceQualityEvent build() {
            return new ServiceQualityEvent();
        }
    }
}
