/*
 * Builds event names by prefixing a page name with pause_, resume_ or view_ and passes each name,
 * with its parameters, to track. The variants without parameters supply a new empty HashMap, so
 * they never pass null.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public abstract class PageEvents {
    public static void pause(String pageName) {
        pauseWithParams(pageName, new HashMap<>());
    }

    public static void pauseWithParams(String pageName, Map params) {
        track("pause_" + pageName, params);
    }

    public static void resume(String pageName) {
        resumeWithParams(pageName, new HashMap<>());
    }

    public static void resumeWithParams(String pageName, Map params) {
        track("resume_" + pageName, params);
    }

    public static void track(String event, Map params) {

    }

    public static void view(String pageName) {
        viewWithParams(pageName, new HashMap<>());
    }

    public static void viewWithParams(String pageName, Map params) {
        track("view_" + pageName, params);
    }
}
