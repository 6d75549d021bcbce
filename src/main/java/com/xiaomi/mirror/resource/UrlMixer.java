/*
 * Translates URLs between a remote terminal's form (an http or https address, or a localhost file
 * API with id, auth and path parameters) and local content URIs under
 * com.xiaomi.mirror.remoteprovider. Real host names are replaced with random ten-character names
 * kept in two maps, one for each direction. Three LRU caches of 2048 entries hold the mappings; on
 * a miss, each one's create fills the opposite cache, so a terminal URL and its local URI resolve
 * to each other without being recomputed. getLocalUrl hands out numbered res-id URIs, and
 * getRemoteUrl accepts those and turns them back into terminal URLs.
 */
package com.xiaomi.mirror.resource;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.collection.LruCache;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.RandomUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlMixer {
    public static final String TAG = "UrlMixer";
    public static final int CACHE_SIZE = 2048;

    public final HashMap<String, String> mHostNameMap = new HashMap<>();
    public final HashMap<String, String> mNameHostMap = new HashMap<>();

    public UrlMixer(Context context) {
    }

    /**
     * res id url ==> local url
     */
    public final LruCache<Uri, Uri> mTerminal2ResIdCache = new LruCache<>(CACHE_SIZE);
    /**
     * Next number for a new res-id URI; only buildResUri advances it, and clearCache resets it to
     * 1.
     */
    public int mResId = 1;

    /**
     * terminal url ==> res id url
     */

    public final LruCache<Uri, Uri> mTerminalLocalMapCache = new LruCache<Uri, Uri>(CACHE_SIZE) {
        @Override
        public Uri create(@NonNull Uri terminal) {
            Uri local = calculateLocalUrl(terminal);
            mLocalTerminalMapCache.put(local, terminal);

            // On a miss the cache keeps and returns the res-id URI, not the local URI itself.
            Uri res = buildResUri(local, terminal.getHost());
            mTerminal2ResIdCache.put(res, local);
            return res;
        }
    };

    public final LruCache<Uri, Uri> mLocalTerminalMapCache = new LruCache<Uri, Uri>(CACHE_SIZE) {
        @Override
        public Uri create(@NonNull Uri local) {
            Uri terminal = calculateTerminalUrl(local);
            // Records the reverse pair, so a later getLocalUrl for this terminal returns this
            // local URI straight from the cache.
            mTerminalLocalMapCache.put(terminal, local);
            return terminal;
        }
    };

    private Uri buildResUri(Uri localUri, String host) {
        // Scans a snapshot for a res-id that already points at this local URI, so a cached local
        // URI keeps one number; otherwise a new path is made, such as remote/<name>/1 and then
        // remote/<name>/2.
        for (Map.Entry<Uri, Uri> entry : mTerminal2ResIdCache.snapshot().entrySet()) {
            if (localUri.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        String mappedHost = mHostNameMap.get(host);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.xiaomi.mirror.remoteprovider");
        builder.path("remote/" + mappedHost + "/" + mResId++);

        return builder.build();
    }

    private Uri calculateLocalUrl(Uri remoteUri) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri;
        builder.scheme("content");

        String host = remoteUri.getHost();
        if (TextUtils.equals(host, "localhost")) {
            Set<String> parameterNames = remoteUri.getQueryParameterNames();
            // Without auth, the id parameter becomes the whole path; with auth, auth becomes the
            // authority, path becomes the path, and every other parameter is copied.
            if (!parameterNames.contains("auth")) {
                builder.authority("com.xiaomi.mirror.remoteprovider");
                builder.path(remoteUri.getQueryParameter("id"));
            } else {
                parameterNames.forEach(name ->
                {
                    if (name.equals("auth")) {
                        builder.authority(remoteUri.getQueryParameter("auth"));
                    } else if (name.equals("path")) {
                        builder.path(remoteUri.getQueryParameter("path"));
                    } else {
                        builder.appendQueryParameter(name,
                                remoteUri.getQueryParameter(name));
                    }
                });
            }
        } else {
            String mappedHost = mHostNameMap.get(host);
            if (mappedHost == null) {
                mappedHost = RandomUtils.randomString(10);
                mHostNameMap.put(host, mappedHost);
                mNameHostMap.put(mappedHost, host);
            }
            builder.authority("com.xiaomi.mirror.remoteprovider");
            builder.path("remote/" + mappedHost)
                    .appendQueryParameter("type", remoteUri.getLastPathSegment());

            remoteUri.getQueryParameterNames().forEach(
                    name -> builder.appendQueryParameter(name, remoteUri.getQueryParameter(name)));
        }

        uri = builder.build();
        Logs.d(DebugConfig.Type.URL_MIXER, TAG, "creating url mapping\n"
                + "terminal=" + remoteUri + "\n"
                + "local=" + uri);
        return uri;
    }

    private Uri calculateTerminalUrl(Uri localUrl) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri;
        builder.scheme(GlobalConfig.isSSLEnabled() ? "https" : "http");

        if (localUrl.getAuthority().equals("com.xiaomi.mirror.remoteprovider")) {
            List<String> segments = localUrl.getPathSegments();
            // Any path other than exactly remote/<name> is read as a file id taken from the first
            // segment and sent to the localhost file API.
            if (segments.size() != 2 || !segments.get(0).equals("remote")) {
                builder.authority("localhost")
                        .path("api/1.0/file")
                        .appendQueryParameter("id", segments.get(0));
            } else {
                String name = segments.get(1);
                String hostName = mNameHostMap.get(name);
                // An unknown name is taken as the host itself and registered in both maps, so
                // later lookups agree.
                if (hostName == null) {
                    Logs.w(DebugConfig.Type.URL_MIXER, TAG, "unknown name: " + name);
                    mNameHostMap.put(name, name);
                    mHostNameMap.put(name, name);
                    hostName = name;
                }
                builder.authority(hostName);
                localUrl.getQueryParameterNames().forEach(
                        name1 ->
                        {
                            // The type parameter turns back into the path, so the example above
                            // maps back to h/api/1.0/thumb?x=1, over http or https depending on
                            // the SSL setting.
                            if (name1.equals("type")) {
                                builder.path("api/1.0/" + localUrl.getQueryParameter("type"));
                            } else {
                                builder.appendQueryParameter(name1, localUrl.getQueryParameter(name1));
                            }

                        });
            }
        } else {
            // URIs from any other provider go through the localhost file API, with their authority
            // and path as the auth and path parameters; this is the inverse of the auth branch in
            // calculateLocalUrl.
            builder.authority("localhost")
                    .path("api/1.0/file")
                    .appendQueryParameter("auth", localUrl.getAuthority())
                    .appendQueryParameter("path", localUrl.getPath());
            localUrl.getQueryParameterNames().forEach(
                    name -> builder.appendQueryParameter(name, localUrl.getQueryParameter(name)));
        }

        uri = builder.build();
        Logs.d(DebugConfig.Type.URL_MIXER, TAG, "creating url mapping\n"
                + "local=" + localUrl + "\n"
                + "terminal=" + uri);
        return uri;
    }

    @VisibleForTesting
    public void clearCache() {
        mLocalTerminalMapCache.evictAll();
        mTerminalLocalMapCache.evictAll();
        mTerminal2ResIdCache.evictAll();
        mResId = 1;
    }

    public void destroy() {
        mHostNameMap.clear();
        mNameHostMap.clear();
    }


    public Uri getLocalUrl(Uri terminalUrl) {
        return mTerminalLocalMapCache.get(terminalUrl);
    }

    public Uri getRemoteUrl(Uri localUrl) {
        // A res-id URI is first turned back into its local URI, because a res-id path has three
        // segments and calculateTerminalUrl would otherwise read it as a file id.
        Uri url = mTerminal2ResIdCache.get(localUrl);
        if (url != null) {
            localUrl = url;
        }
        return mLocalTerminalMapCache.get(localUrl);
    }


}
