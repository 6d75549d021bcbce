/*
 * Looks up drawables, strings and colors by resource id against the application context from
 * Mirror.getApp(), so callers need no Context of their own.
 */
package app.mirror.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.xiaomi.mirror.Mirror;

/**
 * 根据资源ID获取资源
 *
 */
public abstract class ResourceUtils {

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(Mirror.getApp(), resId);
    }

    public static String getString(int resId) {
        return Mirror.getApp().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(Mirror.getApp(), resId);
    }

}
