/*
 * Converts bitmaps and drawables to encoded bytes held in a protobuf ByteString, decodes them
 * back, and loads an app's icon by package name. The encoders return null for a null or recycled
 * bitmap. The limited variants re-encode until the data fits a byte limit: PNG by halving the
 * image, WebP by lowering quality. compressBitmap, compressDrawable and drawableToBytesLimited
 * pass their input through BitmapConverter, then call a limited encoder with 10 * 1024.
 */
package app.mirror.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import appinfo.BitmapConverter;

import app.common.Logger2;

public abstract class ImageUtils {
    public static ByteString toPngBytes(Bitmap bitmap) {
        if (bitmap == null || (bitmap).isRecycled()) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] bytes = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ByteString.copyFrom(bytes);
    }

    /**
     * limitKb is compared with the byte count directly, so callers pass bytes, as
     * drawableToBytesLimited does with 10 * 1024.
     */
    public static ByteString toPngBytesLimited(Bitmap bitmap, int limitKb) {
        if (bitmap == null || (bitmap).isRecycled()) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] bytes = output.toByteArray();
        Bitmap tmp = bitmap;
        // Halve the bitmap until the encoded PNG fits the limit.
        while (bytes.length > limitKb) {
            output.reset();
            // Each pass halves both sides, for example 200 x 100 to 100 x 50. Once a side
            // truncates to 0, createScaledBitmap throws and the loop ends with that exception.
            tmp = halveBitmap(tmp);
            tmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            bytes = output.toByteArray();
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ByteString.copyFrom(bytes);
    }

    public static ByteString toJpegBytes(Bitmap bitmap, int quality) {
        if (bitmap == null || (bitmap).isRecycled()) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        byte[] bytes = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
        }
        return ByteString.copyFrom(bytes);
    }

    public static ByteString toWebpBytesLimited(Bitmap bitmap, int limitKb) {
        if (bitmap == null || (bitmap).isRecycled()) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 100, output);
        byte[] bytes = output.toByteArray();
        int quality = 80;
        // Lower the quality step by step until the data fits or the quality floor is reached.
        while (bytes.length > limitKb && quality > 50) {
            output.reset();
            // Re-encodes at 80, 70 and 60 at most, since quality drops by 10 after each pass and
            // the loop stops at 50; the result can still exceed limitKb.
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, output);
            bytes = output.toByteArray();
            quality -= 10;
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ByteString.copyFrom(bytes);
    }

    /**
     * bytes must be non-null; empty input gives null, as does data BitmapFactory cannot decode.
     */
    public static Bitmap decodeBytes(ByteString bytes) {
        if (bytes.isEmpty()) {
            return null;
        }

        byte[] data = bytes.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static ByteString compressBitmap(Bitmap bitmap) {
        if (bitmap == null || (bitmap).isRecycled()) {
            return null;
        }

        Bitmap quantized = BitmapConverter.quantizeBitmap(bitmap, 8);
        return toWebpBytesLimited(quantized, 10 * 1024);
    }

    public static ByteString compressDrawable(Drawable icon) {
        if (icon == null) {
            return null;
        }

        Bitmap bitmap = BitmapConverter.drawableToBitmap(icon);
        Bitmap quantized = BitmapConverter.quantizeBitmap(bitmap, 8);
        return toWebpBytesLimited(quantized, 10 * 1024);
    }

    /**
     * A nonzero icon resource id is resolved through a context created for that package; otherwise
     * loadIcon supplies the one PackageManager chooses. A missing package or any other failure is
     * logged and yields null.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }

        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            Context moduleContext = context.createPackageContext(info.packageName, Context.CONTEXT_IGNORE_SECURITY);
            if (info.icon != 0) {
                return ResourcesCompat.getDrawable(moduleContext.getResources(), info.icon, null);
            } else {
                return info.loadIcon(pm);
            }
        } catch (Exception e) {
            Logger2.error("ProtocolUtils", "ProtocolUtils getAppOriginalIcon e:" + e);
            return null;
        }
    }

    public static ByteString drawableToBytesLimited(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = BitmapConverter.drawableToBitmapFast(drawable);
        return toPngBytesLimited(bitmap, 10 * 1024);
    }

    /**
     * Uses filtered scaling with truncated sizes, so 101 x 51 becomes 50 x 25.
     */
    public static Bitmap halveBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5f), (int) (bitmap.getHeight() * 0.5f), true);
    }
}
