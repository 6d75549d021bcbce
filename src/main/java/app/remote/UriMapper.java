/*
 * Translates between terminal URLs (http or https with a host, or localhost) and local content
 * Uris, and remembers each pair so the reverse lookup returns the original. Hosts are replaced by
 * random 10-character keys, kept in two mirrored maps. toLocal fills localCache, which also
 * records the reverse entry in remoteCache and a numbered Uri in terminalCache. toRemote follows
 * terminalCache and then remoteCache back to the original URL.
 */
package app.remote;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.xiaomi.mirror.MirrorLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import settings.CapabilityChecker;
import settings.LogTags;
import app.mirror.util.RandomUtils;

// 在终端 URL 与本地 content Uri 之间建立双向映射
public class UriMapper {
    /**
     * hostToKey and keyToHost are kept as exact inverses, and every write below updates both.
     */
    public final HashMap<String, String> hostToKey = new HashMap();
    public final HashMap<String, String> keyToHost = new HashMap();
    /**
     * Maps each numbered Uri made by createTerminalUri to the toLocalUri result it was built from.
     * Each of the three caches holds at most 2048 entries and evicts the least recently used one.
     */
    public final LruCache<Uri, Uri> terminalCache = new LruCache(2048);
    /**
     * Numbering for createTerminalUri starts at 1 and only grows, so numbered Uris from one mapper
     * never repeat.
     */
    public int counter = 1;
    public final LruCache<Uri, Uri> remoteCache = new LruCache<Uri, Uri>(2048) {
        @Override
        public Uri create(Uri key) {
            // On a miss, the value is computed with toRemoteUri, and the reverse pair is put into
            // localCache. A later toLocal of that result then finds the original without
            // recomputing.
            Uri local = UriMapper.this.toRemoteUri(key);
            UriMapper.this.localCache.put(local, key);
            return local;
        }
    };
    public final LruCache<Uri, Uri> localCache = new LruCache<Uri, Uri>(2048) {
        @Override
        public Uri create(Uri key) {
            // On a miss, the terminal URL is converted by toLocalUri, and that result is recorded
            // in remoteCache pointing back at the original. Callers get a numbered Uri built from
            // it, and terminalCache links that numbered Uri to the toLocalUri result for use by
            // toRemote.
            Uri remote = UriMapper.this.toLocalUri(key);
            UriMapper.this.remoteCache.put(remote, key);
            Uri local = UriMapper.this.createTerminalUri(remote, key.getHost());
            UriMapper.this.terminalCache.put(local, remote);
            return local;
        }
    };

    public UriMapper(Context context) {
    }

    public final Uri createTerminalUri(Uri remote, String host) {
        if (this.terminalCache.get(remote) != null) {
            return this.terminalCache.get(remote);
        } else {
            // The host's key is read here but not created. The path is remote/<key>/<n>, with n
            // taken from counter; for example, the first Uri gets remote/<key>/1.
            String key = this.hostToKey.get(host);
            Uri.Builder builder = (new Uri.Builder()).scheme("content");
            int index = this.counter++;
            builder.authority("com.xiaomi.mirror.remoteprovider").path("remote/" + key + "/" + index);
            return builder.build();
        }
    }

