/*
 * Shares the device wallpaper with connected terminals. declareWallpaperResource registers a
 * handler under the wallpaper path; when that resource is opened, it blurs the current bitmap
 * wallpaper, darkens it with a mask and writes it to the connection as JPEG bytes.
 * sendUpdateWallpaperInfo tells a terminal which wallpaper to show. For a static wallpaper it
 * sends a localhost URL that points at that same resource path, and for a live wallpaper from the
 * super wallpaper package it sends the short class name. Both methods release the platform's
 * loaded wallpaper when they finish.
 */
package com.xiaomi.mirror;

import android.app.WallpaperInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.mirror.connection.Connection;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.resource.ResourceDelegateAdapter;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class WallpaperManager {

    public static final String TAG = "WallpaperManager";

    public static final String WALLPAPER_URL_PATH = "wallpaper";
    public static final String SUPER_WALLPAPER_PACKAGE = "com.miui.miwallpaper";

    public static void declareWallpaperResource() {
        ResourceManagerImpl.get().declareResource(WALLPAPER_URL_PATH, new ResourceDelegateAdapter() {
            @Override
            public void onOpen(String id, Connection connection) {
                android.app.WallpaperManager mWallpaperManager = android.app.WallpaperManager.getInstance(Mirror.getInstance());

                Drawable wallpaperDrawable = mWallpaperManager.getDrawable();
                Bitmap wallpaperBitmap = wallpaperDrawable instanceof BitmapDrawable
                        ? ((BitmapDrawable) wallpaperDrawable).getBitmap() : null;
                // Only BitmapDrawable wallpapers can be sent; for any other drawable, or a null
                // one, the handler logs and returns without writing anything to the connection.
                if (wallpaperBitmap == null) {
                    Logs.e(TAG, "wallpaperBitmap is null");
                    return;
                }
                int r = 25;
                int s = 8;
                Bitmap wallpaperBlurBitmap = BitmapUtils.rsBlur(Mirror.getInstance(), wallpaperBitmap, r, s);

                // The mask has alpha 0x99 (153 of 255) and zero colour channels, so it is a partly
                // transparent black laid over the blurred image.
                final int RGB = 0x99000000;// ARGB
                wallpaperBlurBitmap = BitmapUtils.addMask(wallpaperBlurBitmap, RGB);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is encoded at quality 100 into an in-memory buffer, so all the bytes
                // exist before the single write.
                wallpaperBlurBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                connection.write(ByteBuffer.wrap(baos.toByteArray()), null);
                // The bitmaps are released only after their bytes have been copied into the array
                // that was written.
                mWallpaperManager.forgetLoadedWallpaper();
                wallpaperBitmap.recycle();
                wallpaperBlurBitmap.recycle();
            }
        });
    }

    public static void sendUpdateWallpaperInfo(TerminalImpl terminal) {
        android.app.WallpaperManager mWallpaperManager = android.app.WallpaperManager.getInstance(Mirror.getInstance());
        WallpaperInfo mWallpaperInfo = mWallpaperManager.getWallpaperInfo();
        String wallpaperUrl = null;
        if (mWallpaperInfo == null) {
            // The URL is built only when the terminal has an address; otherwise wallpaperUrl stays
            // null and no message is sent.
            if (terminal.getAddress() != null) {
                //没有WallpaperInfo时,给接收端提供一个URI以获取壁纸bitmap
                wallpaperUrl = new Uri.Builder().scheme(GlobalConfig.isSSLEnabled() ? "https" : "http")
                        .authority("localhost")
                        .path(WALLPAPER_URL_PATH)
                        .build().toString();
            }
        } else if(mWallpaperInfo.getComponent() != null
                && !TextUtils.isEmpty(mWallpaperInfo.getComponent().getPackageName())
                    && mWallpaperInfo.getComponent().getPackageName().contains(SUPER_WALLPAPER_PACKAGE)
                        && !TextUtils.isEmpty(mWallpaperInfo.getComponent().getClassName())) {
            //取类名的最后一段
            String[] names = mWallpaperInfo.getComponent().getClassName().split("\\.");
            if (names.length > 0) {
                // For example, a class name "a.b.Foo" splits into three parts, and this keeps
                // "Foo".
                wallpaperUrl = names[names.length-1];
            }
        }

        // Live wallpapers from other packages leave wallpaperUrl null, so the terminal receives no
        // update.
        if (!TextUtils.isEmpty(wallpaperUrl)) {
            SimpleEventMessage message = new SimpleEventMessage();
            message.event = 6;
            message.strValue = wallpaperUrl;
            MessageManagerImpl.get().send(message, terminal, null);
        }
        mWallpaperManager.forgetLoadedWallpaper();
    }
}
