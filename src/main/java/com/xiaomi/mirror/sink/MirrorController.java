/*
 * Keeps one process-wide set of state for relay sub-screen mirroring on the sink side. It tracks
 * which package holds which of two sub-screen activity classes, the order relays were opened, the
 * screen ids being mirrored, task-to-activity bindings and per-device lock status. showSubScreen
 * first runs isDeviceChanged: on a new device it closes the existing sub-screens and parks the
 * request in showMirrorBeans, and removeCache replays it once relayMap is empty. Otherwise
 * getStartActivityByPackageName reuses or claims a class from the pendingActivityNames pool, and a
 * start method launches it. Sub-screens are closed through local broadcasts named per class, and
 * removeCache returns a freed class name to the pool.
 */
package com.xiaomi.mirror.sink;

import networking.DeviceProperty;

import cast.control.CastHandlerBase;
import cast.control.DeviceRegistry;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.context.PageCache;
import app.dragdrop.DragDropCapabilitiesManager;
import app.common.ConfigUtils;
import app.common.SettingsUtils;
import app.lyra2.ChannelBinding;
import app.mirror.util.DeviceCompat;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DragDropUtils;
import app.mirror.util.LauncherAppUtil;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import business.ServiceProvider;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.relay.BooleanFlagStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import miui.app.MiuiFreeFormManager;

/**
 * for single instance
 */
public class MirrorController {

    private static final String TAG = "MirrorController";

    public static final String PHONE_SUB_SCREEN_ACTIVITY =
            PhoneSubScreenMirrorActivity.class.getName();
    /**
     * Holds at most one parked request, because showSubScreen clears the list before adding to it
     * and clears it again after a launch.
     */
    public final List<ShowMirrorBean> showMirrorBeans = new ArrayList<>();
    /**
     * Set by every showSubScreen call, including parked ones. onDeviceDisconnected wipes relay
     * state only when the disconnecting id matches this value.
     */
    public String currentDeviceId;
    /**
     * Caches "cn" or "global" per package. Each getRegionByPackage call refreshes the entry
     * whenever a context is available.
     */
    public Map<String, String> regionByPackage = new ConcurrentHashMap<>();
    /**
     * Empty means no device is recorded. isDeviceChanged adopts the first id it sees, and
     * removeCache resets this to empty once no relay remains.
     */
    public String lastDeviceId = "";
    public final Map<String, Boolean> remoteKeyGuardLockStatus = new ConcurrentHashMap<>();
    /**
     * hasNoScreenIds reads an empty set as "not mirroring". MirrorSinkController adds its id when
     * it starts and removes it when it stops.
     */
    public final Set<Integer> screenIds = new CopyOnWriteArraySet<>();
    public RelayListener relayListener;
    /**
     * Maps a target package to the sub-screen activity class it occupies. A null or empty key can
     * hold a class until renameRelayKey moves it to the real package.
     */
    public final HashMap<String, Class> relayMap = new HashMap<>(); // key = packagename

    /**
     * Task id to the sub-screen activity running in that task. Entries are added and removed by
     * task id.
     */
    public final Map<Integer, Activity> taskActivities = new ConcurrentHashMap<>();

    /**
     * Allows two concurrent relays on devices DeviceCompat reports as unlisted, and one otherwise.
     * The value is fixed when the singleton is built.
     */
    public final int maxRelayCount = DeviceCompat.isCurrentDeviceUnlisted() ? 2 : 1;

    /**
     * Pool of free sub-screen activity class names. Names are handed out from the front by poll
     * and returned at the back by removeCache.
     */
    public final LinkedList<String> pendingActivityNames = new LinkedList<>();

    /**
     * Packages in the order their relay was claimed. Entries are appended on claim and removed by
     * removeCache or onDeviceDisconnected.
     */
    public final LinkedList<String> relayOrder = new LinkedList<>();

    /**
     * Status 1 is reported when a package claims a relay class, and 2 when removeCache drops it.
     */
    public interface RelayListener {
        /**
         * 中继状态变化
         * @param pkg pkg
         * @param status status
         */
        void onRelayUpdated(String pkg, int status);
    }

