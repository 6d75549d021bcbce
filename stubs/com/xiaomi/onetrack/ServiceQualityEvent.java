// Stand-in for the analytics SDK's network quality record (com.xiaomi.onetrack.ServiceQualityEvent).
package com.xiaomi.onetrack;

import java.util.Map;

public class ServiceQualityEvent {
    public enum ResultType { SUCCESS, FAILED, TIMEOUT }

    public String scheme;
    public String host;
    public String path;
    public Map<String, Object> extraParams;
    public int responseCode;
    public ResultType resultType;
    public long requestTimestamp;
    public int retryCount;
    public long duration;
    public String exceptionTag;

    public static class Builder {
        private final ServiceQualityEvent e = new ServiceQualityEvent();

        public Builder setScheme(String scheme) { e.scheme = scheme; return this; }
        public Builder setHost(String host) { e.host = host; return this; }
        public Builder setPath(String path) { e.path = path; return this; }
        public Builder setExtraParams(Map<String, Object> params) { e.extraParams = params; return this; }
        public Builder setResponseCode(int code) { e.responseCode = code; return this; }
        public Builder setResultType(ResultType type) { e.resultType = type; return this; }
        public Builder setRequestTimestamp(long timestamp) { e.requestTimestamp = timestamp; return this; }
        public Builder setRetryCount(int count) { e.retryCount = count; return this; }
        public Builder setDuration(long duration) { e.duration = duration; return this; }
        public Builder setExceptionTag(String tag) { e.exceptionTag = tag; return this; }

        public ServiceQualityEvent build() {
            return e;
        }
    }
}
