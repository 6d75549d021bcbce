/*
 * Builds and decodes a recent-apps message whose payload is a ClipDataMessage listing up to four
 * apps, each as an icon and a label, tagged with a request or response action. On the sending
 * side, generateRecentAppsMessage resolves each package, picks and resizes its icon, and appends
 * matching entries to the clip data's file and data lists, and fill then writes the result into
 * protobuf builders. On the receiving side, parse reads the protobuf back into the same fields.
 * onRecycle drops the clip data so that a recycled instance keeps no payload.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.RecentApps;

import com.xiaomi.mirror.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.common.Logger2;

import app.mirror.util.ImageUtils;

import appinfo.AppUtils;
import appinfo.BitmapConverter;

public class RecentAppsMessage implements Message, Recyclable {
    public ClipDataMessage clipData;
    public int action;
    public static final int ACTION_REQUEST = 1;
    public static final int ACTION_RESPONSE = 2;
    /**
     * Only packages that resolve with an icon count toward this limit, so a package skipped for
     * lacking an icon uses no slot.
     */
    public static final int MAX_RECENT_APPS_COUNT = 4;
    private static final String TAG = "RecentAppsMessage";

    /**
     * Marked for a worker thread because it reads icon files from storage and decodes and encodes
     * bitmaps. For input [a, b, c, d, e, f] where b has no app info, the result holds a, c, d and
     * e, and f is never looked up.
     */
    @WorkerThread
    public static RecentAppsMessage generateRecentAppsMessage(ArrayList<String> recentAppsPackageNames, Context context, boolean isUseXplore) {
        // Every icon is resized to this edge length in pixels, read from the icon_size dimension
        // resource.
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
        RecentAppsMessage message = MessageFactory.obtain(RecentAppsMessage.class);
        message.clipData = new ClipDataMessage();
        message.action = ACTION_RESPONSE;
        Logger2.debug(TAG, "recentAppsPackageNames:" + recentAppsPackageNames);
        int actualCount = 0;
        for (String packageName : recentAppsPackageNames) {
            if (actualCount >= MAX_RECENT_APPS_COUNT) {
                break;
            }
            ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
            ClipDataMessage.Data data = new ClipDataMessage.Data();
            data.type = 0;
            AppUtils.AppInfo appInfo = AppUtils.getAppInfo(packageName, context);
            // An app with no info or no icon adds no entry to either list.
            if (appInfo != null && appInfo.getIcon() != null) {
                actualCount++;
                Bitmap bitmap = null;
                if (isUseXplore) {
                    // Prefer the themed large icon from the system theme folder when present
                    String path = "/system/media/theme/miui_mod_icons/" + packageName + ".png";
                    File imgFile = new File(path);
                    // decodeFile returns null for an image it cannot read, and the catch also
                    // turns an exception into null, so both failures fall through to the app's own
                    // icon below.
                    if (imgFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        try {
                            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                        } catch (Exception e) {
                            Logger2.debug(TAG, "decodeFile failed: " + e);
                            bitmap = null;
                        }
                    }
                }
                if (bitmap == null) {
                    bitmap = BitmapConverter.drawableToBitmap(appInfo.getIcon());
                }
                // Both icon sources go through the same resize and encoding, with 10 * 1024 =
                // 10240 passed as the byte limit.
                bitmap = BitmapConverter.resizeBitmap(bitmap, iconSize);
                fileInfo.icon = ImageUtils.toWebpBytesLimited(bitmap, 10 * 1024);
                // The label is sent as UTF-8 bytes in the data entry, and the package name goes in
                // fileInfo.name.
                data.content = ByteString.copyFrom(appInfo.getLabel().toString(), StandardCharsets.UTF_8);
                fileInfo.name = packageName;
                // fileList and dataList grow together in a single step, so index i in each list
                // describes the same app.
                message.clipData.fileList.add(fileInfo);
                message.clipData.dataList.add(data);
            }
        }

        return message;
    }

    /**
     * Every field is assigned here, so the returned object does not depend on anything the
     * obtained instance held before. A malformed buffer throws InvalidProtocolBufferException
     * before any instance is obtained.
     */
    public static RecentAppsMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RecentApps.ProtoRecentApps recentAppsProto = RecentApps.ProtoRecentApps.parseFrom(buffer);
        RecentAppsMessage message = MessageFactory.obtain(RecentAppsMessage.class);
        message.clipData = ClipDataMessage.parse(recentAppsProto.getData());
        message.action = recentAppsProto.getAction();
        return message;
    }

    /**
     * clipData is written into clipDataBuilder before setData because protobuf's setData(Builder)
     * builds the sub-message at that moment, and later edits to clipDataBuilder would not reach
     * builder. clipData must be non-null when this is called.
     */
    public void fill(RecentApps.ProtoRecentApps.Builder builder, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        clipData.fill(clipDataBuilder);
        builder.setData(clipDataBuilder);
        builder.setAction(action);
    }

    @Override
    public int getClassType() {
        return 88;
    }

    @Override
    public void onRecycle() {
        clipData = null;
        // 0 matches neither ACTION_REQUEST nor ACTION_RESPONSE, so a recycled instance reads as
        // having no action.
        action = 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "RecentAppsMessage{" +
                "action=" + action +
                ",clipData=" + clipData +
                '}';
    }
}