    /**
     * Seeds the pool so the first relay gets SubScreen1MirrorActivity and a second one gets
     * SubScreen2MirrorActivity.
     */
    public MirrorController() {
        // SubScreen1MirrorActivity SubScreen2MirrorActivity
        pendingActivityNames.offer("com.xiaomi.mirror.sink.SubScreen1MirrorActivity");
        pendingActivityNames.offer("com.xiaomi.mirror.sink.SubScreen2MirrorActivity");
    }

    /**
     * The holder's static field is initialized when the holder class is first used, so the JVM's
     * class initialization creates the single instance once.
     */
    public static MirrorController getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 依据当前连接设备的 screen Ids 集合是否有值，以判断当前是否正在投屏。
     *
     * @return 是否没有投屏
     */
    public boolean hasNoScreenIds() {
        return screenIds.isEmpty();
    }

    /**
     * Requires drag support (a feature version above zero) or the package's stored flag. It also
     * requires either a region other than "global" or a channel binding whose connector is an
     * enabled CastHandlerBase. Example: drag version 2, region "global" and no binding gives
     * false.
     */
    public boolean isPackageSupported(String pkg) {
        ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(pkg);
        boolean isSupportLyra = false;
        if (channelBinding != null) {
            ServiceProvider.ChannelDescriptor connectorCallback = channelBinding.getConnectorCallback();
            if (connectorCallback instanceof CastHandlerBase ) {
                isSupportLyra = ((CastHandlerBase) connectorCallback).getEnabled();
            }
        }
        return (DragDropCapabilitiesManager.getInstance().getDragFeatureVersion(pkg) > 0
                || BooleanFlagStore.getFlag(pkg))
                && (!TextUtils.equals("global", getRegionByPackage(pkg)) || isSupportLyra);
    }

    /**
     * A null key is checked before an empty key, and at most one placeholder is renamed per call.
     * relayOrder is not touched here; replaceEmptyRelayEntry handles that list.
     */
    public void renameRelayKey(String targetPkg) {
        if (relayMap.containsKey(null)) {
            Class clazz = relayMap.get(null);
            relayMap.remove(null);
            relayMap.put(targetPkg, clazz);
        } else if (relayMap.containsKey("")) {
            Class clazz = relayMap.get("");
            relayMap.remove("");
            relayMap.put(targetPkg, clazz);
        }
    }

    public void registerSubScreenTask(int taskId, Activity activity) {
        if (activity == null) {
            MirrorLogger.error3(TAG, "registerSubScreenTask error: activity is null, taskId=" + taskId);
            return;
        }

        // putIfAbsent keeps the first activity registered for a task. A different activity for the
        // same task is only logged and is not stored.
        Activity oldActivity = taskActivities.putIfAbsent(taskId, activity);
        if (oldActivity != null && oldActivity != activity) {
            MirrorLogger.warn3(TAG, "registerSubScreenTask already contain taskId:" + taskId);
        }
    }

    /**
     * Frees targetPkg's relay slot: its class name goes back to the pool and the listener gets
     * status 2. If no relay remains, the device memory resets and any parked request is replayed.
     */
    public void removeCache(String targetPkg) {
        MirrorLogger.debug3(TAG, "removeCache targetPkg :" + targetPkg);

        if (TextUtils.isEmpty(targetPkg)) {
            MirrorLogger.debug3(TAG, "targetPkg:to be removed failed!!");
        }

        // The name is returned only when the package held a slot, so calling again for the same
        // package does not add the name twice.
        if (relayMap.containsKey(targetPkg)) {
            pendingActivityNames.offer(relayMap.get(targetPkg).getName()); // 回收
        }
        relayOrder.remove(targetPkg);
        relayMap.remove(targetPkg);

        if (relayListener != null) {
            relayListener.onRelayUpdated(targetPkg, 2);
        }

        // With lastDeviceId empty, the next isDeviceChanged accepts any device without closing
        // anything.
        if (relayMap.isEmpty()) {
            lastDeviceId = "";
        }
        MirrorLogger.debug3(TAG, "removeCache mRelayMap " + relayMap + " , mDiffDeviceRequest " + showMirrorBeans);
        // The parked request is replayed. Because lastDeviceId is now empty, isDeviceChanged takes
        // the replay's device as the current one and the launch proceeds.
        if (relayMap.isEmpty() && !showMirrorBeans.isEmpty()) {
            ShowMirrorBean showMirrorBean = showMirrorBeans.get(0);
            MirrorLogger.debug3(TAG, "showMirrorBean " + showMirrorBean);
            showSubScreen(showMirrorBean.deviceId, showMirrorBean.startReason, showMirrorBean.targetPkg, showMirrorBean.isLeft, showMirrorBean.isSupportParallelWindow);

        }
    }

