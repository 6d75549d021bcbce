package appinfo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** App icons as bitmaps, for the icon bytes that relay and recent-app messages carry. */
public final class BitmapConverter {
    private BitmapConverter() {
    }

    /** Draws the drawable at its own size (1x1 when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** A BitmapDrawable's own bitmap, else a drawn copy. */
    public static Bitmap drawableToBitmapFast(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawableToBitmap(drawable);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        return drawable == null ? null : drawableToBitmapFast(drawable);
    }

    /** Keeps the top {@code bits} bits of each colour channel (8 keeps them all). */
    public static Bitmap quantizeBitmap(Bitmap bitmap, int bits) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bits >= 8) {
            return result;
        }
        int mask = (0xff << (8 - bits)) & 0xff;
        int channelMask = 0xff000000 | (mask << 16) | (mask << 8) | mask;
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= channelMask;
        }
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }
}
