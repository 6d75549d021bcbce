/*
 * Carries an HTTP response: status code, body, headers, content type, reason and duration. Builder
 * creates new responses, and Builder(HttpResponse2) starts from an existing one so a caller can
 * change a few fields. duration is the only non-final field and can be updated after construction.
 */
package net.jalvovia;

import java.util.Map;

public class HttpResponse2 {

    public final int code;
    public final String body;
    public final Map headers;
    public final String contentType;
    public final String reason;
    public long duration;

    public HttpResponse2(Builder builder) {
        this.code = builder.code;
        this.body = builder.body;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
        this.reason = builder.reason;
        this.duration = builder.duration;
    }

    @Override
    public String toString() {
        // Only code and body are shown. Headers, content type, reason and duration are left out.
        return "{code:" + this.code + ", body:" + this.body + '}';
    }

    public static class Builder {
        public int code;
        public String body;
        public Map headers;
        public String contentType;
        public String reason;
        /**
         * Stays 0 unless setDuration is called or the builder is seeded from a response.
         */
        public long duration = 0;

        public Builder() {

        }

        /**
         * Copies every field, but the headers map is shared with the source response, not
         * duplicated.
         */
        public Builder(HttpResponse2 response) {
            this.code = response.code;
            this.body = response.body;
            this.headers = response.headers;
            this.contentType = response.contentType;
            this.reason = response.reason;
            this.duration = response.duration;
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setHeaders(Map map) {
            this.headers = map;
            return this;
        }

        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public HttpResponse2 build() {
            return new HttpResponse2(this);
        }
    }
}