    public final Uri toLocalUri(Uri uri) {

        Uri.Builder builder = (new Uri.Builder()).scheme("content");
        String host = uri.getHost();
        // localhost URLs are the form toRemoteUri builds for local Uris, so they are decoded back
        // instead of getting a host key.
        if (TextUtils.equals(host, "localhost")) {
            Set<String> queryParams = uri.getQueryParameterNames();
            // Without auth, the id parameter becomes the path under the provider authority. With
            // auth, the auth and path parameters rebuild the original authority and path, and
            // every other parameter is copied.
            if (!queryParams.contains("auth")) {
                builder.authority("com.xiaomi.mirror.remoteprovider")
                        .path(uri.getQueryParameter("id"));
            } else {
                queryParams.forEach((param) -> {
                    if (param.equals("auth")) {
                        builder.authority(uri.getQueryParameter("auth"));
                    } else if (param.equals("path")) {
                        builder.path(uri.getQueryParameter("path"));
                    } else {
                        builder.appendQueryParameter(param, uri.getQueryParameter(param));
                    }
                });
            }
        } else {
            // The first URL from a host creates its random key and records it in both maps. Later
            // URLs from that host reuse the key.
            String key = this.hostToKey.get(host);
            if (key == null) {
                key = RandomUtils.randomAlphanumeric(10);
                this.hostToKey.put(host, key);
                this.keyToHost.put(key, host);
            }

            builder.authority("com.xiaomi.mirror.remoteprovider").path("remote/" + key)
                    .appendQueryParameter("type", uri.getLastPathSegment());
            uri.getQueryParameterNames().forEach((param) -> {
                builder.appendQueryParameter(param, uri.getQueryParameter(param));
            });
        }

        Uri result = builder.build();
        MirrorLogger.debug5(LogTags.LogCategory.URL_MIXER, "UrlMixer",
                "creating url mapping\nterminal=" + uri + "\nlocal=" + result);
        return result;
    }

    public final Uri toRemoteUri(Uri local) {
        // The scheme is chosen at conversion time, so Uris converted before and after the SSL
        // setting changes differ in scheme.
        Uri.Builder builder = (new Uri.Builder()).scheme(CapabilityChecker.isSslEnabled() ? "https" : "http");
        if (local.getAuthority().equals("com.xiaomi.mirror.remoteprovider")) {
            String name;
            String key;
            List<String> segments = local.getPathSegments();
            if (segments.size() == 2 && segments.get(0).equals("remote")) {
                key = segments.get(1);
                name = this.keyToHost.get(key);
                // A key this mapper did not create is taken as the host name itself and registered
                // both ways, so later lookups agree.
                if (name == null) {
                    MirrorLogger.warn5(LogTags.LogCategory.URL_MIXER, "UrlMixer",
                            "unknown name: " + key);
                    this.keyToHost.put(key, key);
                    this.hostToKey.put(key, key);
                    name = key;
                }


                builder.authority(name);
                local.getQueryParameterNames().forEach((param) -> {
                    if (param.equals("type")) {
                        builder.path("api/1.0/" + local.getQueryParameter("type"));
                    } else {
                        builder.appendQueryParameter(param, local.getQueryParameter(param));
                    }

                });
            } else {
                // Any other provider path becomes a localhost file request whose id is the first
                // path segment, reversing toLocalUri's no-auth branch.
                builder.authority("localhost").path("api/1.0/file")
                        .appendQueryParameter("id", segments.get(0));
            }
        } else {
            // A Uri with any other authority is sent as localhost, with its authority and path
            // passed as the auth and path parameters plus its own parameters. toLocalUri's auth
            // branch reverses this.
            builder.authority("localhost").path("api/1.0/file")
                    .appendQueryParameter("auth", local.getAuthority())
                    .appendQueryParameter("path", local.getPath());
            local.getQueryParameterNames().forEach((param) -> {
                builder.appendQueryParameter(param, local.getQueryParameter(param));
            });
        }

        Uri result = builder.build();
        MirrorLogger.debug5(LogTags.LogCategory.URL_MIXER, "UrlMixer",
                "creating url mapping\nlocal=" + local + "\nterminal=" + result);
        return result;
    }

    /**
     * Only the host/key maps are reset; the caches and counter keep their entries. A host seen
     * again afterwards gets a new key.
     */
    public void clear() {
        this.hostToKey.clear();
        this.keyToHost.clear();
    }

    /**
     * A miss runs localCache.create, which also seeds remoteCache and terminalCache.
     */
    public Uri toLocal(Uri remote) {
        return this.localCache.get(remote);
    }

    public Uri toRemote(Uri local) {
        // A numbered Uri from toLocal is first mapped to its toLocalUri form, which remoteCache
        // then maps back to the original URL. Any other Uri is converted directly.
        Uri result = this.terminalCache.get(local);
        return this.remoteCache.get(result != null ? result : local);
    }
}
