/*
 * Tracks package names of apps opened on the sub screen as a list in start order, and reports the
 * most recently started one as the top.
 */
package cast.mirror;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc: subScreen opened AppName manager
 */
public class SubScreenAppNameManager {

    public static final SubScreenAppNameManager INSTANCE = new SubScreenAppNameManager();

    public final List<String> appNames = new ArrayList<>();

    public static SubScreenAppNameManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the last added name, or null when the list is empty; the lock covers both the
     * emptiness check and the read.
     */
    public String getTopAppName() {
        synchronized (this) {
            if (!appNames.isEmpty()) {
                Log.i("OpenedSubScreenAppNameManager", "whole list =" + appNames);
                return appNames.get(appNames.size() - 1);
            }
        }
        return null;
    }

    public synchronized void onSubScreenStart(String appPackageName) {
        Log.i("OpenedSubScreenAppNameManager", "onSubScreenStart, appPackageName = " + appPackageName);
        if (!TextUtils.isEmpty(appPackageName)) {
            // Duplicates are kept, so an app started twice must stop twice to leave the list.
            appNames.add(appPackageName);
        }
    }

    public synchronized void onSubScreenStop(String appPackageName) {
        Log.i("OpenedSubScreenAppNameManager", "onSubScreenStop, appPackageName = " + appPackageName);
        if (!TextUtils.isEmpty(appPackageName)) {
            if (appNames.isEmpty()) {
                Log.e("OpenedSubScreenAppNameManager", "appNameList is empty");
            }
            // Removes only the first matching entry; an unknown name leaves the list unchanged.
            appNames.remove(appPackageName);
        }
    }
}
