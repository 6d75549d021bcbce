/*
 * Resolves colors, drawables and strings against the application instance from
 * Mirror.getInstance(), so callers need no Context. Resources therefore follow the application
 * theme and configuration, not those of any activity.
 */
package com.xiaomi.mirror.utils;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.xiaomi.mirror.Mirror;

public class ResourceUtils {
    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(Mirror.getInstance(), id);
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(Mirror.getInstance(), id);
    }

    public static String getString(@StringRes int id) {
        return Mirror.getInstance().getString(id);
    }
}
