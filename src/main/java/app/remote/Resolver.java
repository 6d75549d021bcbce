/*
 * Registers, removes and looks up routes in the PathNode tree it extends, keyed by the segments of
 * a slash-separated path. All three methods normalize their input the same way: one leading slash
 * is stripped, and the rest is split on '/' before the inherited insert, remove or find is called.
 */
package app.remote;

import com.xiaomi.mirror.resource.Permission;
import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.Collections;

import settings.LogTags;

// 按路径分段注册、删除和查找路由
public class Resolver extends PathNode {
    public void addPath(String rawPath, Route route) {
        String path = rawPath.length() > 0 && rawPath.charAt(0) == '/' ? rawPath.substring(1)
                : rawPath;
        ArrayList<String> pathSegments = new ArrayList();
        // String.split drops trailing empty strings but keeps inner ones. So "/a/b/" gives [a, b],
        // while "a//b" gives [a, , b] and an empty path gives a single empty segment.
        Collections.addAll(pathSegments, path.split("/"));
        this.insert(pathSegments, route);
    }

    public void deletePath(String rawPath) {
        String path = rawPath.length() > 0 && rawPath.charAt(0) == '/' ? rawPath.substring(1)
                : rawPath;
        ArrayList<String> pathSegments = new ArrayList();
        Collections.addAll(pathSegments, path.split("/"));
        // The removal result is only logged; a path that was never registered is not an error.
        boolean result = this.remove(pathSegments);
        MirrorLogger.verbose3(LogTags.LogCategory.RESOLVER, "Resolver",
                "delete path=" + path + " returns " + result);
    }

    public Route findPath(String rawPath) {
        String path = rawPath.length() > 0 && rawPath.charAt(0) == '/' ? rawPath.substring(1)
                : rawPath;
        ArrayList<String> pathSegments = new ArrayList();
        Collections.addAll(pathSegments, path.split("/"));
        return (Route) this.find(pathSegments);
    }

    /**
     * Pairs a callback with the Permission array given at registration. Both fields are final, so
     * a route never changes after it is built.
     */
    public static class Route {
        public final Permission[] handlers;
        public final RemoteFileProvider.Callback callback;

        public Route(Permission[] handlers, RemoteFileProvider.Callback callback) {
            this.handlers = handlers;
            this.callback = callback;
        }
    }
}
