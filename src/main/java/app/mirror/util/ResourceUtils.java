package app.mirror.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.xiaomi.mirror.Mirror;

/**
 * 根据资源ID获取资源
 *
 */
public abstract class ResourceUtils {

    /**
     * The int argument is used as a resource ID and resolved against the application context, so
     * no activity theme applies.
     */
    public static Drawable getDrawable(int orientation) {
        return ContextCompat.getDrawable(Mirror.getApp(), orientation);
    }

    public static String getString(int orientation) {
        return Mirror.getApp().getString(orientation);
    }

    public static int getColor(int orientation) {
        return ContextCompat.getColor(Mirror.getApp(), orientation);
    }

}
