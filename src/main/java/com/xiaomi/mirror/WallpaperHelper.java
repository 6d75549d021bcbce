/*
 * Shares the device wallpaper with connected terminals in two ways. registerWallpaperChannel
 * serves a blurred, darkened JPEG of a bitmap wallpaper on the "wallpaper" resource route.
 * sendWallpaperName sends a terminal an event naming the wallpaper. For a static wallpaper the
 * name is a localhost URL with path "wallpaper"; for a live wallpaper from com.miui.miwallpaper it
 * is the last segment of the class name. Both methods end by calling forgetLoadedWallpaper, which
 * releases the wallpaper the manager loaded.
 */
package com.xiaomi.mirror;

import app.remote.ResourceCallback;
import app.remote.ResourceManagerImpl;

import settings.CapabilityChecker;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import app.mirror.util.BitmapEffects;

public abstract class WallpaperHelper {
    public static void registerWallpaperChannel() {
        ResourceManagerImpl.getInstance()
                .registerRoute(
                        "wallpaper",
                        new ResourceCallback() {
                            @Override
                            public void onOpen(String route, AbstractConnection channel) {
                                Context ctx = Mirror.getApp();
                                WallpaperManager wallpaperManager =
                                        WallpaperManager.getInstance(ctx);
                                Drawable wallpaperDrawable =
                                        wallpaperManager.getDrawable();
                                // Only bitmap wallpapers can be sent. For any other drawable the
                                // method returns without calling channel.connect, so the requester
                                // receives no data.
                                if (!(wallpaperDrawable instanceof BitmapDrawable)) {
                                    wallpaperManager.forgetLoadedWallpaper();
                                    MirrorLogger.error("WallpaperManager",
                                            "wallpaperDrawable is not BitmapDrawable");
                                    return;
                                }
                                Bitmap wallpaperBitmap =
                                        ((BitmapDrawable) wallpaperDrawable).getBitmap();
                                if (wallpaperBitmap == null || wallpaperBitmap.isRecycled()) {
                                    wallpaperManager.forgetLoadedWallpaper();
                                    MirrorLogger.error("WallpaperManager", "wallpaperBitmap is null");
                                    return;
                                }
                                // Blurs with the BitmapEffects arguments 25 and 8. It then tints
                                // with 0x99000000, black at alpha 0x99, which is 153 of 255 or
                                // about 60%.
                                wallpaperBitmap =
                                        BitmapEffects.blurBitmap(
                                                Mirror.getApp(), wallpaperBitmap, 25, 8);
                                wallpaperBitmap =
                                        BitmapEffects.tintBitmap(wallpaperBitmap, 0x99000000);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The whole JPEG, at quality 100, is buffered in memory and handed
                                // to the channel as a single buffer.
                                wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                channel.connect(ByteBuffer.wrap(bos.toByteArray()), null);
                                wallpaperManager.forgetLoadedWallpaper();
                            }
                        });
    }

    public static void sendWallpaperName(Terminal terminal) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Mirror.getApp());
        String wallpaperName = null;
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if (info == null) {
            if (terminal.getConnection() != null) {
                Uri wallpaperUri =
                        new Uri.Builder()
                                .scheme(CapabilityChecker.isSslEnabled() ? "https" : "http")
                                .authority("localhost")
                                .path("wallpaper")
                                .build();
                wallpaperName = wallpaperUri.toString();
            }
        } else if (info.getComponent() != null
                && !TextUtils.isEmpty(info.getComponent().getPackageName())
                && info.getComponent().getPackageName().contains("com.miui.miwallpaper")
                && !TextUtils.isEmpty(info.getComponent().getClassName())) {
            // Uses the last dot-separated part of the class name, so "a.b.FooWallpaper" becomes
            // "FooWallpaper". Live wallpapers from other packages leave the name null, and nothing
            // is sent.
            String[] strArray = info.getComponent().getClassName().split("\\.");
            if (strArray.length > 0) {
                wallpaperName = strArray[strArray.length - 1];
            }
        }

        // Sends the name as a SimpleEventMessage with event code 6 only when a name was found.
        if (!TextUtils.isEmpty(wallpaperName)) {
            SimpleEventMessage simpleEventMessage = new SimpleEventMessage();
            simpleEventMessage.event = 6;
            simpleEventMessage.strValue = wallpaperName;
            MessageManagerImpl.get().send(simpleEventMessage, terminal, null);
        }

        wallpaperManager.forgetLoadedWallpaper();
    }
}
