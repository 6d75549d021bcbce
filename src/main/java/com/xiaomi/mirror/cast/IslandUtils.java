/*
 * Builds and posts "island" notifications that show the state of a mirror connection to one
 * device, in three forms: connected, disconnected and unlock. Each show method checks
 * isIslandSupported, fills a Bundle of icons under string keys, builds an IslandParams tree that
 * names those same keys, serializes it with GsonParser and attaches the JSON as a string extra
 * before posting under the current island notification id. The open or closed state lives in the
 * IslandStatus singleton. setConnectedIslandOpen does a compare-and-set on it, so only the caller
 * that wins a transition builds or cancels the notification. Device names and icons come from the
 * device type reported through FusionUtils, mapped to resources by three static maps, and a
 * disconnect receiver is registered lazily and released on cancel or on an abnormal disconnect.
 */
package com.xiaomi.mirror.cast;

import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;
import app.mirror.util.DeviceUtils2;
import app.common.ErrorCodeUtils;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;

import app.json.GsonParser;

import cast.control.IslandDisconnectReceiver;
import cast.control.IslandStatus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.cast.IslandParams.AnimIconInfo;
import com.xiaomi.mirror.cast.IslandParams.BigIslandArea;
import com.xiaomi.mirror.cast.IslandParams.IconTextInfo;
import com.xiaomi.mirror.cast.IslandParams.ImageTextInfo;
import com.xiaomi.mirror.cast.IslandParams.ParamIsland;
import com.xiaomi.mirror.cast.IslandParams.ParamV2;
import com.xiaomi.mirror.cast.IslandParams.PicInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class IslandUtils {

    /**
     * Maps a device type int from getDeviceType to a drawable resource id. It is a raw Map, so
     * each read casts the value. It is filled in the static initializer.
     */
    public static final Map deviceIconMap;
    /**
     * Maps a device type to the string resource used as the unlock island title.
     */
    public static final Map deviceTypeNameMap;
    /**
     * Maps a device type to a fallback name string resource, read by getDeviceName and
     * getDeviceTypeName.
     */
    public static final Map defaultNameMap;
    /**
     * Created and registered by ensureController, then unregistered and nulled by
     * releaseController. Both work under lock, so at most one instance is registered through these
     * methods.
     */
    public static IslandDisconnectReceiver islandController;
    /**
     * Stays null until the first isIslandSupported call and then holds the cached answer. It is
     * volatile so other threads see the written value. Two threads racing on the first call would
     * both compute it from the same inputs.
     */
    public static volatile Boolean islandSupported;
    public static final Object lock;
    /**
     * Set by showConnectedIsland and cleared by showDisconnectedIsland and by known-code
     * disconnects. While it is non-empty, getDeviceName returns it for any deviceId.
     */
    public static String cachedDeviceName;
    /**
     * The pending delayed re-post of the connected island. It is kept so that a newer unlock
     * request can remove the older one from the main handler first.
     */
    public static UnlockTask unlockTask;

    /**
     * Unregisters the receiver unconditionally, but cancels the notification only if the island is
     * currently open. updateIslandStatus(false) runs the lambda only on an open-to-closed
     * transition, so a second cancel does nothing beyond the release.
     */
    public static void cancelIsland() {
        MirrorLogger.info3("IslandUtils", "cancel");
        releaseController();
        updateIslandStatus(false, () -> {
            MirrorLogger.info3("IslandUtils", "Notification canceled");
            NotificationManager notificationManager = (NotificationManager) Mirror.getApp().getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancel reads the current id before it is advanced. Swapping these two calls would
            // cancel the wrong id.
            notificationManager.cancel(NotificationUtils.getIslandNotificationId());
            NotificationUtils.incrementIslandNotificationId();
        });
    }

    /**
     * Looks the type up in defaultNameMap, not deviceTypeNameMap. An unmapped type yields 0 and
     * then null. For example, type 13 gives the text of island_utils_default_name_label.
     */
    public static String getDeviceTypeName(final Context context, final int getcurtype) {
        final int deviceTypeId = (int) defaultNameMap.getOrDefault(getcurtype, 0);
        if (deviceTypeId == 0) {
            return null;
        }
        return context.getString(deviceTypeId);
    }

    /**
     * Returns null for a null context or an empty id. For an unmapped type it falls back to
     * island_utils_device_icon_7, the same icon mapped to type 2.
     */
    public static Icon getDeviceIcon(final Context context, final String deviceId) {
        if (context == null || TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3("IslandUtils", "Invalid params, context or deviceId is null");
            return null;
        }
        int deviceType = getDeviceType(deviceId);
        Integer iconResId = (Integer) deviceIconMap.getOrDefault(deviceType, R.drawable.island_utils_device_icon_7);
        return Icon.createWithResource(context, iconResId);
    }

    /**
     * Resolves the name in order: the cached name, then the market name from LyraUtils, then a
     * default label chosen by type. For example, type 12 with no market name gives
     * island_utils_default_name_label_2, and an unmapped type gives label_8. The cached path
     * ignores deviceId entirely.
     */
    public static String getDeviceName(final Context context, final String deviceId) {
        if (!TextUtils.isEmpty(cachedDeviceName)) {
            return cachedDeviceName;
        }
        String deviceName = LyraUtils.getMarketName(deviceId);
        if (!TextUtils.isEmpty(deviceName)) {
            MirrorLogger.info3("IslandUtils", "Successfully get deviceName =" + deviceName);
            return deviceName;
        }
        int type = getDeviceType(deviceId);
        int resId = (int) defaultNameMap.getOrDefault(type, R.string.island_utils_default_name_label_8);
        deviceName = context.getString(resId);
        MirrorLogger.info3("IslandUtils", "Using default name. deviceType=" + type + ", deviceName=" + deviceName);
        return deviceName;
    }

    /**
     * FusionUtils is queried only when a LyraManager instance exists and reports itself
     * initialized. Otherwise, or when no device info is found, the method logs and returns
     * FusionUtils.getDefaultChannelType(), so callers always get some int.
     */
    public static int getDeviceType(final String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        boolean isLyraInitialized = lyraManager != null && lyraManager.isInitialized();
        TrustedDeviceInfo deviceInfo = null;
        if (isLyraInitialized) {
            deviceInfo = FusionUtils.getDeviceInfo(deviceId);
        }
        if (deviceInfo != null) {
            int deviceType = deviceInfo.g();
            MirrorLogger.info3("IslandUtils", "deviceType=" + deviceType);
            return deviceType;
        }
        MirrorLogger.error3("IslandUtils", "deviceType not found, lyraManager=" + lyraManager + ", isLyraInitialized=" + isLyraInitialized + ", deviceInfo=" + deviceInfo + ", deviceId=" + deviceId);
        return FusionUtils.getDefaultChannelType();
    }

    /**
     * Reads the system setting, which defaults to 0 when absent, and requires a value of at least
     * 3 plus DeviceUtils2.isNotPad(). For example, 2 gives false, and 3 on a non-pad gives true.
     * The result is cached, so later changes to the setting are not read again.
     */
    public static boolean isIslandSupported() {
        if (islandSupported == null) {
            int val = Settings.System.getInt(Mirror.getApp().getApplicationContext()
                    .getContentResolver(), "notification_focus_protocol", 0);
            islandSupported = val >= 3 && DeviceUtils2.isNotPad();
        }
        MirrorLogger.info3("IslandUtils", "isSupportIsland = " + islandSupported);
        return islandSupported;
    }

    /**
     * Closing every display is handled exactly like an explicit cancel.
     */
    public static void onAllDisplaysClosed() {
        MirrorLogger.info3("IslandUtils", "onAllDisplayClosed");
        cancelIsland();
    }

    /**
     * A reason accepted by ErrorCodeUtils.isKnownErrorCode counts as a normal disconnect: only the
     * cached name is cleared, no island is shown and the controller stays registered. Any other
     * reason shows the disconnected island and then releases the controller.
     */
    public static void onLyraDisconnected(final String deviceId, final int reason) {
        MirrorLogger.info3("IslandUtils", "onLyraDisConnected");
        if (ErrorCodeUtils.isKnownErrorCode(reason)) {
            cachedDeviceName = null;
            return;
        }
        MirrorLogger.info3("IslandUtils", "lyra abnormal disconnected, deviceId=" + deviceId + ", reason=" + reason);
        showDisconnectedIsland(Mirror.getApp().getApplicationContext(), deviceId);
        releaseController();
    }

    /**
     * Lazy registration under lock, so repeated calls from successive connected islands register
     * one receiver only.
     */
    public static void ensureController() {
        synchronized (lock) {
            if (islandController == null) {
                islandController = new IslandDisconnectReceiver();
                islandController.register();
            }
        }
    }

    /**
     * predictCurStatus false is a fresh show that runs only while the island is closed. true is a
     * re-post, used by UnlockTask, that runs only while it is already open. firstFloat is passed
     * through to ParamV2.
     */
    public static void showConnectedIsland(final boolean predictCurStatus, final Context context,
            final String deviceId, final boolean firstFloat) {
        MirrorLogger.info3("IslandUtils", "showConnected");
        if (!isIslandSupported()) {
            return;
        }
        setConnectedIslandOpen(predictCurStatus, true, () -> {
            // The name is resolved before caching it, so the first show goes through market or
            // default lookup and later re-posts reuse the same name.
            String deviceName = getDeviceName(context, deviceId);
            cachedDeviceName = deviceName;
            String connectedTitle = context.getString(R.string.island_utils_text);
            String smallBigIslandText = context.getString(
                    R.string.island_utils_text);
            String buttonTitle = context.getString(R.string.island_utils_text_2);

            int smallIconId = R.drawable.island_utils_icon;
            Notification.Builder builder = new Notification.Builder(context,
                    "channel_island")
                    .setSmallIcon(smallIconId).setContentTitle(smallBigIslandText).setContentText(
                            deviceName);
            // Each key in this pics bundle must match a key named in the IslandParams built below,
            // because the JSON refers to icons only by these keys.
            Bundle extras = new Bundle();
            Bundle pics = new Bundle();
            pics.putParcelable("mirror.desktop_icon.connected.light.pic",
                    Icon.createWithResource(context,
                            R.drawable.island_utils_action_icon_4));
            pics.putParcelable("mirror.desktop_icon.connected.dark.pic",
                    Icon.createWithResource(context,
                            R.drawable.island_utils_action_icon_2));
            pics.putParcelable("mirror.desktop_icon.pic",
                    Icon.createWithResource(context, R.drawable.island_utils_icon));
            pics.putParcelable("mirror.desktop_icon_aod.pic",
                    Icon.createWithResource(context, R.drawable.island_utils_action_icon));

            // If no icon is found, the device pic key is left out of the bundle even though the
            // JSON built below still names it.
            Icon deviceIcon = getDeviceIcon(context, deviceId);
            if (deviceIcon != null) {
                pics.putParcelable("mirror.connected.device.pic", deviceIcon);
            } else {
                MirrorLogger.error3("IslandUtils", "iconRes is null");
            }
            extras.putBundle("miui.focus.pics", pics);
            builder.addExtras(extras);

            // The receiver is ensured before the notification carrying the disconnect intent is
            // posted.
            Intent disIntent = IslandDisconnectReceiver.createDisconnectIntent(deviceId);
            ensureController();
            MirrorLogger.info3("IslandUtils", "build islandParams");


            // toUri(1) is Intent.URI_INTENT_SCHEME, which serializes the disconnect intent into an
            // intent: URI string so it can sit inside the JSON action.
            IslandParams.ActionInfo action = new IslandParams.ActionInfo(buttonTitle, 2, 2,
                    disIntent.toUri(1));

            IslandParams.PicInfo
                    islandPic = new IslandParams.PicInfo(1, "mirror.desktop_icon.pic");
            IslandParams.ImageTextInfo imageTextInfoLeft = new IslandParams.ImageTextInfo(
                    1, islandPic);
            IslandParams.PicInfo
                    picInfo = new IslandParams.PicInfo(1,
                    "mirror.connected.device.pic");
            IslandParams.ImageTextInfo imageTextInfoRight = new IslandParams.ImageTextInfo(
                    2, picInfo);
            IslandParams.BigIslandArea bigIslandArea = new IslandParams.BigIslandArea(
                    imageTextInfoLeft, imageTextInfoRight);

            IslandParams.PicInfo smallIslandPic = new IslandParams.PicInfo(1, "mirror.desktop_icon.pic");
            IslandParams.SmallIslandArea smallIslandArea = new IslandParams.SmallIslandArea(smallIslandPic);
            // Unlike the disconnected and unlock islands, this one passes null as the third
            // argument and includes a small island area that reuses the desktop icon key.
            IslandParams.ParamIsland island = new IslandParams.ParamIsland(
                    1, 5, null,
                    bigIslandArea, smallIslandArea);

            IslandParams.AnimIconInfo animIconInfo = new IslandParams.AnimIconInfo(
                    0,
                    "mirror.desktop_icon.connected.light.pic",
                    "mirror.desktop_icon.connected.dark.pic");
            IslandParams.IconTextInfo iconTextInfo = new IslandParams.IconTextInfo(smallBigIslandText,
                    deviceName, animIconInfo);

            // This is the only ParamV2 in the class that carries firstFloat, a title, the AOD pic
            // key and a button action.
            IslandParams.ParamV2 paramV2 = new IslandParams.ParamV2(1, "mirror", firstFloat, null, connectedTitle, "mirror.desktop_icon_aod.pic", true, island, iconTextInfo, Arrays.asList(action));
            IslandParams islandParams = new IslandParams(paramV2);
            String islandJson = new GsonParser().toJson(islandParams);
            MirrorLogger.debug("IslandUtils", "islandParams = " + islandJson);
            Notification notification = builder.build();
            // The JSON goes into the built notification's extras, not through the builder,
            // alongside the pics bundle added earlier.
            notification.extras.putString("miui.focus.param", islandJson);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Posting under an id already in use replaces that notification. This is how an unlock
            // island gets swapped back to the connected one.
            notificationManager.notify(NotificationUtils.getIslandNotificationId(), notification);

            // For devices FusionUtils does not report as direct, the IslandStatus first-float
            // state is restored after posting.
            if (!FusionUtils.isDirectDevice(deviceId)) {
                MirrorLogger.info3("IslandUtils", "set back to expanded status");
                IslandStatus.getInstance().restoreIslandFirstFloat();
            }
        });
    }

    /**
     * Runs only if the island is currently open and flips the state to closed, so a disconnected
     * island is never shown without a preceding connected one.
     */
    public static void showDisconnectedIsland(final Context context, final String deviceId) {
        MirrorLogger.info3("IslandUtils", "showDisconnected");
        if (!isIslandSupported()) {
            return;
        }
        updateIslandStatus(false, () -> {
            MirrorLogger.info3("IslandUtils", "disconneted island show");
            String title = context.getString(R.string.island_utils_text_3);
            // The name is read before the cache is cleared, so the disconnected text shows the
            // same name the connected island used.
            String deviceName = getDeviceName(context, deviceId);
            cachedDeviceName = null;

            int iconId = R.drawable.island_utils_icon_2;

            Notification.Builder builder = new Notification.Builder(context,
                    "channel_island")
                    .setSmallIcon(iconId).setContentTitle(title).setContentText(deviceName);

            Bundle extras = new Bundle();
            Bundle pics = new Bundle();
            pics.putParcelable("mirror.desktop_icon.disconnected.light.pic",
                    Icon.createWithResource(context,
                            R.drawable.island_utils_icon_2));
            pics.putParcelable("mirror.desktop_icon.disconnected.dark.pic",
                    Icon.createWithResource(context,
                            R.drawable.island_utils_action_icon_3));
            pics.putParcelable("mirror.desktop_icon.pic",
                    Icon.createWithResource(context, R.drawable.island_utils_icon));

            Icon deviceIcon = getDeviceIcon(context, deviceId);
            if (deviceIcon != null) {
                pics.putParcelable("mirror.connected.device.pic", deviceIcon);
            } else {
                MirrorLogger.error3("IslandUtils", "iconRes is null");
            }

            extras.putBundle("miui.focus.pics", pics);
            builder.addExtras(extras);

            MirrorLogger.info3("IslandUtils", "build islandParams");

            IslandParams.PicInfo
                    picInfo = new IslandParams.PicInfo(1,
                    "mirror.desktop_icon.pic");
            IslandParams.ImageTextInfo imageTextInfoLeft = new IslandParams.ImageTextInfo(
                    1, picInfo);
            IslandParams.PicInfo devicePicInfo = new IslandParams.PicInfo(1,
                    "mirror.connected.device.pic");
            IslandParams.ImageTextInfo imageTextInfoRight = new IslandParams.ImageTextInfo(
                    2, devicePicInfo);
            IslandParams.BigIslandArea bigIslandArea = new IslandParams.BigIslandArea(
                    imageTextInfoLeft, imageTextInfoRight);
            IslandParams.ParamIsland islandParamInfo = new IslandParams.ParamIsland(
                    1, 5,
                    5, bigIslandArea, null);

            IslandParams.AnimIconInfo animIconInfo = new IslandParams.AnimIconInfo(
                    0,
                    "mirror.desktop_icon.disconnected.light.pic",
                    "mirror.desktop_icon.disconnected.dark.pic");
            IslandParams.IconTextInfo iconTextInfo = new IslandParams.IconTextInfo(title,
                    deviceName, animIconInfo);
            // Compared with the connected ParamV2, this one always floats, passes -1 where the
            // connected island passes null, and has no title, no AOD pic and no action.
            IslandParams.ParamV2 paramV2 = new IslandParams.ParamV2(1, "mirror", true, -1, null, null, true, islandParamInfo, iconTextInfo, null);
            IslandParams islandParams = new IslandParams(paramV2);
            String islandJson = new GsonParser().toJson(islandParams);
            MirrorLogger.info3("IslandUtils", "islandParams = " + islandJson);

            Notification notification = builder.build();
            notification.extras.putString("miui.focus.param", islandJson);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NotificationUtils.getIslandNotificationId(), notification);

            // The id is advanced after notify, so the disconnected notification keeps the old id
            // and a later cancelIsland or connected island works with the next id instead.
            NotificationUtils.incrementIslandNotificationId();
        });
    }

    /**
     * Posts directly without touching IslandStatus, and only while the connected island is open.
     * It replaces that notification and schedules UnlockTask to restore it.
     */
    public static void showUnlockIsland(final Context context, final String deviceId) {
        MirrorLogger.info3("IslandUtils", "showUnlock");
        if (!isIslandSupported()) {
            return;
        }
        if (!IslandStatus.getInstance().getConnectedIslandOpen()) {
            MirrorLogger.info3("IslandUtils",
                    "ConnectedIsland is not showing, unlock island can't be posted");
            return;
        }
        // Removing the earlier task leaves one pending restore, timed from the most recent unlock.
        if (unlockTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(unlockTask);
        }
        // Re-post the connected island once the unlock island has been shown for a while
        unlockTask = new UnlockTask(context, deviceId);
        // The total delay is 5 s converted to 5000 ms plus 500, so UnlockTask runs about 5500 ms
        // after posting.
        long delay = TimeUnit.SECONDS.toMillis(5L);
        Mirror.getApp().getMainHandler().postDelayed(unlockTask, delay + 500L);

        final int deviceType = getDeviceType(deviceId);
        // An unmapped type falls back to island_utils_device_type_name_label_5, the same title
        // mapped to type 2.
        final int titleRes = (int) deviceTypeNameMap.getOrDefault(deviceType,
                R.string.island_utils_device_type_name_label_5);
        String title = context.getString(titleRes);
        String deviceName = getDeviceName(context, deviceId);

        int iconId = R.drawable.island_utils_icon;

        Notification.Builder builder = new Notification.Builder(context,
                "channel_island")
                .setSmallIcon(iconId).setContentTitle(title).setContentText(deviceName);

        Bundle extras = new Bundle();
        Bundle pics = new Bundle();
        pics.putParcelable("mirror.desktop_icon.connected.light.pic",
                Icon.createWithResource(context,
                        R.drawable.island_utils_action_icon_4));
        pics.putParcelable("mirror.desktop_icon.connected.dark.pic",
                Icon.createWithResource(context,
                        R.drawable.island_utils_action_icon_2));
        pics.putParcelable("mirror.desktop_icon.pic",
                Icon.createWithResource(context, R.drawable.island_utils_icon));

        Icon deviceIcon = getDeviceIcon(context, deviceId);
        if (deviceIcon != null) {
            pics.putParcelable("mirror.connected.device.pic", deviceIcon);
        } else {
            MirrorLogger.error3("IslandUtils", "iconRes is null");
        }
        extras.putBundle("miui.focus.pics", pics);
        builder.addExtras(extras);

        MirrorLogger.info3("IslandUtils", "build islandParams");
        PicInfo picinfo = new PicInfo(1,
                "mirror.desktop_icon.pic");
        ImageTextInfo imageTextInfoLeft = new ImageTextInfo(1,
                picinfo);
        PicInfo picInfo = new PicInfo(1,
                "mirror.connected.device.pic");
        ImageTextInfo imageTextInfoRight = new ImageTextInfo(2,
                picInfo);
        BigIslandArea bigIslandArea = new BigIslandArea(imageTextInfoLeft, imageTextInfoRight);
        // Like the disconnected island, this passes 5 as the third argument and has no small
        // island area.
        ParamIsland islandParamInfo = new ParamIsland(1,
                5, 5, bigIslandArea,
                null);

        AnimIconInfo animIconInfo = new AnimIconInfo(0,
                "mirror.desktop_icon.connected.light.pic",
                "mirror.desktop_icon.connected.dark.pic");
        IconTextInfo iconTextInfo = new IconTextInfo(title, deviceName, animIconInfo);
        // firstFloat is always true here, and there is no action, so the unlock island has no
        // disconnect button.
        ParamV2 paramV2 = new ParamV2(1,
                "mirror", true, null, null,
                null, true, islandParamInfo, iconTextInfo, null);
        IslandParams islandParams = new IslandParams(paramV2);
        String islandJson = new GsonParser().toJson(islandParams);
        MirrorLogger.info3("IslandUtils", "islandParams = " + islandJson);

        Notification notification = builder.build();
        notification.extras.putString("miui.focus.param", islandJson);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posted without advancing the id, so it reuses the connected island's id and replaces
        // that notification in place.
        notificationManager.notify(NotificationUtils.getIslandNotificationId(), notification);
    }

    /**
     * Safe to call repeatedly: a second call finds null and does nothing.
     */
    public static void releaseController() {
        synchronized (lock) {
            if (islandController != null) {
                islandController.unregister();
                islandController = null;
            }
        }
    }

    // Sets the connected island state only if it currently equals predictCurStatus, then runs the task
    public static void setConnectedIslandOpen(final boolean predictCurStatus,
            final boolean setCurStatus, final Runnable runOnUpdateSuccess) {
        // The check and the set share one monitor on the IslandStatus singleton, so two callers
        // cannot both see the same old state and both succeed. For example, with predict false and
        // current false, the state becomes true and the task runs; with current true, it logs and
        // returns without running anything.
        synchronized (IslandStatus.getInstance()) {
            IslandStatus islandStatus = IslandStatus.getInstance();
            boolean current = islandStatus.getConnectedIslandOpen();
            if (predictCurStatus != current) {
                MirrorLogger.info3("IslandUtils",
                        "check current status fail, predictCurStatus=" + predictCurStatus + ", current=" + current);
                return;
            }
            islandStatus.setConnectedIslandOpen(setCurStatus);
        }
        // The task runs outside the lock, so building and posting a notification never holds the
        // IslandStatus monitor.
        if (runOnUpdateSuccess != null) {
            MirrorLogger.info3("IslandUtils",
                    "setConnectedIslandOpen was updated, runOnUpdateSuccess is to be executed.");
            runOnUpdateSuccess.run();
        }
    }

    /**
     * Expects the current state to be the opposite of the target. For example,
     * updateIslandStatus(false, r) runs r only on an open-to-closed transition, and a second call
     * finds the state already false and skips r.
     */
    public static void updateIslandStatus(final boolean setCurStatus, final Runnable runnable) {
        setConnectedIslandOpen(!setCurStatus, setCurStatus, runnable);
    }

    static {
        // Several types share one resource, for example types 13 to 17 all map to the same icon
        // and names. lock is created here in the static initializer, which finishes before any
        // static method can run.
        deviceIconMap = new HashMap();
        deviceTypeNameMap = new HashMap();
        defaultNameMap = new HashMap();

        deviceIconMap.put(1, R.drawable.island_utils_device_icon_6);
        deviceIconMap.put(4, R.drawable.island_utils_device_icon_5);
        deviceIconMap.put(21, R.drawable.island_utils_device_icon_5);
        deviceIconMap.put(2, R.drawable.island_utils_device_icon_7);
        deviceIconMap.put(14, R.drawable.island_utils_device_icon);
        deviceIconMap.put(13, R.drawable.island_utils_device_icon);
        deviceIconMap.put(15, R.drawable.island_utils_device_icon);
        deviceIconMap.put(16, R.drawable.island_utils_device_icon);
        deviceIconMap.put(17, R.drawable.island_utils_device_icon);
        deviceIconMap.put(12, R.drawable.island_utils_device_icon_3);
        deviceIconMap.put(11, R.drawable.island_utils_device_icon_2);
        deviceIconMap.put(8, R.drawable.island_utils_device_icon_4);

        deviceTypeNameMap.put(2, R.string.island_utils_device_type_name_label_5);
        deviceTypeNameMap.put(8, R.string.island_utils_device_type_name_label);
        deviceTypeNameMap.put(14, R.string.island_utils_device_type_name_label_4);
        deviceTypeNameMap.put(13, R.string.island_utils_device_type_name_label_4);
        deviceTypeNameMap.put(15, R.string.island_utils_device_type_name_label_4);
        deviceTypeNameMap.put(16, R.string.island_utils_device_type_name_label_4);
        deviceTypeNameMap.put(17, R.string.island_utils_device_type_name_label_4);
        deviceTypeNameMap.put(11, R.string.island_utils_device_type_name_label_3);
        deviceTypeNameMap.put(12, R.string.island_utils_device_type_name_label_2);
        deviceTypeNameMap.put(1, R.string.island_utils_device_type_name_label_6);

        defaultNameMap.put(4, R.string.island_utils_default_name_label_4);
        defaultNameMap.put(21, R.string.island_utils_default_name_label_6);
        defaultNameMap.put(2, R.string.island_utils_default_name_label_8);
        defaultNameMap.put(14, R.string.island_utils_default_name_label_5);
        defaultNameMap.put(13, R.string.island_utils_default_name_label);
        defaultNameMap.put(15, R.string.island_utils_default_name_label);
        defaultNameMap.put(16, R.string.island_utils_default_name_label);
        defaultNameMap.put(17, R.string.island_utils_default_name_label);
        defaultNameMap.put(12, R.string.island_utils_default_name_label_2);
        defaultNameMap.put(11, R.string.island_utils_default_name_label_3);
        defaultNameMap.put(1, R.string.island_utils_default_name_label_7);
        lock = new Object();
    }



    /**
     * Captures the context and device id of the unlock request so the connected island can be
     * rebuilt for that same device after the delay.
     */
    public static class UnlockTask implements Runnable {

        public final Context context;
        public final String deviceId;

        public UnlockTask(final Context context, final String deviceId) {
            this.context = context;
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            // Checked again at run time, because the island may have been cancelled or
            // disconnected during the delay.
            if (!IslandStatus.getInstance().getConnectedIslandOpen()) {
                MirrorLogger.info3("IslandUtils",
                        "ConnectedIsland is not showing, unlock island can't be posted");
                return;
            }
            // predictCurStatus true makes this a re-post while the island is open, and firstFloat
            // false is passed through to ParamV2.
            showConnectedIsland(true, this.context, this.deviceId, false);
        }
    }

}
