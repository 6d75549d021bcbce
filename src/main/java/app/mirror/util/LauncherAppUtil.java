/*
 * Wraps reflective calls into launcher and multi-window framework classes to get activity icons
 * and freeform window geometry. Most of these calls sit in try blocks that turn a failure into a
 * fallback (null, 0, 1.0f or an empty Rect) instead of an exception. getStartWindowRect composes
 * the other helpers: it takes the custom freeform rect for offsets 0,0 and passes it with the
 * original freeform scale to getVisualBounds. Both inputs depend on isFreeformLandscape, which
 * combines the launcher activity's declared orientation with a framework force-landscape package
 * list.
 */
package app.mirror.util;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.xiaomi.mirror.MirrorLogger;

import java.util.List;

import miui.content.res.IconCustomizer;

public abstract class LauncherAppUtil {
    /**
     * Counts getActivityInfo failures so the warning is logged only at counts 0, 20, 40 and so on;
     * failures 1 to 19 stay silent.
     */
    public static int failCount = 0;

    public static ActivityInfo getActivityInfo(LauncherActivityInfo launcherActivityInfo) {
        try {
            return (ActivityInfo) ReflectionUtils.getPublicFieldValueTyped(launcherActivityInfo, "mActivityInfo", ActivityInfo.class);
        } catch (Exception unused) {
            if (failCount % 20 == 0) {
                MirrorLogger.warn3("LauncherAppUtil", "getActivityInfo,getObjectField : mActivityInfo fail");
            }
            failCount++;
            return null;
        }
    }

    public static int getIconResource(LauncherActivityInfo launcherActivityInfo) {
        ActivityInfo activityInfo = getActivityInfo(launcherActivityInfo);
        if (activityInfo != null) {
            return activityInfo.getIconResource();
        }
        // An unreadable activity info yields 0, meaning no icon resource.
        return 0;
    }

    public static Drawable getIcon(Context context, String packageName, String activityName, int iconResource, ApplicationInfo applicationInfo, boolean z) {
        // The six-argument getIcon is tried first; a null result falls back to getCustomizedIcon
        // with a null fourth argument.
        Drawable drawable = (Drawable) ReflectionUtils.invokeStaticMethodWithClass(IconCustomizer.class, Drawable.class, "getIcon", new Class[]{Context.class, String.class, String.class, Integer.TYPE, ApplicationInfo.class, Boolean.TYPE}, context, packageName, activityName, Integer.valueOf(iconResource), applicationInfo, Boolean.valueOf(z));
        if (drawable != null) {
            return drawable;
        }
        return IconCustomizer.getCustomizedIcon(context, packageName, activityName, null);
    }

    public static boolean isLandscapeOrientation(int orientation) {
        // Only these four landscape constants count; portrait, unspecified and other sensor values
        // return false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    public static boolean isFreeformLandscape(Context context, String packageName) {
        // A MAIN/LAUNCHER intent limited to the package makes resolveActivity find its launcher
        // entry; with none found, landscape stays false.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        boolean landscape = false;
        ResolveInfo resolveActivity = packageManager.resolveActivity(intent, 0);
        if (resolveActivity != null) {
            landscape = isLandscapeOrientation(resolveActivity.activityInfo.screenOrientation);
        }
        try {
            // A package in the force-landscape list counts as landscape even if its launcher
            // activity is portrait. The three caught exceptions are logged, and the declared
            // orientation is then used.
            if (((List) ReflectionUtils.getStaticFieldValue(Class.forName("android.util.MiuiMultiWindowAdapter"), "FORCE_LANDSCAPE_APPLICATION")).contains(packageName)) {
                return true;
            }
        } catch (IllegalAccessException | ClassNotFoundException | NoSuchFieldException e) {
            MirrorLogger.debug3("LauncherAppUtil", "isFreeformLandscape" + e);
        }
        return landscape;
    }

    public static float getOriFreeformScale(Context context, String packageName) {
        try {
            return ((Float) ReflectionUtils.invokeStaticMethodWithClass(Class.forName("android.util.MiuiMultiWindowUtils"), Float.TYPE, "getOriFreeformScale", new Class[]{Context.class, Boolean.TYPE}, context, Boolean.valueOf(isFreeformLandscape(context, packageName)))).floatValue();
        } catch (Exception e) {
            MirrorLogger.debug3("LauncherAppUtil", "getOriFreeformScale" + e);
            // 1.0f on failure means the start window is left unscaled.
            return 1.0f;
        }
    }

    public static Rect getCustomFreeformRect(Context context, int i, int i2, String packageName) {
        Rect rect = new Rect();
        try {
            // Both ints pass through unchanged; any failure returns an empty Rect.
            return (Rect) ReflectionUtils.invokeStaticMethodWithClass(Class.forName("android.util.MiuiMultiWindowUtils"), Rect.class, "getCustomFreeformRect", new Class[]{Context.class, Integer.TYPE, Integer.TYPE, Boolean.TYPE, String.class}, context, Integer.valueOf(i), Integer.valueOf(i2), Boolean.valueOf(isFreeformLandscape(context, packageName)), packageName);
        } catch (Exception e) {
            MirrorLogger.debug3("LauncherAppUtil", "getCustomFreeformRect" + e);
            return rect;
        }
    }

    public static Rect getStartWindowRect(Context context, String packageName) {
        Rect rect = new Rect();
        try {
            // Offsets 0,0 are used, and each helper calls isFreeformLandscape separately, so one
            // call resolves the launcher activity twice.
            Rect visualBounds = (Rect) ReflectionUtils.invokeStaticMethodWithClass(Class.forName("android.util.MiuiMultiWindowUtils"), Rect.class, "getVisualBounds", new Class[]{Rect.class, Float.TYPE}, getCustomFreeformRect(context, 0, 0, packageName), Float.valueOf(getOriFreeformScale(context, packageName)));
            if (visualBounds == null) {
                MirrorLogger.warn3("LauncherAppUtil", "callStaticObjectMethod return null!");
                // Every path returns a non-null Rect, empty when the framework gives nothing.
                return new Rect();
            }
            return visualBounds;
        } catch (Exception e) {
            MirrorLogger.debug3("LauncherAppUtil", "getStartWindowRect" + e);
            return rect;
        }
    }

    public static ActivityOptions getActivityOptions(Context context, String packageName, int offsetX, int offsetY) {
        try {
            // The boolean argument is fixed to true; any failure returns null, so callers must
            // check for it.
            return (ActivityOptions) ReflectionUtils.invokeStaticMethodWithClass(Class.forName("android.util.MiuiMultiWindowUtils"), ActivityOptions.class, "getActivityOptions", new Class[]{Context.class, String.class, Boolean.TYPE, Integer.TYPE, Integer.TYPE}, context, packageName, true, Integer.valueOf(offsetX), Integer.valueOf(offsetY));
        } catch (Exception unused) {
            MirrorLogger.debug3("LauncherAppUtil", "get");
            return null;
        }
    }
}
