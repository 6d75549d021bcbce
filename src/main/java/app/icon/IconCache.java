/*
 * Caches icons downloaded over HTTP in the app's cache directory, one file per URL, named by the
 * MD5 hex of that URL. loadDrawable tries the cached file first and downloads only on a miss,
 * writing the fresh bitmap back as WEBP before returning it. Each step logs failures and returns
 * null rather than throwing.
 */
package app.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class IconCache {
    /**
     * Opens a URL connection and decodes the body; I/O errors give null, as does a body
     * BitmapFactory cannot decode, and the connection and stream are released in finally.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * The file name must match the one saveBitmapToCache builds with md5Hex, or cached icons are
     * never found.
     */
    public static Bitmap loadCachedBitmap(Context context, String url) {
        File file = new File(context.getCacheDir(), md5Hex(url));
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                // Hand out a mutable copy and free the decoded original.
                Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                bitmap.recycle();
                return copy;
            }
        }
        return null;
    }

    public static String md5Hex(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder sb = new StringBuilder("");
            for (byte b : digest) {
                // OR-ing 256 forces three hex digits and substring(1, 3) keeps the last two,
                // zero-padding each byte: 0x0a becomes 0x10a, then "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xff) | 256).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without MD5 support, the raw URL becomes the file name.
            return url;
        }
    }

    /**
     * A cache hit returns a mutable copy; on a miss the downloaded bitmap is stored first, then
     * wrapped.
     */
    public static Drawable loadDrawable(Context context, String url) {
        Bitmap cached = loadCachedBitmap(context, url);
        if (cached != null) {
            return new BitmapDrawable(context.getResources(), cached);
        }
        Bitmap downloaded = downloadBitmap(url);
        if (downloaded != null) {
            saveBitmapToCache(context, url, downloaded);
            return new BitmapDrawable(context.getResources(), downloaded);
        }
        return null;
    }

    public static void saveBitmapToCache(Context context, String url, Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        File file = new File(context.getCacheDir(), md5Hex(url));
        try {
            fileOutputStream = new FileOutputStream(file);
            // Writes WEBP at quality 100, overwriting any earlier file for the same URL.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
}
