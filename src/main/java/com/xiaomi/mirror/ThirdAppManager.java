/*
 * Builds and caches descriptions of apps: label, launcher icon, optional icon bytes, pinyin of the
 * label, version, relay version, handoff flag, system and work-profile flags. It notifies
 * registered listeners when the cached list changes. A singleton holds two caches: appInfos, the
 * sorted list of launcher entries filled by reloadAppInfos or addLauncherAppInfo, and appInfoMap,
 * which keeps records that getAppInfo builds on demand. Reads and the background tasks synchronize
 * on lock. reloadAppInfos and updateAppIcons do not lock themselves, so their shown callers take
 * the lock around them. When no other device is connected, the postUpdate methods drop the caches
 * instead of refreshing them.
 */
package com.xiaomi.mirror;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.pinyin.utilities.ChinesePinyinConverter;

import app.mirror.util.ImageUtils;
import app.mirror.util.LauncherAppUtil;
import app.mirror.util.SystemUtils;

import car.config.CarCloudConfig;

public class ThirdAppManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    public static volatile ThirdAppManager instance = null;

    /**
     * Natural order puts higher priority first, then orders by label; Collections.sort in this
     * class relies on it.
     */
    public static class AppInfo implements Comparable {
        public CharSequence packageName;
        public CharSequence label;
        public Drawable icon;
        public ComponentName componentName;

        /**
         * 降序排序，数字越大，对应app排在越前面
         */
        public int priority;
        public PinyinInfo pinyinInfo;
        public Long version;
        public long firstInstallTime;
        public ByteString iconData;
        public boolean handoffIntegrated;
        public int relayVersion;
        public boolean workProfile;
        public boolean systemApp;

        public void setPinyinInfo(PinyinInfo pinyinInfo) {
            this.pinyinInfo = pinyinInfo;
        }

        public void setRelayVersion(int relayVersion) {
            this.relayVersion = relayVersion;
        }

        public void setSystemApp(boolean systemApp) {
            this.systemApp = systemApp;
        }

        public void setVersion(Long version) {
            this.version = version;
        }

        /**
         * Returns negative when this record should come first. A null argument gives 1, so the
         * non-null record sorts after it. Example: priorities 5 and 2 put the 5 first. With equal
         * priorities, labels "Maps" and "mail" put "Maps" first, because String.compareTo is
         * case-sensitive and 'M' (77) is less than 'm' (109). A null label sorts after any
         * non-null label.
         */
        public int compareWith(@Nullable AppInfo that) {
            if (that == null) {
                return 1;
            }
            if (this.priority != that.priority) {
                if (this.priority > that.priority) {
                    return -1;
                } else {
                    return 1;
                }
            }
            if (this.label != null && that.label != null) {
                return label.toString().compareTo(that.label.toString());
            } else if (this.label == null && that.label == null) {
                return 0;
            } else if (this.label == null) {
                return 1;
            } else {
                return -1;
            }
        }

        public long getFirstInstallTime() {
            return firstInstallTime;
        }

        @Override
        public int compareTo(Object that) {
            // The cast means comparing with anything that is not an AppInfo throws
            // ClassCastException.
            return this.compareWith((AppInfo) that);
        }

        @Override
        @NonNull
        public String toString() {
            return "AppInfo{"
                    + "packageName="
                    + packageName
                    + ", label="
                    + label
                    + ", icon="
                    + icon
                    + ", componentName="
                    + componentName
                    + ", priority="
                    + priority
                    + ", pyInfo="
                    + pinyinInfo
                    + ", version="
                    + version
                    + '}';
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabelText() {
            // Never returns null, so getPinyinInfo receives "" for a missing label and returns an
            // empty PinyinInfo.
            return label == null ? "" : label.toString();
        }

        public ByteString getIconData() {
            return iconData;
        }

        public String getPackageName() {
            if (packageName == null) {
                return "";
            } else {
                return packageName.toString();
            }
        }

        public PinyinInfo getPinyinInfo() {
            return pinyinInfo;
        }

        public int getRelayVersion() {
            return relayVersion;
        }

        public Long getVersion() {
            return version;
        }

        public boolean isWorkProfile() {
            return workProfile;
        }

        public boolean isHandoffIntegrated() {
            return handoffIntegrated;
        }

        public boolean isSystemApp() {
            return systemApp;
        }

        public void setComponentName(ComponentName componentName) {
            this.componentName = componentName;
        }

        public void setWorkProfile(boolean workProfile) {
            this.workProfile = workProfile;
        }

        public void setFirstInstallTime(long firstInstallTime) {
            this.firstInstallTime = firstInstallTime;
        }

        public void setHandoffIntegrated(boolean handoffIntegrated) {
            this.handoffIntegrated = handoffIntegrated;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setLabel(CharSequence label) {
            this.label = label;
        }

        public void setIconData(Drawable icon) {
            // Keeps only the encoded bytes; the drawable passed in is not stored in icon.
            this.iconData = ImageUtils.drawableToBytesLimited(icon);
        }

        public void setPackageName(CharSequence packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * pinyin holds the concatenated conversion targets of a label, and pinyinFirst holds the first
     * character of each target; both start empty.
     */
    public static class PinyinInfo {
        public StringBuffer pinyin;
        public StringBuffer pinyinFirst;

        public PinyinInfo() {
            pinyin = new StringBuffer();
            pinyinFirst = new StringBuffer();
        }

        @NonNull
        @Override
        public String toString() {
            return "PYInfo{" + "py=" + pinyin + ", pyFirst=" + pinyinFirst + '}';
        }
    }

    public interface AppListener {
        void onChanged();
    }

    /**
     * Sorted launcher entries. A package with several launcher activities, or entries for several
     * users, has several records here.
     */
    public final ArrayList<AppInfo> appInfos = new ArrayList<>(60);

    /**
     * Keyed by package name; getAppInfo adds to it and addLauncherAppInfo can too. reloadAppInfos
     * and release empty it.
     */
    public final ArrayMap<String, AppInfo> appInfoMap = new ArrayMap<>(60);

    /**
     * Guards appInfos and appInfoMap; ArrayList and ArrayMap are not thread-safe on their own.
     */
    public final Object lock = new Object();

    /**
     * Copy-on-write, so the notify loops can iterate while other threads add or remove listeners.
     */
    public final CopyOnWriteArrayList<AppListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Any failure, including an uninstalled package, yields 0 rather than an exception.
     */
    public static long getFirstInstallTime(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Loads the icon through a context for the app's own package when appInfo.icon holds a
     * resource id. Otherwise it falls back to ApplicationInfo.loadIcon. Any throwable, such as a
     * package that cannot be opened, results in null.
     */
    public static Drawable loadAppIcon(ApplicationInfo appInfo, PackageManager pm) {
        Drawable drawable = null;
        try {
            Context packageContext =
                    Mirror.getApp()
                            .createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            if (appInfo.icon != 0) {
                drawable =
                        ResourcesCompat.getDrawable(
                                packageContext.getResources(), appInfo.icon, null);
            } else {
                drawable = appInfo.loadIcon(pm);
            }
        } catch (Throwable ignored) {
            // do nothing
        }
        return drawable;
    }

    /**
     * Returns null, after logging, when the package is not installed; callers store that null as
     * the version.
     */
    public static Long getVersionCode(PackageManager pm, String packageName) {
        Long version;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            version = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException exception) {
            MirrorLogger.error("ThirdAppManager", "get pkg: " + packageName + " version but NameNotFound", exception);
            return null;
        }
        return version;
    }

    public static ThirdAppManager getInstance() {
        if (instance == null) {
            synchronized (ThirdAppManager.class) {
                if (instance == null) {
                    instance = new ThirdAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Example: if the converter splits a label into tokens with targets "wei" and "xin", pinyin
     * becomes "weixin" and pinyinFirst becomes "wx". Tokens with a null or empty target are
     * skipped. A null label or a conversion error gives an empty PinyinInfo.
     */
    public static PinyinInfo getPinyinInfo(String label) {
        PinyinInfo pyInfo = new PinyinInfo();
        if (label == null) {
            return pyInfo;
        }
        // Leading non-graphic characters are dropped first so they do not shift the first letters.
        label = stripNonGraphicPrefix(label);
        if (label == null) {
            return pyInfo;
        }
        ArrayList<ChinesePinyinConverter.Token> tokens = null;
        try {
            ChinesePinyinConverter converter =
                    ChinesePinyinConverter.getInstance(Mirror.getApp());
            tokens = converter.get(label);
        } catch (Exception e) {
            MirrorLogger.error("ThirdAppManager", "getLabelPy", e);
        }
        if (tokens == null || tokens.size() <= 0) {
            return pyInfo;
        }
        for (ChinesePinyinConverter.Token token : tokens) {
            if (token.target != null && token.target.length() > 0) {
                pyInfo.pinyin.append(token.target);
                pyInfo.pinyinFirst.append(token.target.charAt(0));
            }
        }
        return pyInfo;
    }

    /**
     * Reads the integer meta-data entry; a missing package, missing meta-data or missing key all
     * give 0.
     */
    public static int getRelayVersion(PackageManager pm, String packageName) {
        int version = 0;
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null && info.metaData != null) {
            version = info.metaData.getInt("com.xiaomi.mirror.relay_version", 0);
        }
        return version;
    }

    /**
     * True only when the package declares the handoff client service and its meta-data holds a
     * non-empty SDK_VERSION value. The value may be of any type, since toString is used. A package
     * without that service hits NameNotFoundException and returns false.
     */
    public static boolean isHandoffIntegrated(PackageManager pm, String packageName) {
        if (pm == null) {
            MirrorLogger.error("ThirdAppManager", "isHandoffSDKIntegrated packageManager is null");
            return false;
        }
        String value = null;
        try {
            ComponentName componentName =
                    new ComponentName(
                            packageName, "com.xiaomi.dist.handoff.sdk.HandoffClientService");
            ServiceInfo serviceInfo = pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            if (serviceInfo != null) {
                if (serviceInfo.metaData != null) {
                    Object keyValue =
                            serviceInfo.metaData.get("com.xiaomi.dist.handoff.metadata.SDK_VERSION");
                    if (keyValue != null) {
                        value = keyValue.toString();
                    }
                } else {
                    MirrorLogger.info("ThirdAppManager", "handoff version in <meta-data> is null");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MirrorLogger.error("ThirdAppManager", "get meta data fail");
        }
        return value != null && value.length() > 0;
    }

    /**
     * Counts both preinstalled apps and updated preinstalled apps as system apps; any lookup
     * failure gives false.
     */
    public static boolean isSystemApp(PackageManager pm, String packageName) {
        try {
            ApplicationInfo packageInfo =
                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns null for null or "". Otherwise it returns the label from its first graphic character
     * on: "  Maps" becomes "Maps". A label with no graphic character at all leaves the index at
     * its length, so the result is "".
     */
    public static String stripNonGraphicPrefix(String label) {
        if (TextUtils.isEmpty(label)) {
            return null;
        }
        int len = label.length();
        int firstGraphicIndex;
        for (firstGraphicIndex = 0; firstGraphicIndex < len; firstGraphicIndex += 1) {
            if (TextUtils.isGraphic(label.charAt(firstGraphicIndex))) {
                break;
            }
        }
        if (firstGraphicIndex == 0) {
            return label;
        } else {
            return label.substring(firstGraphicIndex);
        }
    }

    /**
     * Rebuilds the whole launcher list from scratch, sorts it and notifies listeners. It also
     * empties appInfoMap, so on-demand records are rebuilt on their next lookup. Listeners run on
     * the calling thread, while the caller still holds lock in the shown call sites.
     */
    public final void reloadAppInfos() {
        appInfos.clear();
        Context ctx = Mirror.getApp();
        PackageManager pm = ctx.getPackageManager();
        // Passes null as the package, where addLauncherAppInfo passes one package to narrow the
        // list.
        List<LauncherActivityInfo> infos = SystemUtils.getLauncherActivityList(ctx, null);
        for (LauncherActivityInfo info : infos) {
            String packageName;
            ApplicationInfo appInfo = info.getApplicationInfo();
            if (appInfo == null) {
                continue;
            }
            packageName = appInfo.packageName;
            boolean integrated = isHandoffIntegrated(pm, packageName);
            int relayVersion = getRelayVersion(pm, packageName);
            AppInfo appInfoRecord = new AppInfo();
            appInfoRecord.setPackageName(packageName);
            appInfoRecord.setLabel(info.getLabel());
            appInfoRecord.setIcon(loadActivityIcon(info, ctx));
            // Icon bytes are fetched only for packages CarCloudConfig asks for; updateAppIcons can
            // fill the rest later.
            if (CarCloudConfig.getInstance().needAppIcon(packageName)) {
                appInfoRecord.setIconData(loadAppIcon(appInfo, pm));
            }
            appInfoRecord.setPinyinInfo(getPinyinInfo(appInfoRecord.getLabelText()));
            appInfoRecord.setRelayVersion(relayVersion);
            appInfoRecord.setHandoffIntegrated(integrated);
            appInfoRecord.setVersion(getVersionCode(pm, packageName));
            appInfoRecord.setComponentName(info.getComponentName());
            appInfoRecord.setFirstInstallTime(getFirstInstallTime(pm, packageName));
            appInfoRecord.setSystemApp(isSystemApp(pm, packageName));
            // Marks the entry as a work-profile app when its user differs from the user this
            // process runs as.
            appInfoRecord.setWorkProfile(!info.getUser().equals(Process.myUserHandle()));
            appInfos.add(appInfoRecord);
        }
        Collections.sort(appInfos);
        appInfoMap.clear();
        for (AppListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void addListener(AppListener listener) {
        // Null and already registered listeners, compared by equals, are ignored, so each listener
        // is notified once per change.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Appends records for one package's launcher activities on a named background task, then
     * re-sorts and notifies. Existing records for the package are not removed first, so a repeated
     * call adds more records. Unlike reloadAppInfos, icon bytes are loaded without consulting
     * CarCloudConfig.
     */
    public void addLauncherAppInfo(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Mirror.runNamedTask(
                "TAP-addLauncherAppInfo",
                () -> {
                    synchronized (lock) {
                        Context ctx = Mirror.getApp();
                        PackageManager pm = ctx.getPackageManager();
                        List<LauncherActivityInfo> infos = SystemUtils.getLauncherActivityList(ctx, pkg);
                        for (LauncherActivityInfo info : infos) {
                            ApplicationInfo appInfo = info.getApplicationInfo();
                            if (appInfo == null) {
                                continue;
                            }
                            String packageName;
                            packageName = appInfo.packageName;
                            boolean integrated = isHandoffIntegrated(pm, packageName);
                            int relayVersion = getRelayVersion(pm, packageName);
                            AppInfo appInfoRecord = new AppInfo();
                            appInfoRecord.setPackageName(packageName);
                            appInfoRecord.setLabel(info.getLabel());
                            appInfoRecord.setIcon(loadActivityIcon(info, ctx));
                            appInfoRecord.setIconData(loadAppIcon(appInfo, pm));
                            appInfoRecord.setPinyinInfo(getPinyinInfo(appInfoRecord.getLabelText()));
                            appInfoRecord.setRelayVersion(relayVersion);
                            appInfoRecord.setHandoffIntegrated(integrated);
                            appInfoRecord.setVersion(getVersionCode(pm, packageName));
                            appInfoRecord.setComponentName(info.getComponentName());
                            appInfoRecord.setFirstInstallTime(getFirstInstallTime(pm, packageName));
                            appInfoRecord.setSystemApp(isSystemApp(pm, packageName));
                            appInfoRecord.setWorkProfile(!info.getUser().equals(Process.myUserHandle()));
                            appInfos.add(appInfoRecord);
                            // Only the first record for the package goes into the map, and a
                            // record already there is kept.
                            if (!appInfoMap.containsKey(pkg)) {
                                appInfoMap.put(pkg, appInfoRecord);
                            }
                        }
                        Collections.sort(appInfos);
                        for (AppListener listener : listeners) {
                            listener.onChanged();
                        }
                    }
                });
    }

    /**
     * Tries three sources in order. First, LauncherAppUtil with the activity's class name. Second,
     * only if the package has exactly one launcher activity for that user, LauncherAppUtil again
     * with no class name and the last flag set. Third, LauncherActivityInfo.getIcon(0), whose
     * resource errors are logged and leave null.
     */
    public Drawable loadActivityIcon(LauncherActivityInfo info, Context ctx) {
        if (info == null || info.getComponentName() == null) {
            MirrorLogger.error("ThirdAppManager", "getActivityIcon,info or info.getComponentName() is null");
            return null;
        }
        Drawable drawable;
        LauncherApps launcherApps = (LauncherApps) ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        String pkg = info.getComponentName().getPackageName();
        drawable =
                LauncherAppUtil.getIcon(
                        ctx,
                        pkg,
                        info.getComponentName().getClassName(),
                        LauncherAppUtil.getIconResource(info),
                        info.getApplicationInfo(),
                        false);
        if (drawable == null && launcherApps.getActivityList(pkg, info.getUser()).size() == 1) {
            drawable =
                    LauncherAppUtil.getIcon(
                            ctx, pkg, null, LauncherAppUtil.getIconResource(info), info.getApplicationInfo(), true);
        }

        if (drawable == null) {
            try {
                drawable = info.getIcon(0);
            } catch (IllegalArgumentException | Resources.NotFoundException exception) {
                MirrorLogger.warn("ThirdAppManager", "getActivityIcon", exception);
            }
        }

        return drawable;
    }

    /**
     * Looks first in the launcher list and returns the first record with that package name. It
     * then checks the map, and finally builds a record and caches it in the map. An uninstalled
     * package returns null and is not cached, so the next call tries again.
     */
    @Nullable
    public AppInfo getAppInfo(String packName) {
        synchronized (lock) {
            for (AppInfo info : appInfos) {
                if (TextUtils.equals(info.packageName, packName)) {
                    return info;
                }
            }

            AppInfo appInfo = appInfoMap.get(packName);
            if (appInfo != null) {
                return appInfo;
            }

            appInfo = buildAppInfo(packName);
            if (appInfo != null) {
                appInfoMap.put(packName, appInfo);
            }
            return appInfo;
        }
    }

    /**
     * Builds a record from ApplicationInfo alone, so componentName stays null and workProfile
     * stays false.
     */
    @Nullable
    public final AppInfo buildAppInfo(String packName) {
        PackageManager pm = Mirror.getApp().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            return null;
        }

        AppInfo appInfoRecord = new AppInfo();
        appInfoRecord.setPackageName(applicationInfo.packageName);
        appInfoRecord.setLabel(applicationInfo.loadLabel(pm));
        appInfoRecord.setIcon(applicationInfo.loadIcon(pm));
        if (CarCloudConfig.getInstance().needAppIcon(packName)) {
            appInfoRecord.setIconData(loadAppIcon(applicationInfo, pm));
        }
        appInfoRecord.setPinyinInfo(getPinyinInfo(appInfoRecord.getLabelText()));
        appInfoRecord.setRelayVersion(getRelayVersion(pm, applicationInfo.packageName));
        appInfoRecord.setHandoffIntegrated(
                isHandoffIntegrated(pm, applicationInfo.packageName));
        appInfoRecord.setVersion(getVersionCode(pm, applicationInfo.packageName));
        appInfoRecord.setFirstInstallTime(getFirstInstallTime(pm, packName));
        appInfoRecord.setSystemApp(isSystemApp(pm, applicationInfo.packageName));

        return appInfoRecord;
    }

    /**
     * Fills the list lazily on first use and returns a copy, so callers can iterate without
     * holding lock. If no launcher entries exist, every call reloads again.
     */
    public ArrayList getAppInfos() {
        ArrayList<AppInfo> res = new ArrayList<>();
        synchronized (lock) {
            if (appInfos.isEmpty()) {
                reloadAppInfos();
            }
            res.addAll(appInfos);
        }
        return res;
    }

    public boolean hasCache() {
        synchronized (lock) {
            // True if either cache holds anything, including records only getAppInfo built.
            return !appInfos.isEmpty() || !appInfoMap.isEmpty();
        }
    }

    /**
     * Refreshes icon bytes in the background only while another device is connected; otherwise it
     * frees the caches.
     */
    public void postUpdateIcon() {
        if (ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
            Mirror.runNamedTask(
                    "TAP-postUpdateLauncherAppIcon",
                    () -> {
                        synchronized (lock) {
                            updateAppIcons();
                        }
                    });
        } else {
            release();
        }
    }

    /**
     * Same rule as postUpdateIcon, but rebuilds the whole launcher list and notifies listeners.
     */
    public void postUpdateAppInfo() {
        if (ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
            Mirror.runNamedTask(
                    "TAP-postUpdateLauncherAppInfo",
                    () -> {
                        synchronized (lock) {
                            reloadAppInfos();
                        }
                    });
        } else {
            release();
        }
    }

    /**
     * Empties both caches but keeps listeners and does not notify them.
     */
    public void release() {
        MirrorLogger.info("ThirdAppManager", "release");
        synchronized (lock) {
            appInfos.clear();
            appInfoMap.clear();
        }
    }

    public void removeListener(AppListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removes every record with this package name in the background. The map entry is removed, and
     * listeners are notified, only if the list held at least one such record.
     */
    public void removeLauncherAppInfo(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            MirrorLogger.debug("ThirdAppManager", "pkg:" + pkg);
            return;
        }
        Mirror.runNamedTask(
                "TAP-removeLauncherAppInfo",
                () -> {
                    synchronized (lock) {
                        Iterator<AppInfo> iterator = appInfos.iterator();
                        boolean isRemoved = false;
                        while (iterator.hasNext()) {
                            AppInfo appInfo = iterator.next();
                            if (TextUtils.equals(appInfo.packageName, pkg)) {
                                iterator.remove();
                                isRemoved = true;
                            }
                        }

                        if (isRemoved) {
                            if (appInfoMap.containsKey(pkg)) {
                                appInfoMap.remove(pkg);
                            }
                            for (AppListener listener : listeners) {
                                listener.onChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Fills in icon bytes only for records that have none and that CarCloudConfig wants; existing
     * bytes are kept. Listeners are not notified.
     */
    public final void updateAppIcons() {
        PackageManager pm = Mirror.getApp().getPackageManager();
        for (AppInfo appRecord : appInfos) {
            if (appRecord.getIconData() == null
                    && CarCloudConfig.getInstance().needAppIcon(appRecord.getPackageName())) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(appRecord.getPackageName(), 0);
                    appRecord.setIconData(loadAppIcon(appInfo, pm));
                } catch (PackageManager.NameNotFoundException exception) {
                    MirrorLogger.error("ThirdAppManager", "updateLauncherAppIcon", exception);
                }
            }
        }
    }
}
