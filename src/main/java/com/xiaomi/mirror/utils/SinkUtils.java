/*
 * Holds sink-side helpers. debugDismiss logs the caller chain. getRootBackground builds a
 * darkened, blurred copy of the wallpaper as a background on smart hub devices, using
 * makeTintBitmap for the tint step.
 */
package com.xiaomi.mirror.utils;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

public class SinkUtils {
    public static void debugDismiss() {
        // Index 0 of the stack is debugDismiss itself. At most seven frames are logged, and each
        // gets one more leading dash than the one before, to show depth.
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; (i<stackTraceElements.length) && (i<7); i++) {
            stringBuilder.append("-");
            String className = stackTraceElements[i].getClassName();
            String fileName = stackTraceElements[i].getFileName();
            String methodName = stackTraceElements[i].getMethodName();
            int line = stackTraceElements[i].getLineNumber();
            Logs.d("Sink", stringBuilder + className + "." + fileName + "::" + methodName + "  " + line);
        }
    }

    public static BitmapDrawable getRootBackground() {
        // On any other device this returns null, so callers must handle a missing background.
        if(!DeviceUtils.isSmartHub()) {
            return null;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Mirror.getInstance());
        BitmapDrawable originDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
        Bitmap srcBitmap = originDrawable.getBitmap();

        Bitmap cardBg = makeTintBitmap(srcBitmap, ResourceUtils.getColor(R.color.rootview_background_fixed_color), PorterDuff.Mode.DARKEN);
        Bitmap blurBitmap = BitmapUtils.rsBlur(Mirror.getInstance(), cardBg, 25, 15);

        // The source and tinted bitmaps are recycled only after the blur has produced its own
        // bitmap. forgetLoadedWallpaper drops the manager's cached wallpaper before srcBitmap is
        // recycled.
        wallpaperManager.forgetLoadedWallpaper();
        srcBitmap.recycle();
        cardBg.recycle();
        return new BitmapDrawable(blurBitmap);
    }

    public static Bitmap makeTintBitmap(Bitmap inputBitmap, int color, PorterDuff.Mode mode) {
        if (inputBitmap == null) {
            return null;
        }

        // Makes a new bitmap of the same size and config, and draws the input through a PorterDuff
        // colour filter. Each pixel is blended with the colour by the given mode, and the input
        // bitmap is left unchanged.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        canvas.drawBitmap(inputBitmap, 0, 0, paint);

        return outputBitmap;
    }
}
