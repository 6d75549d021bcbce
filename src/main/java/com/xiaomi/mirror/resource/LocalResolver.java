/*
 * Adapts the Resolver path tree to slash-separated string paths for local resources, each mapped
 * to the permissions and delegate stored in an Entry. Every method strips one leading slash and
 * splits the rest on '/', so '/a/b' becomes the segments [a, b]. An empty path yields one empty
 * segment, and trailing slashes add no segments.
 */
package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.settings.DebugConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 为本地资源服务的 Resolver.
 */
public class LocalResolver extends Resolver<LocalResolver.Entry> {
    public static class Entry {
        public final Permission[] permissions;
        public final ResourceManager.Delegate delegate;

        public Entry(Permission[] permissions, ResourceManager.Delegate delegate) {
            this.permissions = permissions;
            this.delegate = delegate;
        }
    }

    public void add(String path, Entry entry) {
        String relative = path.length() > 0 && path.charAt(0) == '/'
                ? path.substring(1)
                : path;
        List<String> paths = new ArrayList<>();
        Collections.addAll(paths, relative.split("/"));
        add(paths, entry);
    }

    public void delete(String path) {
        String relative = path.length() > 0 && path.charAt(0) == '/'
                ? path.substring(1)
                : path;
        List<String> paths = new ArrayList<>();
        Collections.addAll(paths, relative.split("/"));
        // Whether anything was removed is only logged, not returned to the caller.
        boolean ret = delete(paths);
        Logs.v(DebugConfig.Type.RESOLVER, "Resolver", "delete path=" + relative + " returns " + ret);
    }

    public Entry resolve(String path) {
        String relative = path.length() > 0 && path.charAt(0) == '/'
                ? path.substring(1)
                : path;
        List<String> paths = new ArrayList<>();
        Collections.addAll(paths, relative.split("/"));
        return resolve(paths);
    }
}
