/*
 * Reads the system wallpaper through WallpaperManager and blurs it with BitmapEffects, tints
 * bitmaps with a Porter-Duff colour filter, and logs the caller's stack for debugging.
 */
package app.mirror.util;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

/** The blurred system wallpaper that sink screens show behind the mirrored content. */
public final class WallpaperUtils {
    private static final String TAG = "WallpaperUtils";

    private WallpaperUtils() {
    }

    /** Null when the wallpaper can't be read. */
    public static BitmapDrawable getBlurredWallpaper() {
        Drawable wallpaper;
        try {
            // Any exception from reading the wallpaper is logged and turned into null, so callers
            // handle only the null case.
            wallpaper = WallpaperManager.getInstance(Mirror.getApp()).getDrawable();
        } catch (Exception e) {
            MirrorLogger.warn3(TAG, "read wallpaper failed " + e);
            return null;
        }
        // Only a wallpaper backed by a bitmap can be blurred; any other drawable, or one without a
        // bitmap, gives null.
        if (!(wallpaper instanceof BitmapDrawable) || ((BitmapDrawable) wallpaper).getBitmap() == null) {
            return null;
        }
        Bitmap blurred = BitmapEffects.blurBitmap(Mirror.getApp(), ((BitmapDrawable) wallpaper).getBitmap(), 25, 10);
        return new BitmapDrawable(Mirror.getApp().getResources(), blurred);
    }

    public static Bitmap applyColorFilter(Bitmap bitmap, int color, PorterDuff.Mode mode) {
        // Draws into a new ARGB_8888 bitmap of the same size and leaves the input untouched; with
        // SRC_IN, each pixel takes the colour and keeps its own alpha.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static void logStackTrace() {
        // A new Throwable records the current stack, so the log shows the chain of callers.
        MirrorLogger.debug3(TAG, Log.getStackTraceString(new Throwable()));
    }
}
