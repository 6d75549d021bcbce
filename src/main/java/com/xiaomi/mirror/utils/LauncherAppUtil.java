/*
 * Reaches platform internals through ReflectUtil: a customized app icon from IconCustomizer, the
 * ActivityInfo held inside a LauncherActivityInfo, and the lite-version flag on Build. The field
 * reads catch reflection failures and fall back to null, false or a zero icon resource.
 */
package com.xiaomi.mirror.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import miui.content.res.IconCustomizer;
import miui.os.Build;

public class LauncherAppUtil {
    public static final String TAG = "LauncherAppUtil";

    public static Drawable getCustomizedIcon(Context context, String packageName,
                                             String iconPackage, int iconResId,
                                             ApplicationInfo appInfo, boolean isCustomIcon) {
        Drawable customIcon;
        customIcon = ReflectUtil.callStaticObjectMethod(
                IconCustomizer.class,
                Drawable.class,
                "getIcon",
                new Class[]{Context.class, String.class, String.class, int.class, ApplicationInfo.class, boolean.class},
                context, packageName, iconPackage, iconResId, appInfo, isCustomIcon);
        // When the reflective getIcon call yields null, getCustomizedIcon is used instead, without
        // the resource id and app info.
        if (customIcon == null) {
            customIcon = IconCustomizer.getCustomizedIcon(context, packageName, iconPackage, null);
        }
        return customIcon;
    }

    /**
     * Reads the private mActivityInfo field, returning null if the read throws.
     */
    public static ActivityInfo getActivityInfo(LauncherActivityInfo info) {
        ActivityInfo activityInfo;
        try {
            activityInfo = ReflectUtil.getObjectField(info, "mActivityInfo", ActivityInfo.class);
        } catch (Exception e) {
            Log.w(TAG, "getActivityInfo,getObjectField : mActivityInfo fail");
            activityInfo = null;
        }
        return activityInfo;
    }

    public static boolean isMiuiLiteVersion() {
        boolean isLiteVersion = false;
        try {
            isLiteVersion = ReflectUtil.getStaticObjectField(Build.class, "IS_MIUI_LITE_VERSION", boolean.class);
        } catch (Exception e) {
            Log.e(TAG, "reflect failed when get is miui lite device");
        }
        return isLiteVersion;
    }

    /**
     * Returns 0, which is not a valid resource id, when the ActivityInfo cannot be read.
     */
    public static int getIconResource(LauncherActivityInfo info) {
        int resource = 0;
        ActivityInfo activityInfo = getActivityInfo(info);
        if (activityInfo != null) {
            resource = activityInfo.getIconResource();
        }
        return resource;
    }
}