    public void removeRemoteKeyGuardLockStatus(String deviceId) {
        MirrorLogger.debug3(TAG, "removeRemoteKeyGuardLockStatus deviceId: " + deviceId);
        remoteKeyGuardLockStatus.remove(deviceId);
    }

    public void removeScreenId(int screenId) {
        MirrorLogger.debug3(TAG, "remove screenid:" + screenId);
        screenIds.remove(screenId);
    }

    /**
     * The scan covers the whole list, so the last empty or null entry is the one replaced, in
     * place, keeping order. Example: ["a", "", "b", null] gives index 3 and becomes ["a", "", "b",
     * targetPkg].
     */
    public void replaceEmptyRelayEntry(String targetPkg) {
        if (relayOrder.isEmpty()) {
            return;
        }
        int index = -1;
        for (int i = 0; i < relayOrder.size(); i++) {
            if (TextUtils.isEmpty(relayOrder.get(i))) {
                index = i;
            }
        }
        if (index != -1) {
            relayOrder.remove(index);
            relayOrder.add(index, targetPkg);
        }
    }

    /**
     * Restores the pool to the same two names, in the same order, as the constructor.
     */
    public final void resetPendingActivities() {
        pendingActivityNames.clear();
        pendingActivityNames.offer("com.xiaomi.mirror.sink.SubScreen1MirrorActivity");
        pendingActivityNames.offer("com.xiaomi.mirror.sink.SubScreen2MirrorActivity");
    }

    public void setRemoteKeyGuardLockStatus(String deviceId, Boolean locked) {
        remoteKeyGuardLockStatus.put(deviceId, locked);
    }

    public void addScreenId(int screenId) {
        MirrorLogger.debug3(TAG, "add screenid:" + screenId);
        screenIds.add(screenId);
    }

    /**
     * 显示分屏
     */
    public void showSubScreen(String deviceId, int startReason, String targetPkg, boolean isLeft, boolean isSupportParallelWindow) {
        // Recorded before the device check, so even a parked request updates the current device.
        currentDeviceId = deviceId;
        MirrorLogger.debug3(TAG, "showSubscreen deviceId: " + deviceId + " , targetPkg: " + targetPkg + " , startReason: " + startReason);
        // On a switch, isDeviceChanged has already closed the old sub-screens. This request is
        // parked, and removeCache replays it once relayMap becomes empty.
        if (isDeviceChanged(deviceId)) {
            showMirrorBeans.clear();
            showMirrorBeans.add(new ShowMirrorBean(deviceId, startReason, targetPkg, isLeft, isSupportParallelWindow));
            return;
        }

        // Null means no slot was free or the class failed to load. The request is dropped, and
        // showMirrorBeans keeps any earlier entry.
        Class<? extends Activity> targetActivity = getInstance().getStartActivityByPackageName(targetPkg);
        if (targetActivity == null) return;
        if (Mirror.getMainService() != null) {
            Mirror.getMainService().getDeviceStatusManager().turnOnScreen();
        }
        // Phones launch the single phone sub-screen activity without launch options or the
        // parallel-window extra. Other devices get a placed window.
        if (DeviceUtils2.isNotPad()) {
            startPhoneSubScreenActivity(targetActivity, deviceId, startReason, targetPkg);
        } else {
            startSubScreenActivity(targetActivity, deviceId, startReason, targetPkg, isSupportParallelWindow);
        }
        showMirrorBeans.clear();
    }


