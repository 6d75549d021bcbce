/*
 * Resolves an installed package name into an AppInfo with its package name, display label and
 * icon, and orders AppInfo objects by label so lists of them can be sorted. getAppInfo returns
 * null when the package cannot be found, so callers must check the result before use.
 */
package appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import app.common.Logger2;
import app.mirror.util.ImageUtils;

public abstract class AppUtils {

    /**
     * A NameNotFoundException is logged and turns into a null return. The label is loaded through
     * the application context's PackageManager, while the icon comes from ImageUtils using the
     * caller's context.
     */
    public static AppInfo getAppInfo(String application, Context context) {
        AppInfo appInfo = null;
        ApplicationInfo info = null;
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        try {
            info = pm.getApplicationInfo(application, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("AppUtils", "AppUtils e:" + e);
        }
        if (info == null) {
            return null;
        }
        appInfo = new AppInfo();
        appInfo.setPackageName(info.packageName);
        appInfo.setLabel(info.loadLabel(pm));
        appInfo.setIcon(ImageUtils.getAppIcon(context, application));
        return appInfo;
    }

    public static class AppInfo implements Comparable {
        public CharSequence label;
        public CharSequence packageName;
        public Drawable icon;

        /**
         * Compares label strings with String.compareTo, which is case-sensitive, so "Zoo" sorts
         * before "apple" ('Z' is 90, 'a' is 97). A null label sorts after any non-null label, two
         * null labels are equal, and a null argument ranks below this object.
         */
        public int compareByLabel(AppInfo another) {
            if (another == null)
                return 1;
            if (label != null && another.label != null)
                return label.toString().compareTo(another.label.toString());
            if (label == null && another.label == null)
                return 0;
            return label == null ? 1 : -1;
        }

        public Drawable getIcon() {
            return icon;
        }

        public CharSequence getLabel() {
            return label;
        }

        /**
         * Casts the argument, so comparing with anything other than an AppInfo throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object another) {
            return compareByLabel((AppInfo) another);
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setLabel(CharSequence label) {
            this.label = label;
        }

        public void setPackageName(CharSequence packageName) {
            this.packageName = packageName;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "packageName=" + packageName +
                    ", label=" + label +
                    ", icon=" + icon +
                    '}';
        }
    }
}
