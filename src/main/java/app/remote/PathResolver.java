/*
 * Registers, removes and looks up Entry objects by device and path on the PathNode tree it
 * extends. Each method turns the pair into one segment list, the device first and then the path
 * split on "/", so every path sits under its own device's subtree and the same path on two devices
 * gives separate entries.
 */
package app.remote;

import com.xiaomi.mirror.resource.Permission;
import java.util.ArrayList;
import java.util.Collections;

import com.xiaomi.mirror.MirrorLogger;

import settings.LogTags;

/**
 * Map paths to entries, keyed by device first
 */
public class PathResolver extends PathNode {

    public static interface Provider {
        public QueryResult resolve(String path);
    }

    /**
     * Immutable pairing of a Provider with a read-only flag, stored as the tree value for a path.
     */
    public static class Entry {
        public final boolean readOnly;
        public final Provider provider;

        public Entry (boolean readOnly, Provider provider, Permission permission) {
            this.readOnly = readOnly;
            this.provider = provider;
        }
    }

    public void addPath(String device, String path, Entry provider) {
        // Only one leading slash is stripped, so "/a/b" and "a/b" both give [device, a, b], while
        // "//a" keeps an empty first path segment.
        if(path.length() > 0 && path.charAt(0) == '/')
            path = path.substring(1);
        ArrayList<String> p = new ArrayList<String>();
        p.add(device);
        
        // String.split drops trailing empty strings, so "a/b/" equals "a/b", and an empty path
        // still yields one empty segment.
        Collections.addAll(p, path.split("/"));

        insert(p, provider);
    }

    public void deletePath(String device, String path) {
        if(path.length() > 0 && path.charAt(0) == '/')
            path = path.substring(1);
        ArrayList<String> segments = new ArrayList<String>();
        segments.add(device);
        
        Collections.addAll(segments, path.split("/"));

        boolean removed = remove(segments);
        MirrorLogger.verbose3(LogTags.LogCategory.RESOLVER, "Resolver", "delete path=" + path + " returns " + removed);
    }

    /**
     * Returns null when nothing matches; the cast relies on stored values being Entry objects, as
     * addPath stores them.
     */
    public Entry findEntry(String device, String path) {
        if(path.length() > 0 && path.charAt(0) == '/')
            path = path.substring(1);
        ArrayList<String> p = new ArrayList<String>();
        p.add(device);
        
        Collections.addAll(p, path.split("/"));

        return (Entry) find(p);
    }
}
