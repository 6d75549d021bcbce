/*
 * Describes one HTTP request as a URI with its string form, optional headers and params maps, and
 * a follow-redirects flag (default true). Builder collects these, and appendQuery can extend the
 * URI's query in place. Maps are stored by reference, not copied.
 */
package net.jalvovia;

import android.text.TextUtils;

import app.util.MapUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest2 {

    public final URI uri;
    public final String url;

    public final Map headers;
    public final Map params;
    public final boolean followRedirects;

    public HttpRequest2(Builder builder) {
        this.uri = builder.uri;
        // build needs setUrl first. Otherwise uri is null and this toString call throws
        // NullPointerException.
        this.url = uri.toString();
        this.headers = builder.headers;
        this.params = builder.params;
        this.followRedirects = builder.followRedirects;
    }

    public static class Builder {
        public URI uri;
        public Map headers;
        public Map params;
        public boolean followRedirects = true;

        public Builder setUrl(String url) {
            try {
                // A malformed URL surfaces as IllegalArgumentException rather than the checked
                // URISyntaxException.
                this.uri = new URI(url);
                return this;
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
        }

        public Builder setHeaders(Map map) {
            this.headers = map;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            // If setHeaders is called after this, it replaces the map and drops the User-Agent. If
            // it is called before, the header is put into the caller's own map.
            if (this.headers == null) {
                this.headers = new HashMap();
            }
            this.headers.put("User-Agent", userAgent);
            return this;
        }

        public Builder setParams(Map map) {
            this.params = map;
            return this;
        }

        public Builder appendQueryParams(Map map) {
            return appendQuery(MapUtils.toQueryString(map));
        }

        public Builder appendQuery(String newQuery) {
            // A null or empty query leaves the URI unchanged.
            if (TextUtils.isEmpty(newQuery)) {
                return this;
            }
            // Needs setUrl first, since oldUri is dereferenced below.
            URI oldUri = this.uri;
            String query = oldUri.getRawQuery();
            if (query == null) {
                query = newQuery;
            } else {
                // Joins the existing raw query and the new part with "&".
                query = query += "&" + newQuery;
            }
            try {
                // Characters a URI can't hold are quoted; escapes already in the query are kept.
                query = new URI(null, null, null, query, null).getRawQuery()
                        .replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
                String head = oldUri.toString();
                String fragment = oldUri.getRawFragment();
                if (fragment != null) {
                    head = head.substring(0, head.length() - fragment.length() - 1);
                }
                if (oldUri.getRawQuery() != null) {
                    head = head.substring(0, head.length() - oldUri.getRawQuery().length() - 1);
                }
                this.uri = new URI(head + "?" + query + (fragment == null ? "" : "#" + fragment));
                return this;
            } catch (URISyntaxException e) {
                // Any failure to rebuild the URI is reported as IllegalArgumentException naming
                // the appended part, and the builder's uri is left as it was.
                throw new IllegalArgumentException("unexpected newQuery: " + newQuery);
            }
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public HttpRequest2 build() {
            return new HttpRequest2(this);
        }
    }
}