    /**
     * offsetX starts at 0 or one screen width, depending on the "pref_key_mirror_seat" secure
     * setting. offsetY centres the launcher start rect vertically. Example: a real height of 2560
     * and a rect height of 1600 give (2560 - 1600) >> 1 = 480.
     */
    public final void startSubScreenActivity(Class<? extends Activity> targetActivity, String deviceId, int startReason, String targetPkg, boolean isSupportParallelWindow) {
        Intent intent = new Intent(Mirror.getApp(), targetActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Rect startRect = LauncherAppUtil.getStartWindowRect(Mirror.getApp(), "com.xiaomi.mirror");
        ActivityOptions options = null;
        // 计算减去屏幕其他窗口占用的区域的可用显示区域
        int offsetX = SettingsUtils.getSecureInt(Mirror.getApp(), "pref_key_mirror_seat", 0) == 0 ? 0 : DeviceUtils2.getScreenWidth();
        int offsetY = (DeviceUtils2.getScreenHeightReal(Mirror.getApp()) - startRect.height()) >> 1;
        // When freeform stacks exist on the display queried with -1, the last one listed anchors
        // the window. X moves past that stack's right edge and y aligns to its top.
        List freeFormStackInfos = MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(-1);
        MiuiFreeFormManager.MiuiFreeFormStackInfo lastStackInfo = freeFormStackInfos.isEmpty() ? null
                : (MiuiFreeFormManager.MiuiFreeFormStackInfo) freeFormStackInfos.get(freeFormStackInfos.size() - 1);
        if (lastStackInfo != null) {
            offsetX += lastStackInfo.bounds.right;
            offsetY = lastStackInfo.bounds.top;
        }
        options = LauncherAppUtil.getActivityOptions(Mirror.getApp(), "com.xiaomi.mirror", offsetX, offsetY);
        if (null == options) {
            MirrorLogger.info3(TAG, "activityOptions is null.");
        }

        intent.putExtra("mirror:device_id", deviceId);
        intent.putExtra("mirror:start_reason", startReason);
        intent.putExtra("mirror:target_pkg", targetPkg);
        intent.putExtra("mirror:support_parallel_window", isSupportParallelWindow);
        // Options are applied in desktop mode, for reason 11, and for reason 10 outside
        // full-screen window mode. Every other case launches with null options.
        if (SystemUtils.isDesktopModeEnabled()) {
            MirrorLogger.debug3(TAG, "desktop mode start subScreen");
            ContextCompat.startActivity(Mirror.getApp(), intent, (options != null ? options.toBundle() : null));
        } else if ((startReason == 10 && !SystemUtils.isFullScreenWindowMode(Mirror.getApp()))
                || startReason == 11) {
            MirrorLogger.debug3(TAG, "else startReason " + startReason + " activityOptions " + options);
            ContextCompat.startActivity(Mirror.getApp(), intent, (options != null ? options.toBundle() : null));
        } else {
            MirrorLogger.debug3(TAG, "else if startReason " + startReason + " activityOptions " + options);
            ContextCompat.startActivity(Mirror.getApp(), intent, null);
        }
    }

    public final void startPhoneSubScreenActivity(Class<? extends Activity> targetActivity, String deviceId, int startReason, String targetPkg) {
        MirrorLogger.info3(TAG, "startPhoneSubScreenActivity");
        Intent intent = new Intent(Mirror.getApp(), targetActivity);
        // Combined with NEW_TASK, CLEAR_TASK wipes the activity's existing task before starting
        // it, but only when SinkViewController reports the sub-screen ready.
        if (SinkViewController.getInstance().isSubScreenReady()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("mirror:device_id", deviceId);
        intent.putExtra("mirror:start_reason", startReason);
        intent.putExtra("mirror:target_pkg", targetPkg);
        ContextCompat.startActivity(Mirror.getApp(), intent, null);
    }

    public void unregisterSubScreenTask(int taskId) {
        Activity oldActivity = taskActivities.remove(taskId);
        if (oldActivity == null) {
            MirrorLogger.warn3(TAG, "unregisterSubScreenTask doesn't contain taskId:" + taskId);
        }
    }

    public void setRelayListener(RelayListener relayListener) {
        this.relayListener = relayListener;
    }

    /**
     * @return 能否新加中继
     */
    public boolean canAddRelay() {
        // Counts only relayMap. It does not check the relayOrder size or the drop limit that
        // getStartActivityByPackageName also requires.
        return relayMap.size() < maxRelayCount;
    }

    // 判断设备id是否改变
    public final boolean isDeviceChanged(String deviceId) {
        // Three outcomes. No device recorded: remember it and report unchanged. A different id:
        // remember it, close the sub-screens (dismiss the phone activity, or close all relays with
        // reason 1) and report changed. The same id: report unchanged.
        if (TextUtils.isEmpty(lastDeviceId)) {
            lastDeviceId = deviceId;
            return false;
        } else if (!TextUtils.equals(lastDeviceId, deviceId)) {
            lastDeviceId = deviceId;
            if (DeviceUtils2.isNotPad()) {
                SinkViewController.getInstance().dismissPhoneSubScreenActivity("channel change");
            } else {
                closeAllSubScreen(1);
            }
            return true;
        }
        return false;
    }

    public void onDeviceDisconnected(String deviceId) {
        // Only the current device's disconnect wipes relay bookkeeping and refills the pool.
        // screenIds, taskActivities and lastDeviceId are left as they are.
        if (TextUtils.equals(deviceId, currentDeviceId)) {
            relayMap.clear();
            relayOrder.clear();
            resetPendingActivities();
        }
    }

    /**
     * Sends one local broadcast for each relay whose class is one of the two known sub-screen
     * activities. relayMap is not changed here, and reason is only logged.
     */
    public void closeAllSubScreen(int reason) {
        MirrorLogger.info3(TAG, "closeAllSubScreen, reason=" + reason);
        relayMap.forEach((k, v) -> {
            Class clazz = relayMap.get(k);
            Intent intent = null;
            if (clazz.getName().equals("com.xiaomi.mirror.sink.SubScreen1MirrorActivity")) {
                intent = new Intent("closeMirrorReLay1Activity");
            } else if (clazz.getName().equals("com.xiaomi.mirror.sink.SubScreen2MirrorActivity")) {
                intent = new Intent("closeMirrorReLay2Activity");
            }
            MirrorLogger.debug3(TAG, "closeAllSubScreen k " + k + " v " + v + " class " + clazz);
            if (intent != null) {
                LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
            }
        });
    }


    /**
     * Uses the same class-to-broadcast mapping as closeAllSubScreen for a single package. A
     * package without a slot sends nothing.
     */
    public void closeSubScreenByPackageName(String targetPkg) {
        MirrorLogger.debug3(TAG, "closedActivityByPackageName" + targetPkg + " relayMap" + relayMap);
        if (relayMap.containsKey(targetPkg)) {
            Class clazz = relayMap.get(targetPkg);
            Intent intent = null;
            if (clazz.getName().equals("com.xiaomi.mirror.sink.SubScreen1MirrorActivity")) {
                intent = new Intent("closeMirrorReLay1Activity");
            } else if (clazz.getName().equals("com.xiaomi.mirror.sink.SubScreen2MirrorActivity")) {
                intent = new Intent("closeMirrorReLay2Activity");
            }
            if (intent != null) {
                LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Both by-id close broadcasts carry the screen id. This method does not look up which
     * sub-screen class holds that screen.
     */
    public void closeSubScreensByScreenId(int screenId) {
        MirrorLogger.debug3(TAG, "closedActivityByScreenId:" + screenId);
        Intent intent = new Intent("closeMirrorReLay1ActivityById");
        intent.putExtra("mirror:screen_id", screenId);
        LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);

        intent = new Intent("closeMirrorReLay2ActivityById");
        intent.putExtra("mirror:screen_id", screenId);
        LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
    }

    /**
     * finishAndRemoveTask ends the activity and removes its task. The map entry itself is not
     * removed here.
     */
    public void finishSubScreenTask(int taskId) {
        if (taskActivities.containsKey(taskId)) {
            taskActivities.get(taskId).finishAndRemoveTask();
        }
    }

    /**
     * Sends one identical broadcast per registered task activity, all with the same device id.
     * With no registered tasks, nothing is sent.
     */
    public void forceCloseSubMirrorActivity(String deviceId) {
        MirrorLogger.debug3(TAG, "forceCloseSubMirrorActivity");
        taskActivities.values().forEach(activity -> {
            Intent intent = new Intent("com.xiaomi.mirror.forceCloseSubMirror");
            intent.putExtra("mirror:device_id", deviceId);
            LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ShowMirrorBean> getShowMirrorBeans() {
        return showMirrorBeans;
    }

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public Set<Integer> getScreenIds() {
        return screenIds;
    }

    /**
     * A read-only version of the claim logic: it peeks at the pool instead of polling. It can
     * return the class the next claim would use, and returns null when all slots are full.
     */
    public Class getSubScreenClass(String targetPkg) {
        if (relayMap.containsKey(targetPkg)) {
            return relayMap.get(targetPkg);
        } else if (relayMap.size() < maxRelayCount) {
            return loadActivityClass(pendingActivityNames.peek());
        }
        return null;
    }

    /**
     * Returns (targetPkg, deviceId) read from the extras of the intent that launched the task's
     * activity, or null if the task is not registered.
     */
    public Pair<String, String> getPackageNameByTaskId(int taskId) {
        if (!taskActivities.containsKey(taskId)) {
            MirrorLogger.warn3(TAG, "getPackageNameByTaskId doesn't contain taskId:" + taskId);
            return null;
        }
        Activity activity = taskActivities.get(taskId);
        if (activity == null) {
            MirrorLogger.warn3(TAG, "getPackageNameByTaskId activity is null,taskId:" + taskId);
            return null;
        }
        Intent intent = activity.getIntent();
        String targetPkg = intent.getStringExtra("mirror:target_pkg");
        String deviceId = intent.getStringExtra("mirror:device_id");
        return new Pair<>(targetPkg, deviceId);
    }

    public LinkedList<String> getRelayOrder() {
        return this.relayOrder;
    }

    /**
     * Matches the configured build region against "cn" ignoring case; any other value maps to
     * "global". Without a context, the cached value is returned, or null if none was stored.
     * isPackageSupported treats null as not "global".
     */
    public final String getRegionByPackage(String pkg) {
        Context context = PageCache.getInstance().obtainContext(null);
        if (context != null) {
            String device= ConfigUtils.getConfigValue(context, pkg, DeviceProperty.PropBuildRegion.getIndex());
            if (device.equalsIgnoreCase("cn")) {
                regionByPackage.put(pkg, "cn");

            } else {
                regionByPackage.put(pkg, "global");
            }
        }
        return regionByPackage.get(pkg);
    }

    public Boolean getRemoteKeyGuardLockStatus(String deviceId) {
        return remoteKeyGuardLockStatus.get(deviceId);
    }

    /**
     * Phones always get the phone sub-screen class, with no relay bookkeeping. Otherwise a package
     * that already holds a slot reuses its class. A new package claims the next pooled class only
     * while relayMap and relayOrder are both under the cap and canAddRelayByLimit allows it. When
     * the limit is hit, a toast is shown and an unknown package gets null.
     */
    public Class<? extends Activity> getStartActivityByPackageName(String packageName) {
        synchronized (this) {
            if (DeviceUtils2.isNotPad()) {
                return loadActivityClass(PHONE_SUB_SCREEN_ACTIVITY);
            }

            if (relayMap.containsKey(packageName)) {
                return relayMap.get(packageName);
            }

            // 判断是否可以开启新的中继
            if (relayMap.size() < maxRelayCount && relayOrder.size() < maxRelayCount && canAddRelayByLimit()) {
                // poll removes the name from the pool, so a second package cannot claim the same
                // class.
                String pollFirst = pendingActivityNames.poll();
                Class clazz = loadActivityClass(pollFirst);
                if (clazz == null) {
                    MirrorLogger.debug3(TAG, "getStartActivityByPackageName is null ,packageName:" + packageName
                            + ",subMirrorActivityFullName:" + pollFirst);
                    return null;
                }

                // The class is recorded, then appended to relayOrder, and only then is the
                // listener told with status 1.
                relayMap.put(packageName, clazz);
                MirrorLogger.debug3(TAG, "relayMap:" + relayMap);

                relayOrder.offerLast(packageName);

                if (relayListener != null) {
                    relayListener.onRelayUpdated(packageName, 1);
                }
            } else {
                ToastUtils.showToastResId(R.string.open_relay_apps_fail_for_limit);
            }
            return relayMap.get(packageName);
        }
    }

    /**
     * @noinspection unchecked
     */
    public final Class loadActivityClass(String subMirrorActivityFullName) {
        // Any exception, including the one thrown for a null name from an empty pool, is logged
        // and turned into a null return.
        try {
            return Class.forName(subMirrorActivityFullName);
        } catch (Exception e) {
            MirrorLogger.debug3(TAG, "getSubMirrorActivity name:" + subMirrorActivityFullName + ",error:" + e);
        }
        return null;
    }

    public int getRelayCount() {
        return relayMap.size();
    }

    public RelayListener getRelayListener() {
        return this.relayListener;
    }

    /**
     * 判断是否有子屏（缓存）
     */
    public boolean hasSubScreen() {
        return getRelayCount() != 0;
    }

    /**
     * 判断是否支持启动分屏的原因
     */
    public boolean isSupportedStartReason(int startReason) {
        // Accepts exactly 0, 12, 13, 14, 16 and 110.
        return startReason == 0
                || startReason == 13
                || startReason == 16
                || startReason == 14
                || startReason == 12
                || startReason == 110;
    }

    public final boolean canAddRelayByLimit() {
        // The result of DragDropUtils.shouldBlockDrop with the current relay count and 4 is used
        // directly as permission to add a relay.
        return DragDropUtils.shouldBlockDrop(relayMap.size(), 4);
    }

    public abstract static class InstanceHolder {
        public static final MirrorController INSTANCE = new MirrorController();

        public static MirrorController getInstance() {
            return INSTANCE;
        }
    }

    public static class ShowMirrorBean {
        /**
         * A parked showSubScreen request that keeps all five of its arguments for replay. Equality
         * and hashing cover every field.
         */
        public ShowMirrorBean(String deviceId, int startReason, String targetPkg, boolean isLeft, boolean isSupportParallelWindow) {
            this.deviceId = deviceId;
            this.startReason = startReason;
            this.targetPkg = targetPkg;
            this.isLeft = isLeft;
            this.isSupportParallelWindow = isSupportParallelWindow;
        }

        public String deviceId;
        public int startReason;
        public String targetPkg;
        public boolean isLeft;
        public boolean isSupportParallelWindow;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShowMirrorBean that = (ShowMirrorBean) o;
            return startReason == that.startReason &&
                    isLeft == that.isLeft &&
                    isSupportParallelWindow == that.isSupportParallelWindow &&
                    Objects.equals(deviceId, that.deviceId) &&
                    Objects.equals(targetPkg, that.targetPkg);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId, startReason, targetPkg, isLeft, isSupportParallelWindow);
        }

        @Override
        public String toString() {
            return "ShowMirrorBean{" +
                    "deviceId='" + deviceId + '\'' +
                    ", startReason=" + startReason +
                    ", targetPkg='" + targetPkg + '\'' +
                    ", isLeft=" + isLeft +
                    ", isSupportParallelWindow=" + isSupportParallelWindow +
                    '}';
        }
    }
}
