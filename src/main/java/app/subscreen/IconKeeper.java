/*
 * Holds the sub-screen relay icon state in a singleton that is built on first use. setAppIcon
 * records one app's icon, label and device details in per-id maps and copies them into the current
 * info. updateSubScreenIcon rebuilds an ordered info list from the controller's relay order each
 * time the relay listener fires. getCurrentSubInfo picks the current or the temp info depending on
 * whether the relay icon is shown. Changes are announced through content-resolver notifyChange on
 * a call URI, so observers re-read the state through the getters.
 */
package app.subscreen;

import appinfo.AppCatalogEntry;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.message3.LyraUtils;
import app.mirror.util.FusionUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.provider.CallProvider;
import com.xiaomi.mirror.relay.BooleanFlagStore;
import com.xiaomi.mirror.relay.RelayIconHelper;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MirrorController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class IconKeeper {
    /**
     * Packages for which supportPin is forced to false, whatever the device flag says.
     */
    public static final ArrayList mWhitelist = new ArrayList();
    /**
     * The per-id maps below are all filled together by setAppIcon and keyed by the same id.
     */
    public final HashMap<String, String> mIdToPackage;
    public final HashMap<String, Bitmap> mIdToBitmap;
    public final HashMap<String, String> mIdToDescription;
    public final HashMap<String, String> mIdToDeviceName;
    public final HashMap<String, Integer> mIdToDeviceType;
    public final HashMap<String, String> mIdToDeviceId;
    public final HashMap<String, Boolean> mIdToSupportHandoff;
    public final SubScreenInfo mCurrentSubInfo;
    public final SubScreenInfo mTempSubInfo;
    public final List<SubScreenInfo> mSubScreenInfoList;
    /**
     * Relay order obtained from the controller; updateSubScreenIcon reads it entry by entry and
     * rebuilds the list in the same order.
     */
    public final LinkedList<String> mPkgQueue;
    public String mCurrentId;
    public int mSubScreenCount;
    public boolean mTempMode;
    public int mTempType;

    public IconKeeper() {
        this.mIdToPackage = new HashMap();
        this.mIdToBitmap = new HashMap();
        this.mIdToDescription = new HashMap();
        this.mIdToDeviceName = new HashMap();
        this.mIdToDeviceType = new HashMap();
        this.mIdToDeviceId = new HashMap();
        this.mIdToSupportHandoff = new HashMap();
        this.mCurrentSubInfo = new SubScreenInfo();
        this.mTempSubInfo = new SubScreenInfo();
        this.mSubScreenInfoList = new ArrayList();
        this.mPkgQueue = MirrorController.getInstance().getRelayOrder();
        // Registered before the first update, so a relay change after construction also rebuilds
        // the list; the package and type passed to the listener are not used.
        MirrorController.getInstance().setRelayListener((pkg, type) -> {
            updateSubScreenIcon();
        });
        // Builds the list once from the order present at construction.
        updateSubScreenIcon();
        mWhitelist.add("cn.wps.moffice_eng.xiaomi.lite");
    }

    public static IconKeeper getInstance() {
        return IconKeeper.IconKeeperHolder.getInstance();
    }

    public static void notifyDockIconUpdate() {
        MirrorLogger.debug3("IconKeeper", "notifyUpdateDockIcon");
        // Observers registered for this call URI are told to re-read the icon state; no data
        // travels with the notification.
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri("mirror_relay_icon_update"), null, 0);
    }

    public static void notifyDisableRelayIcon() {
        MirrorLogger.debug3("IconKeeper", "updateDisableRelayIcon");
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri("mirror_disable_relay_icon"), null, 0);
    }

    public Bitmap getBitmap(String id) {
        Bitmap bitmap = this.mIdToBitmap.get(id);
        // A recycled bitmap is reported as absent, the same as an unknown id.
        if (bitmap == null || bitmap.isRecycled()) {
            MirrorLogger.debug3("IconKeeper", "bitmap is null or isRecycled.");
            return null;
        }
        return bitmap;
    }

    public SubScreenInfo getCurrentSubInfo() {
        MirrorLogger.debug3("IconKeeper", "getCurrentSubInfo isShowRelayIcon: " + RelayIconHelper.getInstance().isIconShown());
        // Only while the relay icon is shown does the caller get the info last written by
        // setAppIcon.
        if (RelayIconHelper.getInstance().isIconShown()) {
            MirrorLogger.debug3("IconKeeper", "getCurrentSubInfo currentSubInfo: " + this.mCurrentSubInfo);
            return this.mCurrentSubInfo;
        } else {
            MirrorLogger.debug3("IconKeeper", "getCurrentSubInfo mTempSubInfo: " + this.mTempSubInfo);
            return this.mTempSubInfo;
        }
    }

    public String getDescription(String id) {
        return this.mIdToDescription.get(id);
    }

    public String getIdByPackage(String pkg) {
        String[] result = new String[1];
        // Scans every entry, so when several ids map to the same package, the one met last in hash
        // order wins; returns null when none matches.
        if (this.mIdToPackage.containsValue(pkg)) {
            this.mIdToPackage.entrySet().forEach(entry -> {
                if (entry.getValue().equals(pkg)) {
                    result[0] = entry.getKey();
                }

            });
        }

        return result[0];
    }

    public String getPackageName(String id) {
        return this.mIdToPackage.get(id);
    }

    public int getSubScreenCount() {
        return this.mSubScreenCount;
    }

    public String getCurrentId() {
        return this.mCurrentId;
    }

    /**
     * The error of the last relay, read by the relay-result call of CallProvider when the relay
     * failed (its outcome and type are the temp icon's). Nothing in the tree records one.
     */
    public volatile int relayErrorCode;
    public volatile String relayErrorMessage;

    public int getRelayErrorCode() {
        return relayErrorCode;
    }

    public String getRelayErrorMessage() {
        return relayErrorMessage;
    }

    public int getTempType() {
        return this.mTempType;
    }

    public String getDeviceId(String id) {
        return this.mIdToDeviceId.get(id);
    }

    public String getDeviceName(String id) {
        return this.mIdToDeviceName.get(id);
    }

    public int getDeviceType(String id) {
        Integer deviceType = this.mIdToDeviceType.get(id);
        // An id with no recorded type gets 3.
        return deviceType == null ? 3 : deviceType;
    }

    public List<SubScreenInfo> getSubScreenInfoList() {
        this.mSubScreenInfoList.forEach(info -> {
            MirrorLogger.debug3("IconKeeper", "getSubScreenInfoList subScreenInfoList: " + info);
        });
        return this.mSubScreenInfoList;
    }

    public Boolean getSupportHandoff(String id) {
        return this.mIdToSupportHandoff.get(id);
    }

    public boolean isTempMode() {
        return this.mTempMode;
    }

    public void showTempIcon(String id, int type) {
        // Temp mode and type are set before the notification, so an observer reacting to it
        // already reads them; the id itself is the key of the call URI.
        this.mTempMode = true;
        this.mTempType = type;
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri(id), null, 0);
    }

    public void setAppIcon(String id, String packageName, Bitmap bitmap, String description, String deviceName, int deviceType, String deviceId, boolean supportHandoff) {
        MirrorLogger.debug3("IconKeeper", "setAppIcon-> start");
        this.mIdToPackage.put(id, packageName);
        this.mIdToBitmap.put(id, bitmap);
        this.mIdToDescription.put(id, description);
        this.mIdToDeviceName.put(id, deviceName);
        this.mIdToDeviceType.put(id, deviceType);
        this.mIdToDeviceId.put(id, deviceId);
        this.mIdToSupportHandoff.put(id, supportHandoff);
        this.mCurrentSubInfo.packageName = packageName;
        this.mCurrentSubInfo.iconBitmap = bitmap;
        this.mCurrentSubInfo.packageDescription = description;
        this.mCurrentSubInfo.deviceName = deviceName;
        this.mCurrentSubInfo.deviceType = deviceType;
        this.mCurrentSubInfo.deviceId = deviceId;
        this.mCurrentSubInfo.supportHandoff = supportHandoff;
        // Pinning needs the device flag to be set and the package to be outside the whitelist.
        this.mCurrentSubInfo.supportPin = BooleanFlagStore.getFlag(deviceId) && !mWhitelist.contains(packageName);
        // For a device where isSupportRemote holds, the maps and current info are updated but no
        // dock update is sent.
        if (FusionUtils.isSupportRemote(deviceId)) {
            return;
        }
        notifyDockIconUpdate();
        MirrorLogger.debug3("IconKeeper", "setAppIcon. " + this.mCurrentSubInfo);
    }

    public final void updateSubScreenIcon() {
        int queueSize = this.mPkgQueue.size();
        MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon: QueueSize :" + queueSize + " subScreenInfoList size: " + this.mSubScreenInfoList.size());
        // With nothing queued and nothing listed, there is no change to announce.
        if (this.mPkgQueue.isEmpty() && this.mSubScreenInfoList.isEmpty()) {
            return;
        }

        // An emptied queue clears the list and tells observers, without touching the relay icon's
        // visibility.
        if (this.mPkgQueue.isEmpty()) {
            this.mSubScreenInfoList.clear();
            notifyDockIconUpdate();
            MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon: update by clear");
            return;
        }

        boolean needUpdate = true;
        if (queueSize == this.mSubScreenInfoList.size()) {
            needUpdate = false;
            for (int i = 0; i < queueSize; i++) {
                String pkg = this.mPkgQueue.get(i);
                if (!TextUtils.equals(this.mSubScreenInfoList.get(i).getPackageName(), pkg)) {
                    needUpdate = true;
                    break;
                }
            }
        }
        if (!needUpdate) {
            MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon: needUpdate = " + needUpdate);
        }

        // Rebuilds from scratch, with one entry per non-null package in queue order; e.g. a queue
        // [a, null, b] yields two entries, for a and b.
        mSubScreenInfoList.clear();
        for (int num = 0; num < queueSize; num++) {
            String pkg = this.mPkgQueue.get(num);
            if (pkg != null) {
                SubScreenInfo info = new SubScreenInfo();
                info.packageName = pkg;
                AppCatalogEntry appInfo = LyraUtils.getAppInfoById(pkg);
                // If an app's catalog entry is missing, the rebuild stops here, keeps the entries
                // made so far and sends no notification.
                if (appInfo == null) {
                    MirrorLogger.error3("IconKeeper", "updateSubScreenIcon: appInfo is null !");
                    return;
                }
                Bitmap bitmap = LyraUtils.loadBitmap(appInfo.getIconPath());
                info.iconBitmap = bitmap;
                info.packageDescription = appInfo.getLabel();
                // The device comes from the mirror controller, falling back to the sink side; with
                // neither, the rebuild stops as it does for a missing entry.
                String deviceId = MirrorController.getInstance().getCurrentDeviceId();
                if (deviceId == null) {
                    deviceId = SinkViewController.getInstance().getSinkDeviceId();
                }
                if (deviceId == null) {
                    MirrorLogger.error3("IconKeeper", "updateSubScreenIcon: deviceId is null !");
                    return;
                }
                info.deviceId = deviceId;
                info.deviceName = LyraUtils.getDeviceDisplayName(deviceId);
                info.deviceType = FusionUtils.getDeviceTypeCode(info.getDeviceId());
                // List entries never claim handoff support, unlike infos written by setAppIcon.
                info.supportHandoff = false;
                info.supportPin = BooleanFlagStore.getFlag(info.getDeviceId()) && !mWhitelist.contains(info.getPackageName());
                mSubScreenInfoList.add(info);
            }
        }
        notifyDockIconUpdate();
        // With an empty list, the icon is hidden only when isIconShown reports false; a non-empty
        // list always shows it.
        if (mSubScreenInfoList.isEmpty() && !RelayIconHelper.getInstance().isIconShown()) {
            MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon: hideIcon");
            RelayIconHelper.getInstance().hideIcon();
        } else if (!mSubScreenInfoList.isEmpty()) {
            MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon: showIcon");
            RelayIconHelper.getInstance().showIconWithSource(false);
        }
        mSubScreenInfoList.forEach(info -> {
            MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon subScreenInfoList: " + info);
        });
        MirrorLogger.debug3("IconKeeper", "updateSubScreenIcon currentSubInfo: " + mCurrentSubInfo);
    }

    /**
     * Holder class whose static INSTANCE is created when the class is first used, which
     * getInstance triggers, so the constructor runs once and only on first demand.
     */
    public abstract static class IconKeeperHolder {

        public static IconKeeper getInstance() {
            return INSTANCE;
        }

        public static final IconKeeper INSTANCE = new IconKeeper();

    }
}

/**
 *
 * 存储副屏ICON信息，单例模式
 *
 *
 *
 *
 *
 */
