package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.settings.DebugConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteResolver extends Resolver<RemoteResolver.Entry> {

    /**
     * Supplies the ResourceInfo for a queried uri.
     */
    public interface OnQueryListener {
        ResourceInfo onQuery(String uri);
    }

    public static class Entry {
        public final boolean hasDelegate;
        public final OnQueryListener onQueryListener;
        public final Permission permission;

        public Entry(boolean hasDelegate,
                OnQueryListener onQueryListener,
                Permission permission) {
            this.hasDelegate = hasDelegate;
            this.onQueryListener = onQueryListener;
            this.permission = permission;
        }
    }

    public void add(String terminalId, String path, Entry entry) {
        String relative = path.length() > 0 && path.charAt(0) == '/'
                ? path.substring(1)
                : path;
        List<String> paths = new ArrayList<>();
        paths.add(terminalId);
        Collections.addAll(paths, relative.split("/"));
        add(paths, entry);
    }

    public void delete(String terminalId, String path) {
        String relative = path.length() > 0 && path.charAt(0) == '/'
                ? path.substring(1)
                : path;
        List<String> paths = new ArrayList<>();
        paths.add(terminalId);
        Collections.addAll(paths, relative.split("/"));
        boolean ret = delete(paths);
        // The logged path does not include the terminal id.
        Logs.v(DebugConfig.Type.RESOLVER, "Resolver", "delete path=" + relative + " returns " + ret);
    }

    public Entry resolve(String terminalId, String uri) {
        // A leading slash is dropped before splitting, so '/a' and 'a' resolve the same way.
        String relative = uri.length() > 0 && uri.charAt(0) == '/'
                ? uri.substring(1)
                : uri;
        List<String> paths = new ArrayList<>();
        paths.add(terminalId);
        Collections.addAll(paths, relative.split("/"));
        return resolve(paths);
    }
}
