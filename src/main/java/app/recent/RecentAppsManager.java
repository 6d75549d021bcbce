/*
 * Keeps a most-recent-first list of app packages, seeded with a default set that depends on the
 * build, and serves it to remote peers. Building the singleton also starts a
 * RecentAppsChannelManager. onForegroundAppChanged moves a package to the head or inserts it there
 * and drops the tail. removeApp deletes a package and refills from defaults not already present.
 * After construction, every change and read of the list holds the lock on the singleton, and
 * getRecentApps returns a copy. pullUpApp brings an app's existing tasks to the front or launches
 * the app.
 */
package app.recent;

import app.mirror.util.SystemUtils;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.LinkedList;

import miuix.os.Build;

import app.mirror.util.DragDropUtils;

public class RecentAppsManager {
    /**
     * Holds six packages on international builds and four otherwise. The list starts at that
     * length, and no later step makes it longer.
     */
    public static final ArrayList<String> defaultApps;
    /**
     * onForegroundAppChanged never adds these packages to the list.
     */
    public static final ArrayList<String> ignoredApps = new ArrayList<>();

    static {
        defaultApps = new ArrayList(4);
        if (Build.IS_INTERNATIONAL_BUILD) {
            defaultApps.add("com.miui.gallery");
            defaultApps.add("com.mi.android.globalFileexplorer");
            defaultApps.add("com.mi.globalbrowser");
            defaultApps.add("com.android.mms");
            defaultApps.add("com.google.android.apps.photos");
            defaultApps.add("com.google.android.apps.messaging");
        } else {
            defaultApps.add("com.miui.gallery");
            defaultApps.add("com.android.fileexplorer");
            defaultApps.add("com.android.browser");
            defaultApps.add("com.android.mms");
        }

        ignoredApps.add("cn.wps.moffice_eng.xiaomi.lite");
    }

    public final LinkedList<String> recentApps;
    /**
     * Last package passed to onForegroundAppChanged, set even when that package is refused entry
     * to the list. removeApp clears it when that package is removed.
     */
    public String foregroundPackage;

    public RecentAppsManager() {
        this.recentApps = new LinkedList<>();
        this.recentApps.addAll(defaultApps);
        // The peer asks for this list over its own channel, served from here on.
        new RecentAppsChannelManager(Mirror.getApp());
    }

    /**
     * The JVM creates INSTANCE when getInstance is first called and does so on one thread. The
     * same object also serves as the lock for every list operation.
     */
    public abstract static class InstanceHolder {
        public static final RecentAppsManager INSTANCE = new RecentAppsManager();
    }

    public static RecentAppsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public final boolean isForeground(String packageName) {
        // packageName must not be null; when foregroundPackage is null the result is false.
        return packageName.equals(this.foregroundPackage);
    }

    public ArrayList<String> getRecentApps() {
        synchronized (RecentAppsManager.InstanceHolder.INSTANCE) {
            // A copy lets callers iterate or serialize the list while other threads change it.
            return new ArrayList(this.recentApps);
        }
    }

    /**
     * Walks defaultApps in declaration order and returns the first entry not in the list, or null
     * when every default is already present. It is called with the singleton lock held.
     */
    public final String findUnusedApp() {
        for (String candidate : defaultApps) {
            if (!recentApps.contains(candidate)) {
                MirrorLogger.debug3("RecentAppsManager", candidate + " to be added");
                return candidate;
            }
        }
        MirrorLogger.error3("RecentAppsManager", "all name has been used up");
        return null;
    }

    public void removeApp(String packageName) {
        // The foreground mark is cleared even when the package is not in the list.
        if (TextUtils.equals(packageName, this.foregroundPackage)) {
            foregroundPackage = null;
        }
        synchronized (InstanceHolder.INSTANCE) {
            // Example with the non-international defaults: after foreground app X the list is [X,
            // gallery, fileexplorer, browser]. Removing X gives [gallery, fileexplorer, browser],
            // and findUnusedApp then returns mms, which is appended to give [gallery,
            // fileexplorer, browser, mms].
            if (this.recentApps.contains(packageName)) {
                this.recentApps.remove(packageName);
                String tmpPackageName = this.findUnusedApp();
                // When no default is free, the list stays one entry shorter.
                if (!TextUtils.isEmpty(tmpPackageName)) {
                    this.recentApps.addLast(tmpPackageName);
                    this.printRecentApps();
                } else {
                    return;
                }

            } else {
                return;
            }
        }
    }

    public void onForegroundAppChanged(String packageName) {
        this.foregroundPackage = packageName;
        // foregroundPackage has already been updated, so a refused package still counts as
        // foreground for isForeground.
        if (!DragDropUtils.isPackageAllowed(packageName)) {
            MirrorLogger.error3("RecentAppsManager", packageName + " can't be added to recent list!!");
        } else if (ignoredApps.contains(packageName)) {
            MirrorLogger.error3("RecentAppsManager", packageName + " can't be added to recent list,since it's in ignore list!!");
        } else {
            synchronized (InstanceHolder.INSTANCE) {
                try {
                    // Example: [gallery, fileexplorer, browser, mms] with fileexplorer in front
                    // becomes [fileexplorer, gallery, browser, mms]. A new package X becomes [X,
                    // gallery, fileexplorer, browser], because removeLast evicts the oldest entry
                    // and the length stays the same.
                    if (this.recentApps.contains(packageName)) {
                        MirrorLogger.debug3("RecentAppsManager", packageName + " already in recent list.");
                        this.recentApps.remove(packageName);
                        this.recentApps.addFirst(packageName);
                    } else {
                        this.recentApps.addFirst(packageName);
                        this.recentApps.removeLast();
                    }
                } catch (Error e) {
                    MirrorLogger.error2("RecentAppsManager", "onForegroundAppChanged error", e);
                }
            }
        }
    }

    public final void printRecentApps() {
        MirrorLogger.debug3("RecentAppsManager", "printRecentApps:" + this.recentApps);
    }

    public void pullUpApp(String packageName) {
        MirrorLogger.debug3("RecentAppsManager", "pullUpAppOnPhone pk:" + packageName);
        // A null or empty name does nothing. A package without a launch intent, or one that is
        // already in the foreground, is only logged.
        if (!TextUtils.isEmpty(packageName)) {
            Intent intent = Mirror.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                MirrorLogger.debug3("RecentAppsManager", "pullUpAppOnPhone error app has been uninstalled");
            } else if (this.isForeground(packageName)) {
                MirrorLogger.debug3("RecentAppsManager", "pullUpAppOnPhone checkAppOnForeground");
            } else {
                // Each task the package has for the current user is moved with
                // moveRootTaskToDisplayCompat and then brought to the front. Only when no task
                // exists is the launch intent started.
                int[] tasksIds = SystemUtils.getAppTaskIdsOfUser(0, SystemUtils.getCurrentUserId(), packageName);
                if (tasksIds != null && tasksIds.length > 0) {
                    MirrorLogger.debug3("RecentAppsManager", "pullUpAppOnPhone is on background");
                    for (int taskID : tasksIds) {
                        SystemUtils.moveRootTaskToDisplayCompat(taskID, 0, false);
                        SystemUtils.moveTaskToFront(Mirror.getInstance(), taskID);
                    }
                } else {
                    MirrorLogger.debug3("RecentAppsManager", "pullUpAppOnPhone main launch");
                    intent.putExtra("android.intent.extra.xspace_userid_selected", false);
                    Mirror.getInstance().startActivity(intent);
                }
            }
        }
    }
}
