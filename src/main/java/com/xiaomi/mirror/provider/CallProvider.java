/*
 * Serves a content provider whose only working entry point is call(). call() captures the Binder
 * caller's uid and package, and handleMethodCall then turns a method name into work on the app's
 * singletons: mirroring, relay, pin apps, PC file exchange, sharing, media relay, temperature
 * callbacks and Bluetooth/NFC connection. Before dispatching, handleMethodCall blocks non-public
 * methods until the user is unlocked and the main service exists, and checkCallerPermission
 * filters callers by uid. Most branches return a small Bundle keyed "value", "enable" or "result".
 * Three paths block the binder thread on a one-shot callback with a bounded wait: the send-app
 * relaunch, startShare and the Bluetooth-MAC open.
 */
package com.xiaomi.mirror.provider;

import app.lyra.ConnectHelper;

import car.CarAdapter;
import car.CarSynergyHelper;
import car.cast.CarCastServer;

import pinapp.PinAppInfo;
import pinapp.PinAppManager;

import appinfo.AppCatalogEntry;

import app.sharing.ShareLyraMessageProcessor;

import cast.control.DeviceRegistry;
import cast.control.IslandStatus;

import app.subscreen.IconKeeper;
import app.subscreen.SubScreenInfo;

import app.report.EventCache;
import app.report.MiReportUtils;

import drariro.setting.SettingFeature;
import drariro.setting.SettingHelper;
import drariro.setting.SettingSwitchResult;

import settings.MirrorSettingQuery;
import settings.SubScreenCloser;

import app.permission.PermissionUtils;
import app.statusbar2.StatusBarUtils;

import app.audio.AudioChannelManager;
import app.audio.channel.AudioChannelCompat;
import app.audio3.CarAudioChannelManager;

import app.lyra2.ChannelBinding;

import app.context.PageCache;

import app.notification.ShareNotificationHelper;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

import app.mirror.notice.ScreenFlowUi;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.NfcBaseConnectUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.common.SettingsUtils;

import mirror.display.DisplayManagerImpl;
import mirror.display.TaskStackManager;
import mirror.display.ThermalStateManager;

import softap.SynergyNetworkHelper;

import synergy.helper.SynergyPcHelper;

import app.audio.focus.AudioFocusProxy;

import loadfile.MirrorCallbacks;

import tracking2.PointTracker;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.IMediaRelayCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MirrorShareCallback;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.TemperatureCallback;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.connection.ResultCallback;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.PhoneSupportUtils;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.relay.TouchFileHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps no request data of its own; every branch reads or changes state held by singletons. The
 * only shared instance state is waitLock, so a single provider instance serves all callers.
 */
public class CallProvider extends ContentProvider {

    public boolean initialized = false;

    /**
     * Monitor for the startShare branch only. The share callback sets its flag and calls notifyAll
     * under this lock, while the binder thread checks the flag and waits under it. Any startShare
     * calls waiting at the same moment are all woken by one notification.
     */
    public final Object waitLock = new Object();

    /**
     * Upper bound of 15 000 ms for the two callback waits that use it: the send-app relaunch
     * fallback and startShare. It is a boxed Long that is unboxed when passed to
     * Object.wait(long).
     */
    public static final Long waitTimeoutMs = 15000L;
    public static final Long shortTimeoutMs = 1000L;

    /**
     * Methods that checkCallerPermission returns from at once, with no uid check. None of them is
     * in publicMethodNames, so they still need an unlocked user and an initialized main service.
     */
    public static final ArrayList<String> relayMethodNames = new ArrayList<>();
    /**
     * Methods that handleMethodCall runs even before user unlock or main-service setup. They still
     * go through checkCallerPermission: "get" needs the phone uid or a supported uid, and the rest
     * need a system-signature match or the notes app.
     */
    public static final ArrayList<String> publicMethodNames;

    static {
        // Both lists are filled once, at class load, before any call can arrive. After that they
        // are only read with contains(), which is a linear scan over seven and six strings.
        relayMethodNames.add("isSynergyEnable");
        relayMethodNames.add("isRelayEnable");
        relayMethodNames.add("showRelayData");
        relayMethodNames.add("syncRelayData");
        relayMethodNames.add("cancelRelayData");
        relayMethodNames.add("registerRelayCallback");
        relayMethodNames.add("unRegisterRelayCallback");

        publicMethodNames = new ArrayList<>();
        publicMethodNames.add("get");
        publicMethodNames.add("getAliveBinder");
        publicMethodNames.add("isAgreePrivacy");
        publicMethodNames.add("setAgreePrivacy");
        publicMethodNames.add("registerApCallback");
        publicMethodNames.add("unRegisterApCallback");
    }


    /**
     * The system runs onCreate before it routes any call to this provider, so PageCache has a
     * context before handleMethodCall needs it.
     */
    @Override
    public boolean onCreate() {
        PageCache.getInstance().attach(getContext());
        return false;
    }

    /**
     * Table access is not used. All traffic goes through call(), so query, getType, insert, delete
     * and update answer null or 0 and have no side effects.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds a content-scheme Uri from this provider's authority plus the given path.
     * Uri.Builder.path keeps '/' characters and encodes other characters where needed.
     */
    public static Uri buildCallUri(String callPath) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.xiaomi.mirror.callprovider")
                .path(callPath)
                .build();
    }

    /**
     * Both remote-mirror open paths call this when the remote cast setting reports the desktop
     * switch as off, just before they answer -1. The user then sees the mirror-switch dialog
     * instead of a silent failure.
     */
    public static void resetMirrorState() {
        ScreenFlowUi.getInstance().showMirrorSwitchDialog();
    }

    /**
     * Reads the caller's identity here, on the incoming binder thread, where Binder.getCallingUid
     * and getCallingPackage describe the remote caller. handleMethodCall takes uid and package as
     * plain arguments, so other code can call it with an explicit identity. A few branches still
     * read the calling pid or uid from Binder themselves.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int uid = Binder.getCallingUid();
        final String callingPkg = getCallingPackage();
        return handleMethodCall(uid, callingPkg, method, arg, extras);
    }

    /**
     * Returns null in four cases: an unknown method, a call blocked by the lock or initialization
     * gate, a branch that only breaks, or a branch whose lookup found nothing. A SecurityException
     * from checkCallerPermission reaches the caller unchanged. Many branches read extras without a
     * null check, so those methods need a non-null extras Bundle, or they throw
     * NullPointerException.
     */
    public final Bundle handleMethodCall(int uid, String callingPkg, final String method, String arg, Bundle extras) {
        Bundle result = null;

        // 非公开方法要求用户已解锁且服务已初始化，仅 bt mac 投屏可在未初始化时触发初始化
        boolean publicFlag = CallProvider.publicMethodNames.contains(method);
        // The public check runs first, so methods such as "get", "getAliveBinder", the privacy
        // methods and the AP callbacks still answer during direct boot before the first unlock.
        if (!publicFlag) {
            // Covers both a provider with no context and a user who has not unlocked since boot.
            // In either case the caller gets null and nothing is logged beyond this warning.
            if (getContext() == null || !getContext().getSystemService(UserManager.class).isUserUnlocked()) {
                Log.w("CallProvider", "not boot, nothing can be provided now! callingPackage:" + callingPkg + " method:" + method);
                return null;
            }
            // A null main service means the app has not initialized. Every non-public method then
            // returns null, except the Bluetooth-MAC open. That method checks unlock again through
            // the application context and calls initialize(true) before the switch runs, so its
            // branch starts with the app set up.
            if (Mirror.getMainService() == null) {
                if (!"openRemoteDeviceMirrorByBtMac".equals(method)) {
                    Log.w("CallProvider", "uninitialized, nothing can be provided now! callingPackage:" + callingPkg + " method:" + method);
                    return null;
                }
                if (!Mirror.getApp().getSystemService(UserManager.class).isUserUnlocked()) {
                    Log.d("CallProvider", "user not unlocked, nothing can be provided now!");
                    return null;
                }
                Log.d("CallProvider", "to init mirror by bt mac");
                Mirror.getApp().initialize(true);
            }
        }

        Log.d("CallProvider", "callingPackage before:" + callingPkg + " method:" + method + " args:" + arg);
        // checkCallerPermission throws instead of returning a flag, so nothing below runs for a
        // rejected caller. It runs after the lock gate, so on a locked device a disallowed caller
        // gets null, not an exception.
        checkCallerPermission(uid, method);
        Log.d("CallProvider", "callingPackage:" + callingPkg + " method:" + method);

        // Switching on a String calls method.hashCode(), so a null method throws
        // NullPointerException here. contains(null) in the public check is false, so a null method
        // reaches this line only when the service is initialized.
        switch (method) {
            // isSynergyEnable and isRelayEnable both answer under "enable", but they ask different
            // things: isSynergyEnable asks whether the sink is enabled, isRelayEnable whether the
            // sink is ready.
            case "isSynergyEnable":
                boolean isSynergyEnable = SynergySdkHelper.getInstance().isSinkEnabled();
                result = new Bundle();
                result.putBoolean("enable", isSynergyEnable);
                return result;
            case "isRelayEnable":
                boolean isRelayEnable = SynergySdkHelper.getInstance().isSinkReady();
                MirrorLogger.debug("CallProvider", "isRelayEnable:" + isRelayEnable);
                Bundle resultParamRelayEnable = new Bundle();
                resultParamRelayEnable.putBoolean("enable", isRelayEnable);
                return resultParamRelayEnable;
            // A missing or empty "deviceId" gives value -1. Otherwise the id is mapped,
            // enableMirror runs with "enableWithReason" (default 0), and value 0 is returned
            // whatever enableMirror did.
            case "enableMirror":
                Bundle resultParam = new Bundle();
                String deviceId = extras.getString("deviceId");
                if (TextUtils.isEmpty(deviceId)) {
                    resultParam.putInt("value", -1);
                    return resultParam;
                }
                if (ConnectionManagerImpl.getInstance() != null) {
                    // Callers may pass a device name. findGroupIdByName maps it to the group id
                    // the helpers key on. With no ConnectionManagerImpl the raw string goes on
                    // unchanged. Most device-taking branches below repeat this step.
                    deviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceId);
                }
                int snaType = extras.getInt("enableWithReason", 0);
                CarSynergyHelper.getInstance().enableMirror(deviceId, snaType);
                resultParam.putInt("value", 0);
                return resultParam;
            case "getSubScreenDisplayId":
                // Null extras gives null, not an empty Bundle. The saved seat for the "package"
                // value goes back as an int under "value".
                if (extras == null) return null;
                String packageName = extras.getString("package");
                int displayId = SynergySdkHelper.getInstance().getSavedSeat(packageName);
                Bundle resultParam2 = new Bundle();
                resultParam2.putInt("value", displayId);
                return resultParam2;
            case "getSubScreenPackageName":
                if (extras == null) return null;
                Bundle resultParam3 = new Bundle();
                // The "id" extra is treated as a device identifier and mapped before the lookup.
                // The sub-screen package name it yields can be null, in which case "value" holds
                // null.
                String displayId1 = extras.getString("id");
                if (ConnectionManagerImpl.getInstance() != null) {
                    displayId1 = ConnectionManagerImpl.getInstance().findGroupIdByName(displayId1);
                }
                String sp = SynergySdkHelper.getInstance().getSubScreenPackageName(displayId1);
                resultParam3.putString("value", sp);
                return resultParam3;
            // Returns the display label of the package that last held audio focus. The label
            // source depends on whether a sink UI exists: the app catalog when it does,
            // PackageManager when it does not.
            case "getLatestSubScreenPackageName":
                Bundle resultParam4 = new Bundle();
                String packageName1 = AudioFocusProxy.getInstance().getLatestPackageName();
                String title = null;
                try {
                    if (SinkViewController.getInstance().hasAnySinkUi()) {
                        MirrorLogger.info("CallProvider", "get packageName from lib");
                        // 简版副屏逻辑（由lib管理）
                        if (!TextUtils.isEmpty(packageName1)) {
                            // Catalog lookup. The label stays null when the package name is empty
                            // or the catalog has no entry for it.
                            AppCatalogEntry info = LyraUtils.getAppInfoById(packageName1);
                            if (info != null) {
                                title = info.getLabel();
                            }
                        }
                    } else {
                        PackageManager packageManager = Mirror.getApp().getPackageManager();
                        // An uninstalled or unknown package makes getApplicationInfo throw
                        // NameNotFoundException. The catch below handles it, so "value" is
                        // returned as null instead of the call failing.
                        title = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName1, 0)).toString();
                    }
                    Log.i("CallProvider", "getLatestSubScreenPackageName=" + title);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                resultParam4.putString("value", title);
                return resultParam4;
            case "getSubScreenPackageList":
                Bundle resultParam5 = new Bundle();
                // The relay order is copied into a fresh ArrayList. A null or empty order
                // therefore yields an empty list under "value", never null.
                AbstractCollection<String> packageList = MirrorController.getInstance().getRelayOrder();
                ArrayList resultList = new ArrayList<>();
                if (packageList != null && !packageList.isEmpty()) {
                    resultList.addAll(packageList);
                }
                Log.i("CallProvider", "METHOD_GET_SUB_SCREEN_PACKAGE_LIST resultList: " + resultList);
                resultParam5.putStringArrayList("value", resultList);
                return resultParam5;
            case "getCallRelayService":
                Bundle resultParam6 = new Bundle();
                // checkCallerPermission limits this method and "get" to the phone uid or uids that
                // PhoneSupportUtils supports; all other non-relay methods need a system signature
                // instead.
                resultParam6.putBinder("binder", SynergySdkHelper.getInstance().getRelayBinder());
                return resultParam6;
            case "isP2PWorking":
                boolean isSinkConnected = SynergySdkHelper.getInstance().isSinkConnected();
                Bundle resultParam7 = new Bundle();
                resultParam7.putBoolean("enable", isSinkConnected);
                return resultParam7;
            // The callback binder is registered together with the caller's package and pid, so
            // unregistering needs the same package and pid to match. Both branches break, so the
            // caller receives null.
            case "registerRelayCallback":
                IBinder relayCallBack1 = extras.getBinder("relayCallback");
                SynergySdkHelper.getInstance().startRelayForBinder(callingPkg, Binder.getCallingPid(), relayCallBack1);
                break;
            case "unRegisterRelayCallback":
                IBinder relayCallBack2 = extras.getBinder("relayCallback");
                SynergySdkHelper.getInstance().onRelayBinderDied(callingPkg, Binder.getCallingPid(), relayCallBack2, false);
                break;
            // Cancel, sync and show each pass the nested Bundle stored under "bundle" straight to
            // the helper without looking inside it. The caller receives null.
            case "cancelRelayData":
                Bundle relayData1 = extras.getBundle("bundle");
                SynergySdkHelper.getInstance().cancelRelayData(relayData1);
                break;
            case "syncRelayData":
                Bundle relayData2 = extras.getBundle("bundle");
                SynergySdkHelper.getInstance().syncRelayData(relayData2);
                break;
            case "showRelayData":
                Bundle relayData3 = extras.getBundle("bundle");
                SynergySdkHelper.getInstance().showRelayData(relayData3);
                break;
            case "notifyUpdateIcon":
                SynergySdkHelper.getInstance().stopRelay();
                break;
            // Accepts only a Uri with exactly one path segment and uses that segment as the
            // KVKeeper key. A Uri with path "/foo" reads key "foo". A path with two segments, or a
            // null Uri, returns null. The stored string may itself be null.
            case "get":
                Uri getUri = extras.getParcelable("uri");
                if (getUri != null && getUri.getPathSegments().size() == 1) {
                    Bundle resultParamGet = new Bundle();
                    resultParamGet.putString("value", KVKeeper.getInstance().get(getUri.getLastPathSegment()));
                    return resultParamGet;
                }
                return null;
            case "getUpdateIcon":
                // Same one-segment rule as "get". Here the segment is a package name, and the
                // seven IconKeeper fields for that package are copied into a single Bundle.
                Uri uri = extras.getParcelable("uri");
                if (uri == null || uri.getPathSegments().size() != 1) {
                    Log.d("CallProvider", "error uri == null");
                    return null;
                }

                String packageName2 = uri.getLastPathSegment();
                Bundle resultParam8 = new Bundle();
                resultParam8.putString("value", IconKeeper.getInstance().getPackageName(packageName2));
                resultParam8.putParcelable("icon", IconKeeper.getInstance().getBitmap(packageName2));
                resultParam8.putString("description", IconKeeper.getInstance().getDescription(packageName2));
                resultParam8.putString("remote_device_name", IconKeeper.getInstance().getDeviceName(packageName2));
                resultParam8.putInt("remote_device_type", IconKeeper.getInstance().getDeviceType(packageName2));
                resultParam8.putString("remote_device_id", IconKeeper.getInstance().getDeviceId(packageName2));
                resultParam8.putBoolean("remote_support_handoff", IconKeeper.getInstance().getSupportHandoff(packageName2));
                Log.d("CallProvider", "result " + resultParam8);
                return resultParam8;
            case "getUpdateIconList":
                Uri uri2 = extras.getParcelable("uri");
                // The Uri is only validated; its segment is never used. The reply is built from
                // IconKeeper's sub-screen list and its current entry, capped at two icons.
                if (uri2 == null || uri2.getPathSegments().size() != 1) {
                    Log.d("CallProvider", "error uri == null");
                    return null;
                }

                SubScreenInfo currentSubInfo = IconKeeper.getInstance().getCurrentSubInfo();
                List<SubScreenInfo> subScreenInfoList = IconKeeper.getInstance().getSubScreenInfoList();
                subScreenInfoList.forEach(subScreenInfoK -> {
                    Log.d("CallProvider", "subScreenInfoList :  " + subScreenInfoK);
                });
                Log.d("CallProvider", "currentSubInfo :  " + currentSubInfo);
                List<SubScreenInfo> resultList1 = new ArrayList<>();
                Bundle resultParam9 = new Bundle();

                // Cases, traced: if the list already holds the current entry, or has exactly two
                // entries, it is taken whole. [A] with current B gives [A, B]. [] with current B
                // gives [B]. Three or more entries that do not include current give [current]
                // only. A current entry with an empty package name is never added.
                if (subScreenInfoList.contains(currentSubInfo) || subScreenInfoList.size() == 2) {
                    resultList1.addAll(subScreenInfoList);
                } else {
                    if (subScreenInfoList.size() == 1) {
                        resultList1.add(0, subScreenInfoList.get(0));
                        if (!TextUtils.isEmpty(currentSubInfo.packageName)) {
                            resultList1.add(1, currentSubInfo);
                        }
                    } else {
                        if (!TextUtils.isEmpty(currentSubInfo.packageName)) {
                            resultList1.add(0, currentSubInfo);
                        }
                    }
                }
                Log.i("CallProvider", "resultList size:" + resultList1.size());
                // An empty merged list returns an empty Bundle rather than null. Callers can
                // therefore tell "nothing to show" apart from a rejected Uri, which returns null.
                if (resultList1.isEmpty()) {
                    return resultParam9;
                }
                // Two entries with the same package name collapse to the later one. [A from the
                // list, A current] becomes [A current], so the same app is never offered twice.
                if (resultList1.size() == 2 && resultList1.get(0).getPackageName().equals(resultList1.get(1).getPackageName())) {
                    resultList1.remove(0);
                }

                Bundle resultParamFirst = new Bundle();
                SubScreenInfo subScreenInfoFirst = resultList1.get(0);
                // An entry without an icon bitmap is left out of the reply entirely. The "_first"
                // slot is filled here only when the first entry has an icon.
                if (subScreenInfoFirst.getIconBitmap() != null) {
                    resultParamFirst.putString("value", subScreenInfoFirst.getPackageName());
                    resultParamFirst.putParcelable("icon", subScreenInfoFirst.getIconBitmap());
                    resultParamFirst.putString("description", subScreenInfoFirst.getPackageDescription());
                    resultParamFirst.putString("remote_device_name", subScreenInfoFirst.getDeviceName());
                    resultParamFirst.putInt("remote_device_type", subScreenInfoFirst.getDeviceType());
                    resultParamFirst.putString("remote_device_id", subScreenInfoFirst.getDeviceId());
                    resultParamFirst.putBoolean("remote_support_handoff", subScreenInfoFirst.isSupportHandoff());
                    resultParamFirst.putBoolean("remote_support_pin", subScreenInfoFirst.isSupportPin());
                    resultParam9.putBundle("result_get_update_icon_list_first", resultParamFirst);
                }

                Log.d("CallProvider", "resultFirst: " + resultParamFirst);

                if (resultList1.size() == 2) {
                    Bundle resultParamSecond = new Bundle();
                    SubScreenInfo subScreenInfoSecond = resultList1.get(1);
                    if (subScreenInfoSecond.getIconBitmap() != null) {
                        resultParamSecond.putString("value", subScreenInfoSecond.getPackageName());
                        resultParamSecond.putParcelable("icon", subScreenInfoSecond.getIconBitmap());
                        resultParamSecond.putString("description", subScreenInfoSecond.getPackageDescription());
                        resultParamSecond.putString("remote_device_name", subScreenInfoSecond.getDeviceName());
                        resultParamSecond.putInt("remote_device_type", subScreenInfoSecond.getDeviceType());
                        resultParamSecond.putString("remote_device_id", subScreenInfoSecond.getDeviceId());
                        resultParamSecond.putBoolean("remote_support_handoff", subScreenInfoSecond.isSupportHandoff());
                        resultParamSecond.putBoolean("remote_support_pin", subScreenInfoSecond.isSupportPin());
                        // If the first entry had no icon, the second entry's data moves into the
                        // "_first" slot. A caller that reads only "_first" still sees one usable
                        // icon.
                        if (subScreenInfoFirst.getIconBitmap() != null) {
                            resultParam9.putBundle("result_get_update_icon_list_second", resultParamSecond);
                        } else {
                            resultParam9.putBundle("result_get_update_icon_list_first", resultParamSecond);
                        }
                    }
                    Log.d("CallProvider", "resultSecond: " + resultParamSecond);
                }

                Log.d("CallProvider", "result size:  " + resultParam9.size());
                return resultParam9;
            case "getRelayResult":
                Uri uri1 = extras.getParcelable("uri");
                if (uri1 == null || uri1.getPathSegments().size() != 1) {
                    Log.d("CallProvider", "error uri == null");
                    return null;
                }

                // The segment is read and discarded. Only the validation above affects the
                // outcome.
                uri1.getLastPathSegment();
                Bundle resultParam10 = new Bundle();
                // A true temp mode counts as success and adds "relay_type". A false one instead
                // adds the stored relay error code and message.
                boolean relayResult = IconKeeper.getInstance().isTempMode();
                // 获取接力的结果
                resultParam10.putBoolean("value", relayResult);
                if (relayResult) {
                    resultParam10.putInt("relay_type", IconKeeper.getInstance().getTempType());
                } else {
                    resultParam10.putInt("relay_error_code", IconKeeper.getInstance().getRelayErrorCode());
                    resultParam10.putString("relay_error_message", IconKeeper.getInstance().getRelayErrorMessage());
                }
                return resultParam10;
            case "performMirrorDeviceIconClick":
                String mirrorIconExtra = extras.getString("extra");
                SynergySdkHelper.getInstance().performMirrorDeviceIconClick(mirrorIconExtra);
                break;
            case "performPinIconClick":
                // If the desktop helper reports the remote device as disabled (the log ties that
                // to a car connection), the user gets a toast and the caller gets an empty Bundle,
                // without starting anything.
                String packageName4 = extras.getString("package");
                String remoteDeviceId = extras.getString("remoteDeviceId");
                Bundle resultParam11 = new Bundle();
                if (MirrorDesktopHelper.getInstance().isDeviceDisabled(remoteDeviceId)) {
                    Log.w("CallProvider", "pin click phone:" + remoteDeviceId + " is connected with car.");
                    ToastUtils.show(R.string.phone_pin_already_mirror_desktop);
                    return resultParam11;
                }
                MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(remoteDeviceId, 9,
                        packageName4, true, 0);

                // 上报pin图标点击PIN事件
                MiReportUtils.reportDockClick(packageName4);
                // Two parameters go under the same event key in EventCache: the package name and
                // the current wall-clock time in milliseconds, so a later report can include both.
                EventCache.getInstance().putEventParam("758.0.0.0.36471", "app_package_name", packageName4);
                EventCache.getInstance().putEventParam("758.0.0.0.36471", "startTime", System.currentTimeMillis());
                // 返回应用主界面的ComponentName
                Class activityClass = MirrorController.getInstance().getSubScreenClass(packageName4);
                if (activityClass != null) {
                    String className = activityClass.getName(); // 获取类名
                    if (!TextUtils.isEmpty(className)) {
                        resultParam11.putParcelable("result_activity_component",
                                new ComponentName(Mirror.getApp().getPackageName(), className));
                    }
                }
                Log.i("CallProvider", "METHOD_PERFORM_PIN_ICON_CLICK: getNextActivity :" + resultParam11);
                return resultParam11;
            // Runs a fixed chain of checks, and the first one that fails ends the call with -1:
            // the cast setting (only when Lyra is connected), then the permission guide. After
            // that the chain sets status-bar state, shows the island and opens the mirror with
            // reason 13, returning the SDK code as "value".
            case "openRemoteDeviceMirror":
                String remoteDeviceId1 = extras.getString("remoteDeviceId");
                if (ConnectionManagerImpl.getInstance() != null) {
                    remoteDeviceId1 = ConnectionManagerImpl.getInstance().findGroupIdByName(remoteDeviceId1);
                }
                Bundle resultParam12 = new Bundle();
                // Runs the setting gate only when a LyraManager exists and is connected. Without
                // Lyra the branch goes straight to the permission check.
                if (LyraManager.getInstance() != null && LyraManager.getInstance().isConnected()) {
                    TrustedDeviceInfo deviceInfo = null;
                    // Device info comes first from the channel binding, then from the cast server.
                    // Both sources may yield null.
                    ChannelBinding client = DeviceRegistry.getChannelBinding(remoteDeviceId1);
                    if (client != null) {
                        deviceInfo = client.getTrustedDevice();
                    }
                    if (deviceInfo == null) {
                        CarCastServer castServer = LyraManager.getInstance().getCastServer();
                        if (castServer != null) {
                            deviceInfo = castServer.getDeviceInfo(remoteDeviceId1);
                        }
                    }
                    if (deviceInfo != null) {
                        SettingSwitchResult querySettingResult = MirrorSettingQuery.queryCastSwitch(remoteDeviceId1, deviceInfo.g(), LyraUtils.displayName(deviceInfo));
                        MirrorLogger.debug("CallProvider", "try to open remote device mirror " + querySettingResult);
                        // Blocks when the setting result is not a desktop switch, or when its
                        // state is OFF. The user then gets the switch dialog and a tracking
                        // failure point.
                        if (!querySettingResult.isDesktopSwitch() || querySettingResult.getSwitchState() == SettingFeature.SwitchState.OFF) {
                            MirrorLogger.debug("CallProvider", "open remote device mirror but setting not open " + querySettingResult);
                            resetMirrorState();
                            resultParam12.putInt("value", -1);
                            PointTracker.getInstance().startPoint(remoteDeviceId1, 13);
                            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "open remote device mirror but setting not open");
                            return resultParam12;
                        }
                    } else {
                        // A device missing from both sources is only logged. The open still
                        // continues to the permission check.
                        MirrorLogger.error("CallProvider", "METHOD_OPEN_REMOTE_DEVICE_MIRROR but deviceId not found");
                    }
                }
                // When the permission guide has to be shown, value is -1 and an open error is
                // reported. The detailed connect-result report and the tracking step happen only
                // for trusted devices.
                boolean isNeedShowPermissionGuideDialog = PermissionUtils.showPermissionGuideDialog(remoteDeviceId1);
                if (isNeedShowPermissionGuideDialog) {
                    resultParam12.putInt("value", -1);
                    MiReportUtils.reportOpenError();
                    boolean shouldReport = FusionUtils.isTrustedDevice(remoteDeviceId1);
                    if (shouldReport) {
                        String com = "Screen Permission Closed";
                        MiReportUtils.reportConnectResult("失败", com, "手机设备中心", DisplayManagerImpl.getInstance().getMirrorState());
                        PointTracker.getInstance().startPoint(remoteDeviceId1, 13);
                        PointTracker.getInstance().moveToStep(1, "mirror错误", false, com);
                    }
                    return resultParam12;
                }

                int apiVersion = extras.getInt("method_version", 0);
                // method_version only changes logging. Versions below 3 take exactly the same path
                // as newer ones.
                if (apiVersion < 3) {
                    Log.d("CallProvider", "pls upgrade sdk and use openRemoteDeviceMirror3");
                }
                // Status-bar state goes to 3 before the open, then to 0 on success or -1 on
                // failure. A code of -2 leaves it at 3. For example, code 5 gives -1 plus an error
                // report; code -2 gives neither.
                StatusBarUtils.setState(remoteDeviceId1, 3);
                int state = PermissionUtils.getPermissionState(remoteDeviceId1);
                if (state == 0) {
                    StatusBarUtils.showPermissionTip(remoteDeviceId1);
                }
                // The island first-float is set only when the device is not already connected for
                // fusion.
                boolean canFusion = FusionUtils.isConnectedDevice(remoteDeviceId1);
                if (!canFusion) {
                    IslandStatus.getInstance().setIslandFirstFloat(Mirror.getApp(), method);
                }
                int code = SynergySdkHelper.getInstance().openRemoteDeviceMirror(remoteDeviceId1, 13);
                if (code == 0) {
                    StatusBarUtils.setState(remoteDeviceId1, 0);
                } else if (code != -2) {
                    StatusBarUtils.setState(remoteDeviceId1, -1);
                    MiReportUtils.reportOpenError();
                }
                resultParam12.putInt("value", code);
                return resultParam12;

            // Closing always ends the remote mirror. method_version then adds more: 2 or more also
            // closes all sub-screens, 3 or more also closes uncontrolled ones, so version 3 makes
            // all three calls. The caller receives null.
            case "closeRemoteDeviceMirror":

                String remoteDeviceId3 = extras.getString("remoteDeviceId");
                if (ConnectionManagerImpl.getInstance() != null) {
                    remoteDeviceId3 = ConnectionManagerImpl.getInstance().findGroupIdByName(remoteDeviceId3);
                }
                int closeCallVersion = extras.getInt("method_version", 0);
                Log.i("CallProvider", "remote device mirror version=" + closeCallVersion);
                if (closeCallVersion < 3) {
                    Log.d("CallProvider", "pls upgrade sdk and use closeRemoteDeviceMirror3");
                }

                Log.i("CallProvider", "call close remote device mirror final deviceId = " + remoteDeviceId3);
                SynergySdkHelper.getInstance().closeRemoteDeviceMirror(remoteDeviceId3);
                if (closeCallVersion >= 2) {
                    SubScreenCloser.getInstance().closeAllSubScreens();
                }
                if (closeCallVersion >= 3) {
                    Log.i("CallProvider", "closeSubScreenDisplayExceptCar");
                    SubScreenCloser.getInstance().closeUncontrolledSubScreens();
                }
                break;

            // Result codes in "sendAppResult": -11 for phone-to-phone on a non-pad, -1 when the
            // permission guide is needed, -14 when the remote device lacks status 1. Otherwise the
            // SDK's own code is returned.
            case "sendAppToRemoteDevice":
                int taskId = extras.getInt("taskId");
                String remoteDeviceId2 = extras.getString("remoteDeviceId");
                if (ConnectionManagerImpl.getInstance() != null) {
                    remoteDeviceId2 = ConnectionManagerImpl.getInstance().findGroupIdByName(remoteDeviceId2);
                }
                String packageName6 = extras.getString("package");
                String appLabel = extras.getString("appName");
                boolean onlyCast = extras.getBoolean("onlyCast", false);
                Bundle resultParamSendApp = new Bundle();

                if (!DeviceUtils2.isPad() && FusionUtils.isPhoneDevice(remoteDeviceId2)) {
                    MirrorLogger.warn("CallProvider", "phone - phone, should not arrive here");
                    resultParamSendApp.putInt("sendAppResult", -11);
                    return resultParamSendApp;
                } else {
                    boolean isRelayApp = RelayAppLocalHelper.getInstance().isPackageHidden(packageName6);
                    // The permission guide is checked unless the package is a hidden relay app
                    // sent without onlyCast. isRelayApp true with onlyCast false skips it;
                    // onlyCast true checks it. Pads never check.
                    boolean isCheckPermissionGuideDialog = !isRelayApp || onlyCast;
                    Log.i("CallProvider", "call:METHOD_SEND_APP_TO_REMOTE_DEVICE isRelayApp = " + isRelayApp + " , onlyCast = " + onlyCast + " , isCheckPermissionGuideDialog = " + isCheckPermissionGuideDialog);

                    // 判断是否需要弹窗提示权限,该判断放在phone-phone判断之后
                    if (!DeviceUtils2.isPad() && isCheckPermissionGuideDialog) {
                        boolean isNeedShowPermissionGuideDialog1 = PermissionUtils.showPermissionGuideDialog(remoteDeviceId2);
                        if (isNeedShowPermissionGuideDialog1) {
                            resultParamSendApp.putInt("sendAppResult", -1);
                            return resultParamSendApp;
                        }
                    }

                    // The remote device must currently report status 1 in
                    // RemoteDeviceStatusManager before anything is sent.
                    if (!RemoteDeviceStatusManager.getInstance().hasStatus(remoteDeviceId2, 1)) {
                        resultParamSendApp.putInt("sendAppResult", -14);
                        return resultParamSendApp;
                    }

                    boolean canFusion1 = FusionUtils.isConnectedDevice(remoteDeviceId2);
                    if (!canFusion1) {
                        IslandStatus.getInstance().setIslandFirstFloat(Mirror.getApp(), method);
                    }

                    // Sends right away when the device is fusion-connected, or when the task still
                    // has a top activity with a package name. Otherwise the task is treated as
                    // gone and the app is relaunched.
                    ComponentName componentName = SystemUtils.getTaskTopActivity(0, taskId);
                    if (canFusion1 || (componentName != null && !TextUtils.isEmpty(componentName.getPackageName()))) {
                        int synergySdkResult = SynergySdkHelper.getInstance().sendAppToRemoteDevice(remoteDeviceId2, taskId, 0, packageName6, onlyCast);
                        resultParamSendApp.putInt("sendAppResult", synergySdkResult);
                        return resultParamSendApp;
                    }
                    // 尝试重新打开该应用，并发送新的taskId
                    Log.d("CallProvider", "onActivityStarted, old taskId:" + taskId);
                    String targetDeviceId = remoteDeviceId2;
                    // launchDone plus its own monitor act as a one-shot latch. The callback sets 1
                    // and notifies under the lock; the waiter checks for 0 under the same lock
                    // before waiting. A launch that finishes before the wait therefore does not
                    // cost the full timeout.
                    AtomicInteger launchDone = new AtomicInteger(0);
                    TaskStackManager.get().runAppFromSearcher(
                            packageName6, appLabel,
                            false,
                            targetDeviceId, (newTaskId, newDisplayId) -> {
                                Log.d("CallProvider", "onActivityStarted, new taskId:" + newTaskId + ", displayId:" + newDisplayId);
                                // The SDK result for the new task and display is written into the
                                // same Bundle that the waiting thread returns.
                                resultParamSendApp.putInt("sendAppResult",
                                        SynergySdkHelper.getInstance().sendAppToRemoteDevice(
                                                targetDeviceId,
                                                newTaskId, newDisplayId,
                                                packageName6, onlyCast));
                                synchronized (launchDone) {
                                    launchDone.set(1);
                                    launchDone.notify();
                                }
                            },
                            false);
                    // Waits at most waitTimeoutMs (15 000 ms). If the relaunch callback has not
                    // run by then, the Bundle is returned without "sendAppResult".
                    synchronized (launchDone) {
                        try {
                            if (launchDone.get() == 0) {
                                launchDone.wait(waitTimeoutMs);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return resultParamSendApp;
                }

            case "isShowMirrorFromPhone":
                boolean isShowMirror = SynergySdkHelper.getInstance().isMirrorActive();
                Bundle resultParam14 = new Bundle();
                resultParam14.putBoolean("enable", isShowMirror);
                return resultParam14;
            case "isFloatWindowShow":
                // Answers under the key "isFloatWindowShow", not "enable" like the neighbouring
                // queries.
                boolean isFloatWindowShow = SynergySdkHelper.getInstance().isTabletMirroring();
                Bundle resultParam15 = new Bundle();
                resultParam15.putBoolean("isFloatWindowShow", isFloatWindowShow);
                return resultParam15;
            case "startRemoteMainMirrorDisplay":
                String remoteDeviceId4 = extras.getString("remoteDeviceId");
                if (ConnectionManagerImpl.getInstance() != null) {
                    remoteDeviceId4 = ConnectionManagerImpl.getInstance().findGroupIdByName(remoteDeviceId4);
                }
                // The tracking reason is 14 on a pad and 110 otherwise. The else-if condition is
                // always true when reached.
                if (DeviceUtils2.isPad()) {
                    PointTracker.getInstance().startPoint(remoteDeviceId4, 14);
                } else if (!DeviceUtils2.isPad()) {
                    PointTracker.getInstance().startPoint(remoteDeviceId4, 110);
                }
                // forceStart rules: a non-pad always gets 110. A pad gets 14 when the requested
                // device is the current one and 0 otherwise. For example, a pad with current
                // device "A" asked for "B" passes 0.
                int forceStart = 14;
                if (!DeviceUtils2.isPad()) {
                    forceStart = 110;
                } else if (!TextUtils.equals(MirrorController.getInstance().getCurrentDeviceId(), remoteDeviceId4)) {
                    forceStart = 0;
                }
                int startDisplayCode = SynergySdkHelper.getInstance().startRemoteMainMirrorDisplay(remoteDeviceId4, forceStart);
                Bundle resultParam17 = new Bundle();
                resultParam17.putInt("value", startDisplayCode);
                // Any non-zero start code is reported as an open error. The code itself still goes
                // back under "value".
                if (startDisplayCode != 0) {
                    MiReportUtils.reportOpenError();
                }
                return resultParam17;
            case "saveToSynergy":
                ClipData saveToData = extras.getParcelable("clipData");
                int saveToDisplayId = extras.getInt("displayId");
                // PC helper calls receive the caller uid captured in call(), so they can attribute
                // the clip or Uri to the requesting app. These branches return null.
                SynergyPcHelper.getInstance().sendClipData(uid, saveToData, saveToDisplayId);
                break;
            case "openOnSynergy":
                Uri openUri = extras.getParcelable("uri");
                String openTitle = extras.getString("id");
                int openDisplayId = extras.getInt("displayId");
                SynergyPcHelper.getInstance().sendUriToPc(uid, openUri, openTitle, openDisplayId);
                break;
            case "openMiCloudOnSynergy":
                SynergyPcHelper.getInstance().notifyPcConnected();
                break;
            case "updateTitle":
                String updateTitle = extras.getString("title");
                SynergyPcHelper.getInstance().sendPackageEvent(callingPkg, updateTitle);
                break;
            case "openDirect":
                Uri openDirectUri = extras.getParcelable("uri");
                // When the PC helper yields no descriptor the branch breaks and the caller gets
                // null. A descriptor is returned under "fileDescriptor".
                ParcelFileDescriptor openDirectFd = SynergyPcHelper.getInstance().openUriForPc(openDirectUri);
                if (openDirectFd != null) {
                    Bundle resultParam18 = new Bundle();
                    resultParam18.putParcelable("fileDescriptor", openDirectFd);
                    return resultParam18;
                }
                break;
            case "takePhotoFromSynergy":
                int takePhotoDisplayId = extras.getInt("displayId");
                String takePhotoId = extras.getString("id");
                // Caller package, display id and "id" identify the photo request. A null ClipData
                // gives a null reply, not an empty Bundle.
                ClipData clipData = MirrorCallbacks.getInstance().takePhoto(callingPkg, takePhotoDisplayId, takePhotoId);
                if (clipData != null) {
                    Bundle resultParam19 = new Bundle();
                    resultParam19.putParcelable("clipData", clipData);
                    return resultParam19;
                }
                break;
            case "takePhotoCancel":
                int takePhotoCallDisplayId = extras.getInt("displayId");
                String id = extras.getString("id");
                MirrorCallbacks.getInstance().cancelTakePhoto(callingPkg, takePhotoCallDisplayId, id);
                break;
            case "chooseFileFromSynergy":
                int chooseFileDisplayId = extras.getInt("displayId");
                // Picked files for the caller's package on the given display. The reply holds
                // "clipData" only when the helper has some, otherwise it is null.
                ClipData chooseFileData = SynergyPcHelper.getInstance().getClipData(callingPkg, chooseFileDisplayId);
                if (chooseFileData != null) {
                    Bundle resultParam20 = new Bundle();
                    resultParam20.putParcelable("clipData", chooseFileData);
                    return resultParam20;
                }
                break;
            case "pinAppOptionExposed":
                String pinAppPkg = extras.getString("package");
                MiReportUtils.reportExposeApp(pinAppPkg);
                // The empty Bundle acts as an acknowledgement after the exposure report, so
                // callers can tell it apart from a rejected call, which returns null.
                return new Bundle();
            case "queryOpenOnSynergy":
                String extension = extras.getString("extension");
                // Open options for a file extension. A null list from the helper falls through to
                // null.
                ArrayList optionList = SynergyPcHelper.getInstance().getOpenListForExtension(extension);
                if (optionList != null) {
                    Bundle resultParam21 = new Bundle();
                    resultParam21.putParcelableArrayList("optionList", optionList);
                    return resultParam21;
                }
                break;
            case "registerTakingPhone":
                // Registration and unregistration of the photo callback binder both answer with an
                // empty Bundle, whatever the binder is.
                IBinder takingPhoneCallback = extras.getBinder("callback");
                MirrorCallbacks.getInstance().registerTakingPhoto(takingPhoneCallback);
                return new Bundle();
            case "unregisterTakingPhone":
                IBinder takingPhoneCallback1 = extras.getBinder("callback");
                MirrorCallbacks.getInstance().unregisterTakingPhoto(takingPhoneCallback1);
                return new Bundle();
            case "isTakingPhoto":
                boolean isTakingPhoto = MirrorCallbacks.getInstance().isTakingPhoto(extras.getString("id"));
                Bundle resultParam22 = new Bundle();
                resultParam22.putBoolean("value", isTakingPhoto);
                return resultParam22;
            case "isSplitWindow":
                boolean isSplitWindow = DeviceUtils2.isInSplitScreen();
                Bundle resultParam23 = new Bundle();
                resultParam23.putBoolean("enable", isSplitWindow);
                return resultParam23;
            case "isFreedomWindow":
                Bundle resultParam24 = new Bundle();
                resultParam24.putBoolean("enable", SynergySdkHelper.getInstance().isTaskTopEmpty());
                return resultParam24;
            case "performExitMirrorClick":
                SynergySdkHelper.getInstance().stopRelayMirror();
                return null;
            case "setMirrorDeviceStatus":
                IBinder binder = extras.getBinder("deviceStatusCallback");
                String deviceId1 = extras.getString("deviceId");
                // An empty deviceId does nothing. A null "deviceStatusCallback" removes the
                // device's callback, and a non-null one adds it. An empty Bundle comes back in
                // every case.
                if (!TextUtils.isEmpty(deviceId1)) {
                    if (binder == null) {
                        RemoteDeviceStatusManager.getInstance().removeStatusCallback(deviceId1);
                    } else {
                        RemoteDeviceStatusManager.getInstance().addStatusCallback(deviceId1, binder);
                    }
                }
                return new Bundle();
            case "launchAppFromPendingIntent":
                // Passes the whole extras Bundle through, and the helper's Bundle is returned as
                // is.
                return ShareNotificationHelper.launchAppFromPendingIntent(extras);
            case "launchAppFromPendingIntentSink":
                String remoteDeviceId5 = extras.getString("deviceId");
                // The sink variant starts a tracking point with reason 111 for the "deviceId"
                // extra before delegating.
                PointTracker.getInstance().startPoint(remoteDeviceId5, 111);
                return ShareNotificationHelper.launchAppFromPendingIntentSink(extras);
            case "getRemoteDeviceStatus":
                String remoteStatusDeviceId = extras.getString("deviceId");
                // "extra" holds the status code to test. The answer says only whether the device
                // currently has that status, under "enable".
                int status = extras.getInt("extra");
                boolean isStatusMatch = RemoteDeviceStatusManager.getInstance().hasStatus(remoteStatusDeviceId, status);
                Bundle remoteStatusBundle = new Bundle();
                remoteStatusBundle.putBoolean("enable", isStatusMatch);
                Log.i("CallProvider", "METHOD_GET_REMOTE_DEVICE_STATUS  isScreenFold: " + isStatusMatch);
                return remoteStatusBundle;
            case "releaseMirrorAdvConnection":
                IBinder releaseAdvBinder = extras.getBinder("callback");
                // Undoes getMirrorAdvConnection, which registers a binder and answers with an
                // empty Bundle on success or null on failure.
                SynergySdkHelper.getInstance().unregisterCallback(releaseAdvBinder);
                break;
            case "getSynergyDevices":
                Bundle data = new Bundle();
                ArrayList synergyDevices = MirrorCallbacks.getInstance().getSynergyDevices();
                data.putParcelableArrayList("remoteDevices", synergyDevices);
                return data;
            case "queryMirrorDeviceList":
                Bundle resultParam25 = new Bundle();
                // 调用SynergySdkHelper的方法查询设备列表
                ArrayList deviceInfoList = SynergySdkHelper.getInstance().getDeviceList();
                resultParam25.putParcelableArrayList("mirrorDevice", deviceInfoList);
                // The device list may be null. The log treats null as size 0, and the Bundle then
                // holds a null list.
                Log.d("CallProvider", "METHOD_QUERY_MIRROR_DEVICE_LIST deviceInfoList.size:" + (deviceInfoList == null ? 0 : deviceInfoList.size()));
                return resultParam25;
            case "getConnectType":
                Bundle resultParam26 = new Bundle();
                resultParam26.putString("value", ConnectHelper.getInstance().getConnectType());
                return resultParam26;
            case "getSavedPinAppsOnCar":
                Bundle resultParam27 = new Bundle();
                // Answers an empty Bundle when there is no connection manager or no id, so callers
                // cannot tell those cases apart from "no saved apps".
                if (ConnectionManagerImpl.getInstance() == null) {
                    return resultParam27;
                }
                String deviceId2 = extras.getString("deviceId");
                if (TextUtils.isEmpty(deviceId2)) {
                    return resultParam27;
                }
                deviceId2 = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceId2);
                ArrayList<String> savedPinApps = CarSynergyHelper.getInstance().getSavedPinAppsOnCar(deviceId2);
                if (savedPinApps != null) {
                    resultParam27.putStringArrayList("value", savedPinApps);
                }
                return resultParam27;

            case "addPinAppToCar":
                Bundle resultParamAddPinAppToCar = new Bundle();
                // Codes: -1 when there is no connection manager, -2 when the device id or package
                // is missing. Otherwise the helper's code is returned, with "replaceIfFull"
                // defaulting to 0.
                if (ConnectionManagerImpl.getInstance() == null) {
                    resultParamAddPinAppToCar.putInt("value", -1);
                    return resultParamAddPinAppToCar;
                }
                String carDeviceId = extras.getString("deviceId");
                if (TextUtils.isEmpty(carDeviceId)) {
                    resultParamAddPinAppToCar.putInt("value", -2);
                    return resultParamAddPinAppToCar;
                }
                carDeviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(carDeviceId);
                String carPackageName = extras.getString("package");
                if (TextUtils.isEmpty(carPackageName)) {
                    resultParamAddPinAppToCar.putInt("value", -2);
                    return resultParamAddPinAppToCar;
                }
                int replaceIfFull = extras.getInt("replaceIfFull", 0);
                resultParamAddPinAppToCar.putInt("value",
                        CarSynergyHelper.getInstance().addPinAppToCar(carDeviceId, carPackageName, replaceIfFull));
                return resultParamAddPinAppToCar;

            case "startMediaRelay":
                Bundle resultParam28 = new Bundle();
                String startMediaRelayDeviceId = extras.getString("deviceId");
                // An empty device id gives -1. Otherwise the mapped id is handed to the car helper
                // and its status code is returned. The stop branch below follows the same shape.
                if (TextUtils.isEmpty(startMediaRelayDeviceId)) {
                    resultParam28.putInt("value", -1);
                    return resultParam28;
                }
                if (ConnectionManagerImpl.getInstance() != null) {
                    startMediaRelayDeviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(startMediaRelayDeviceId);
                }
                int startMediaRelayCode = CarSynergyHelper.getInstance().startMediaRelay(startMediaRelayDeviceId);
                resultParam28.putInt("value", startMediaRelayCode);
                return resultParam28;

            case "stopMediaRelay":
                Bundle resultParam29 = new Bundle();
                String stopMediaRelayDeviceId = extras.getString("deviceId");
                if (TextUtils.isEmpty(stopMediaRelayDeviceId)) {
                    resultParam29.putInt("value", -1);
                    return resultParam29;
                }
                if (ConnectionManagerImpl.getInstance() != null) {
                    stopMediaRelayDeviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(stopMediaRelayDeviceId);
                }
                int stopMediaRelayCode = CarSynergyHelper.getInstance().stopMediaRelay(stopMediaRelayDeviceId);
                resultParam29.putInt("value", stopMediaRelayCode);
                return resultParam29;

            case "isSupportMacSidecar":
                Bundle resultParamIsSupportCast = new Bundle();
                // Support is reported exactly when this device is a pad.
                boolean isSupportCast = DeviceUtils2.isPad();
                resultParamIsSupportCast.putBoolean("enable", isSupportCast);
                return resultParamIsSupportCast;
            case "queryRemoteDevices":
                String manufacturer = extras.getString("remoteDeviceManufacturer");
                String platform = extras.getString("device_platform");
                Bundle remoteData = new Bundle();
                // The manufacturer and platform extras filter the remote device list. Either one
                // may be null.
                ArrayList resultList2 = SynergySdkHelper.getInstance().queryRemoteDevices(manufacturer, platform);
                remoteData.putParcelableArrayList("remoteDevices", resultList2);
                return remoteData;
            case "queryRemoteDevice":
                // 获取从客户端传递的额外数据
                String remoteDeviceId6 = extras.getString("remoteDeviceId");
                if (ConnectionManagerImpl.getInstance() != null) {
                    remoteDeviceId6 = ConnectionManagerImpl.getInstance().findGroupIdByName(remoteDeviceId6);
                }

                // 准备结果容器
                Bundle resultParamQueryRemoteDevice = new Bundle();
                resultParamQueryRemoteDevice.putParcelable("remoteDevice",
                        SynergySdkHelper.getInstance().queryRemoteDevice(remoteDeviceId6));
                return resultParamQueryRemoteDevice;
            case "getPinAppPackageNames":
                // The three lookups below all key on "id", map it to a group id, and return null
                // for null extras. Their results may be null lists or strings.
                if (extras == null) return null;

                Bundle resultParamPinAppPackageNames = new Bundle();
                String deviceIdPinAppPackageNames = extras.getString("id");
                if (ConnectionManagerImpl.getInstance() != null) {
                    deviceIdPinAppPackageNames = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceIdPinAppPackageNames);
                }
                ArrayList<String> pinAppPackageNameList = CarSynergyHelper.getInstance().getCachedPinApps(deviceIdPinAppPackageNames);
                resultParamPinAppPackageNames.putStringArrayList("value", pinAppPackageNameList);
                return resultParamPinAppPackageNames;
            case "getPinAppNames":
                if (extras == null) return null;

                Bundle resultParamPinAppNames = new Bundle();
                String deviceIdPinAppNames = extras.getString("id");
                if (ConnectionManagerImpl.getInstance() != null) {
                    deviceIdPinAppNames = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceIdPinAppNames);
                }
                ArrayList<String> pinAppNames = CarSynergyHelper.getInstance().getPinApps(deviceIdPinAppNames);
                resultParamPinAppNames.putStringArrayList("value", pinAppNames);
                return resultParamPinAppNames;
            case "getSubScreenAppName":
                if (extras == null) return null;

                Bundle resultParamSubscreenAppNames = new Bundle();
                String deviceIdSubscreenAppName = extras.getString("id");
                if (ConnectionManagerImpl.getInstance() != null) {
                    deviceIdSubscreenAppName = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceIdSubscreenAppName);
                }
                String appName = SynergySdkHelper.getInstance().getSubScreenAppName(deviceIdSubscreenAppName);
                resultParamSubscreenAppNames.putString("value", appName);
                return resultParamSubscreenAppNames;

            case "isSupportTakePhoto":
                Bundle resultParamIsSupportTakePhoto = new Bundle();
                // One of the few branches that accept null extras: "includeLyra" then defaults to
                // false.
                boolean includeLyra = false;
                if (extras != null) {
                    includeLyra = extras.getBoolean("includeLyra", false);
                }
                boolean isSupportTakePhoto = MirrorCallbacks.getInstance().isSupportTakePhoto(includeLyra);
                resultParamIsSupportTakePhoto.putBoolean("enable", isSupportTakePhoto);
                return resultParamIsSupportTakePhoto;
            case "isSupportSendAppToPhone":
                String packageNameSendAppToPhone = extras.getString("package");
                Bundle resultParamIsSupportSendAppToPhone = new Bundle();
                boolean isSupportSendAppToPhone = SynergySdkHelper.getInstance().canSendAppToPhone(packageNameSendAppToPhone);
                resultParamIsSupportSendAppToPhone.putBoolean("enable", isSupportSendAppToPhone);
                return resultParamIsSupportSendAppToPhone;
            case "startShare":
                String shareDeviceId = extras.getString("deviceId");
                boolean isShare = extras.getBoolean("isStart");
                Bundle shareStatus = new Bundle();
                shareStatus.putBoolean("enable", false);
                // The processor tells its callbacks the device once sharing starts, or null once it
                // fails or ends; that answer ends the wait.
                AtomicInteger shareDone = new AtomicInteger(0);
                // The processor holds at most one callback under the fixed key "CallProvider". It
                // is registered before the share starts so an early answer is not lost.
                ShareLyraMessageProcessor.getInstance().mLinkCallbacks.put("CallProvider", new MirrorShareCallback.Stub() {
                    @Override
                    public void onShare(String deviceId) {
                        synchronized (waitLock) {
                            shareStatus.putBoolean("enable", deviceId != null);
                            shareDone.set(1);
                            waitLock.notifyAll();
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });

                // isStart false exits sharing instead of starting it. The wait then ends when the
                // processor reports null.
                if (isShare) {
                    ShareLyraMessageProcessor.getInstance().startShare(shareDeviceId);
                } else {
                    ShareLyraMessageProcessor.getInstance().exitShare(true, true);
                }
                // Same latch pattern as the send-app fallback, on waitLock. For example,
                // onShare("dev") gives enable true, onShare(null) gives false, and no answer
                // within 15 000 ms leaves false.
                synchronized (waitLock) {
                    try {
                        if (shareDone.get() == 0) {
                            waitLock.wait(waitTimeoutMs);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Removing the entry after the wait keeps the processor from holding this call's
                // callback once the call has returned.
                ShareLyraMessageProcessor.getInstance().mLinkCallbacks.remove("CallProvider");
                return shareStatus;

            case "getShareStatus":
                String shareDeviceId1 = ShareLyraMessageProcessor.getInstance().getShareDeviceId();
                Bundle resultParam1 = new Bundle();
                resultParam1.putString("value", shareDeviceId1);
                Log.d("CallProvider", "getShareStatus, deviceId:" + shareDeviceId1);
                return resultParam1;
            case "sendRemoteBroadcast":
                // Beyond checkCallerPermission, the binder caller must also hold the
                // remote-broadcast permission, checked against the calling pid and uid.
                if (getContext().checkPermission("com.xiaomi.mirror.permission.SEND_REMOTE_BROADCAST",
                        Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED) {
                    Intent remoteBroadcastIntent = extras.getParcelable("intent");
                    String packageName7 = extras.getString("package");
                    if (remoteBroadcastIntent != null) {
                        if (ConnectionManagerImpl.getInstance() != null) {
                            // arg carries the target device id and is overwritten with the mapped
                            // group id before the send.
                            arg = ConnectionManagerImpl.getInstance().findGroupIdByName(arg);
                        }
                        boolean sendResult = SynergySdkHelper.getInstance().sendRemoteBroadcast(arg, packageName7, remoteBroadcastIntent);
                        int sendResultCode = 0;
                        if (!sendResult) {
                            sendResultCode = -1;
                        }
                        result = new Bundle();
                        result.putInt("result", sendResultCode);
                        Log.e("CallProvider", "send remote broadcast result:" + sendResultCode);
                    } else {
                        Log.e("CallProvider", "send remote broadcast failed: intent is null");
                    }
                } else {
                    Log.e("CallProvider", "send remote broadcast failed: permission denied");
                }
                // Every failure path ends here with result -1: permission denied, missing intent
                // or a failed send. Success gives 0.
                if (result == null) {
                    result = new Bundle();
                    result.putInt("result", -1);
                }
                return result;
            case "getSinkScreensInfo":
                Bundle resultAllDisplayInfo = new Bundle();
                String filterDeviceId = extras.getString("deviceId");
                // "deviceId" filters the sink screen list. A null filter is passed through
                // unchanged.
                ArrayList allDisplayInfos = SinkViewController.getInstance().getScreenInfoList(filterDeviceId);

                resultAllDisplayInfo.putParcelableArrayList("sinkScreensInfo", allDisplayInfos);
                return resultAllDisplayInfo;

            case "registerApCallback":
                // AP callbacks are keyed by the caller's package, so unregistering needs only the
                // package. Both branches are public and return null.
                IBinder apBinder = extras.getBinder("apCallback");
                SynergyNetworkHelper.getInstance().registerAppInfoCallback(callingPkg, apBinder);
                break;
            case "unRegisterApCallback":
                SynergyNetworkHelper.getInstance().unRegisterAppInfoCallback(callingPkg);
                break;

            case "connectSameAccountAp":
                // The helper builds the whole reply, so its Bundle is returned as is.
                return SynergyNetworkHelper.getInstance().connectSoftAp(callingPkg);

            case "querySameAccountAp":
                SoftApInfoMessage softApInfo = SynergyNetworkHelper.getInstance().getSoftApInfo();
                // Without soft-AP info the branch breaks and the caller gets null.
                if (softApInfo != null) {
                    return softApInfo.asBundle();
                }
                break;

            case "registerTemperatureCallback":
                Bundle resultParamRegisterTemperature = new Bundle();
                IBinder registerTemperatureBinder = extras.getBinder("callback");
                // A null callback binder gives -1. Otherwise the binder is wrapped with
                // asInterface and registered under the caller's package, and 0 is returned.
                // Unregistering below follows the same rules.
                if (registerTemperatureBinder == null) {
                    resultParamRegisterTemperature.putInt("value", -1);
                    return resultParamRegisterTemperature;
                }

                TemperatureCallback registerTemperatureCallback =
                        TemperatureCallback.Stub.asInterface(registerTemperatureBinder);
                ThermalStateManager.getInstance().registerTemperatureCallback(callingPkg, registerTemperatureCallback);
                resultParamRegisterTemperature.putInt("value", 0);
                return resultParamRegisterTemperature;

            case "unregisterTemperatureCallback":
                Bundle resultParamUnregisterTemperature = new Bundle();
                IBinder unregisterTemperatureBinder = extras.getBinder("callback");
                if (unregisterTemperatureBinder == null) {
                    resultParamUnregisterTemperature.putInt("value", -1);
                    return resultParamUnregisterTemperature;
                }

                TemperatureCallback unregisterTemperatureCallback =
                        TemperatureCallback.Stub.asInterface(unregisterTemperatureBinder);
                ThermalStateManager.getInstance().unregisterTemperatureCallback(callingPkg, unregisterTemperatureCallback);
                resultParamUnregisterTemperature.putInt("value", 0);
                return resultParamUnregisterTemperature;

            case "setShareCallback":
                String callBackTag = extras.getString("tag");
                IBinder shareCallBackKey = extras.getBinder("shareCallback");
                // Tag and binder are passed straight to the share processor. An empty Bundle
                // acknowledges the call.
                ShareLyraMessageProcessor.getInstance().setShareCallback(callBackTag, shareCallBackKey);
                return new Bundle();

            case "closeMirrorFromClient":
                SynergySdkHelper.getInstance().closeMirror();
                break;

            case "registerMediaRelayCallback":
                Bundle registerMediaResultParam = new Bundle();
                IBinder registerMediaBinder = extras.getBinder("callback");
                if (registerMediaBinder == null) {
                    registerMediaResultParam.putInt("value", -1);
                    return registerMediaResultParam;
                }
                IMediaRelayCallback iMediaRelayCallback =
                        IMediaRelayCallback.Stub.asInterface(registerMediaBinder);
                // Registering picks the car multi-channel manager or the classic one based on the
                // current flag. Unregistering repeats the same choice, so it reaches the same
                // manager only while the flag stays the same between the two calls.
                if (AudioChannelCompat.getInstance().isMultiChannelEnabled()) {
                    CarAudioChannelManager.getInstance().registerMediaRelayCallback(callingPkg, iMediaRelayCallback);
                } else {
                    AudioChannelManager.getInstance().registerMediaRelayCallback(callingPkg, iMediaRelayCallback);
                }
                registerMediaResultParam.putInt("value", 0);
                return registerMediaResultParam;

            case "unregisterMediaRelayCallback":
                Bundle unregisterMediaResultParam = new Bundle();
                IBinder unregisterMediaBinder = extras.getBinder("callback");
                if (unregisterMediaBinder == null) {
                    unregisterMediaResultParam.putInt("value", -1);
                    return unregisterMediaResultParam;
                }
                IMediaRelayCallback unregisterMediaCallback =
                        IMediaRelayCallback.Stub.asInterface(unregisterMediaBinder);
                if (AudioChannelCompat.getInstance().isMultiChannelEnabled()) {
                    CarAudioChannelManager.getInstance().unregisterMediaRelayCallback(callingPkg, unregisterMediaCallback);
                } else {
                    AudioChannelManager.getInstance().unregisterMediaRelayCallback(callingPkg, unregisterMediaCallback);
                }
                unregisterMediaResultParam.putInt("value", 0);
                return unregisterMediaResultParam;

            case "getMirrorAdvConnection":
                IBinder binder2 = extras.getBinder("callback");
                // An empty Bundle signals a successful registration and null a failed one.
                // releaseMirrorAdvConnection undoes it.
                boolean success = SynergySdkHelper.getInstance().registerCallback(binder2);
                if (success) {
                    return new Bundle();
                } else {
                    return null;
                }
            case "queryMirrorDesktopInfo":
                Bundle resultParam31 = new Bundle();
                resultParam31.putParcelable("mirrorDesktopInfo",
                        SynergySdkHelper.getInstance().buildDesktopInfo(getContext()));
                return resultParam31;
            case "sendFileByBtMac":
                // The uid is read from Binder at this point, not taken from the uid argument.
                int callingUid = Binder.getCallingUid();
                String btMac = extras.getString("btMac");
                ArrayList fileList = extras.getParcelableArrayList("fileList");
                int deviceType = extras.getInt("deviceType");
                // 上报发送文件情况
                MiReportUtils.reportNfcSend(callingPkg, deviceType == 3);
                // Connectivity service off shows the one-hop share dialog and returns null before
                // any file is sent.
                if (!SettingsUtils.isConnectivityServiceEnabled()) {
                    ScreenFlowUi.getInstance().showOneHopShareDialog();
                    return null;
                }
                return TouchFileHelper.getInstance().sendFiles(callingUid, fileList, btMac, deviceType, true);

            case "syncPinApp":
                // Strings that PinAppInfo.parse cannot read are dropped before sync. The caller's
                // list is then cleared and refilled in place with every app the manager holds
                // afterwards, and that refilled list is returned. Input ["x", "bad"] syncs only x,
                // and the reply lists the full stored set.
                ArrayList<String> stringArrayList = extras.getStringArrayList("argPinAppList");
                List<PinAppInfo> syncPinApps = new ArrayList<>();
                stringArrayList.forEach(s -> {
                    PinAppInfo syncPinApp = PinAppInfo.parse(s);
                    if (syncPinApp != null) {
                        syncPinApps.add(syncPinApp);
                    }
                });
                PinAppManager.getInstance().sync(getContext(), syncPinApps);

                List<PinAppInfo> pinAppInfos = PinAppManager.getInstance().getAll(getContext());
                stringArrayList.clear();
                pinAppInfos.forEach(pinAppInfo -> stringArrayList.add(pinAppInfo.serialize()));

                Bundle resultParam32 = new Bundle();
                resultParam32.putInt("result", 0);
                resultParam32.putString("message", "");
                resultParam32.putStringArrayList("argPinAppList", stringArrayList);
                return resultParam32;

            case "getAllPinApp":
                // Serializes every stored pin app. result is always 0 and message is empty.
                ArrayList<String> pinSerializeApps = new ArrayList<>();
                List<PinAppInfo> allPinAppList = PinAppManager.getInstance().getAll(getContext());
                allPinAppList.forEach(pinAppInfo -> pinSerializeApps.add(pinAppInfo.serialize()));
                Bundle resultParam33 = new Bundle();
                resultParam33.putInt("result", 0);
                resultParam33.putString("message", "");
                resultParam33.putStringArrayList("argPinAppList", pinSerializeApps);
                return resultParam33;

            case "addPinApp":
                // Add and remove build a PinAppInfo from the four extras and always answer result
                // 0 with an empty message. Only add reports a click event.
                String deviceId4 = extras.getString("deviceId");
                String packageName9 = extras.getString("package");
                String appName4 = extras.getString("appName");
                String iconUri = extras.getString("uri");
                PinAppInfo resultPinAppInfo4 =
                        new PinAppInfo(deviceId4, packageName9, appName4, iconUri);
                PinAppManager.getInstance().add(getContext(), resultPinAppInfo4);
                Bundle resultParam34 = new Bundle();
                resultParam34.putInt("result", 0);
                resultParam34.putString("message", "");

                // 上报添加pin事件
                MiReportUtils.reportClickApp(packageName9);
                return resultParam34;

            case "removePinApp":
                String deviceId5 = extras.getString("deviceId");
                String packageName10 = extras.getString("package");
                String appName5 = extras.getString("appName");
                String iconUri1 = extras.getString("uri");
                PinAppInfo resultPinAppInfo5 =
                        new PinAppInfo(deviceId5, packageName10, appName5, iconUri1);
                PinAppManager.getInstance().remove(getContext(), resultPinAppInfo5);
                Bundle resultParam35 = new Bundle();
                resultParam35.putInt("result", 0);
                resultParam35.putString("message", "");
                return resultParam35;
            case "getShowMirrorType":
                String deviceId30 = extras.getString("id");
                if (ConnectionManagerImpl.getInstance() != null) {
                    deviceId30 = ConnectionManagerImpl.getInstance().findGroupIdByName(deviceId30);
                }
                // An id that is empty after mapping returns null instead of a mirror type.
                if (TextUtils.isEmpty(deviceId30)) return null;
                Bundle resultParam36 = new Bundle();
                int showMirrorType = SynergySdkHelper.getInstance().getMirrorType(deviceId30);
                resultParam36.putInt("value", showMirrorType);
                return resultParam36;
            case "performRelayIconClick":
                String deviceId31 = extras.getString("extra");
                LinkedList<String> packages = MirrorController.getInstance().getRelayOrder();
                // When "extra" names a package in the relay order, the mirror display opens on the
                // phone. The phone is the sink device while the sink view is connected, otherwise
                // the current device. Any other value goes to relayIconClick.
                if (!TextUtils.isEmpty(deviceId31) && packages.contains(deviceId31)) {
                    String phoneId;
                    if (SinkViewController.getInstance().isSinkViewConnected()) {
                        phoneId = SinkViewController.getInstance().getSinkDeviceId();
                    } else {
                        phoneId = MirrorController.getInstance().getCurrentDeviceId();
                    }
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(phoneId, 9,
                            deviceId31, true, 0);
                    break;
                }
                SynergySdkHelper.getInstance().relayIconClick(deviceId31);
                break;
            case "getDisableRelayIconData":
                Bundle resultParamGetDisableRelay = new Bundle();
                // A car in use disables the icon with no device list. Otherwise, any disabled
                // mirror-desktop devices set the value to true and are returned as a copied list.
                if (CarAdapter.isCarEmployed()) {
                    resultParamGetDisableRelay.putBoolean("value", true);
                    return resultParamGetDisableRelay;
                }

                List<String> mirrorDesktopIdList = MirrorDesktopHelper.getInstance().getDisabledDevices();
                // 图标不可点条件：有设备连接到车机mirror desktop
                if (mirrorDesktopIdList != null && !mirrorDesktopIdList.isEmpty()) {
                    resultParamGetDisableRelay.putBoolean("value", true);
                    // 返回这些设备的id列表
                    resultParamGetDisableRelay.putStringArrayList("remoteDeviceIdList",
                            new ArrayList<>(mirrorDesktopIdList));
                    return resultParamGetDisableRelay;
                }

                resultParamGetDisableRelay.putBoolean("value", false);
                return resultParamGetDisableRelay;
            case "isAgreePrivacy":
                Bundle resultIsAgreePrivacySynergySdk = new Bundle();
                // Public method: it answers before unlock and reads the stored consent flag
                // through the provider's context.
                boolean isAgree = com.xiaomi.mirror.utils.SharedPreferencesUtils.isCTAAgreed(getContext());
                resultIsAgreePrivacySynergySdk.putBoolean("enable", isAgree);
                return resultIsAgreePrivacySynergySdk;
            case "isSupportSendApp":
                String packageNameIsSupportSendApp = extras.getString("package");
                String deviceTypeIsSupportSendApp = extras.getString("deviceType");
                Bundle resultParamIsSupportSendApp = new Bundle();
                boolean isSupportSendApp = SynergySdkHelper.getInstance().isAppRelayable(packageNameIsSupportSendApp, deviceTypeIsSupportSendApp);
                resultParamIsSupportSendApp.putBoolean("enable", isSupportSendApp);
                return resultParamIsSupportSendApp;
            case "setAgreePrivacy":
                boolean enable = extras.getBoolean("enable");
                // Public method that switches the feature on or off. The caller receives null.
                SynergySdkHelper.getInstance().setFeatureEnabled(getContext(), enable);
                break;
            case "openRemoteDeviceMirrorByBtMac":
                String deviceType1;
                String btMac1 = extras.getString("btMac");
                int deviceTypeMac = extras.getInt("deviceType");

                // Resolves the nearby device for the Bluetooth MAC. When none is found, tracking
                // uses a fixed fallback id.
                String deviceIdMac = app.message3.NfcConnectManager.getInstance().findNearbyDevice(btMac1);
                PointTracker.getInstance().startPoint(TextUtils.isEmpty(deviceIdMac) ? "defaultReportDeviceId" : deviceIdMac, 101);
                // Lite devices return null without any connection attempt, after the failure
                // report and tracking step.
                if (DeviceUtils2.isLiteDevice()) {
                    Log.d("CallProvider", "lite device ignore.");
                    String com1 = "Lite Device Ignore";
                    deviceType1 = "手机NFC";
                    MiReportUtils.reportConnectResult("失败", com1, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                    PointTracker.getInstance().moveToStep(1, "mirror错误", false, com1);
                    return null;
                }
                MiReportUtils.reportDeviceTypeEnable(deviceTypeMac == 3);

                // 远端设备是否支持Lyra
                boolean remoteSupportLyra = extras.getBoolean("remoteSupportLyra", false);
                Log.d("CallProvider", "remote is support lyra: " + remoteSupportLyra);
                Log.d("CallProvider", "deviceType: " + deviceTypeMac);
                Bundle resultReValueMac = new Bundle();
                // A Lyra-capable remote whose display is already ready gets value 0 at once, with
                // no new connection.
                if (remoteSupportLyra && deviceIdMac != null && DisplayManagerImpl.getInstance().isDisplayReady(deviceIdMac, 0)) {
                    Log.d("CallProvider", "Mirroring by nfc, ignore.");
                    PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Mirroring by nfc, ignore.");
                    resultReValueMac.putInt("value", 0);
                    return resultReValueMac;
                }

                LyraManager lyra = LyraManager.getInstance();
                // A missing or uninitialized Lyra blocks the call only when the remote needs Lyra.
                // Non-Lyra remotes continue.
                if (lyra == null || !lyra.isInitialized()) {
                    if (remoteSupportLyra) {
                        Log.d("CallProvider", "local lyra not init or not support");
                        resultReValueMac.putInt("value", -1);
                        MiReportUtils.reportOpenError();
                        // Only device type 8 gets the detailed connect-result report and tracking
                        // step. Other types just get value -1 and the open-error report. The same
                        // split recurs below.
                        if (deviceTypeMac == 8) {
                            String com2 = "Lyra Not Init Or Not Support";
                            deviceType1 = "手机NFC";
                            MiReportUtils.reportConnectResult("失败", com2, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                            PointTracker.getInstance().moveToStep(1, "mirror错误", false, com2);
                        }
                        return resultReValueMac;
                    }
                }

                if (Mirror.getApp() == null) {
                    Log.w("CallProvider", "Mirror getInstance is null");
                    resultReValueMac.putInt("value", -1);
                    MiReportUtils.reportOpenError();
                    if (deviceTypeMac == 8) {
                        String com3 = "Mirror.getInstance() = null";
                        deviceType1 = "手机NFC";
                        MiReportUtils.reportConnectResult("失败", com3, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                        PointTracker.getInstance().moveToStep(1, "mirror错误", false, com3);
                        return resultReValueMac;
                    }
                    return resultReValueMac;
                }
                boolean connectivitySwitch = SettingsUtils.isConnectivityServiceEnabled();
                boolean mirrorSwitch = SettingHelper.getInstance().isDesktopModeSwitchOn();
                // Only one dialog is shown, and the connectivity switch takes priority. With both
                // switches off, the user sees the one-hop dialog; with only mirroring off, the
                // mirror-switch dialog.
                if (!connectivitySwitch) {
                    ScreenFlowUi.getInstance().showOneHopShareDialog();
                } else if (!mirrorSwitch) {
                    ScreenFlowUi.getInstance().showMirrorSwitchDialog();
                }
                if (!connectivitySwitch || !mirrorSwitch) {
                    resultReValueMac.putInt("value", -1);
                    MiReportUtils.reportOpenError();
                    if (deviceTypeMac == 8) {
                        String com4 = "Connectivity Switch Or Mirror Switch Closed (Switch Not Open)";
                        deviceType1 = "手机NFC";
                        MiReportUtils.reportConnectResult("失败", com4, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                        PointTracker.getInstance().moveToStep(1, "mirror错误", false, com4);
                    }
                    return resultReValueMac;
                }
                int nfcEnableRs = NfcBaseConnectUtils.prepareConnect(btMac1, deviceTypeMac, 1);
                // prepareConnect codes: -2 becomes value -4, -1 becomes -1, and 1 sets the beta
                // flag. For example, nfcEnableRs 1 gives isBetaSupport 1; 0 or any other value
                // gives 0.
                if (nfcEnableRs == -2) {
                    resultReValueMac.putInt("value", -4);
                    return resultReValueMac;
                }
                if (nfcEnableRs == -1) {
                    resultReValueMac.putInt("value", -1);
                    MiReportUtils.reportOpenError();
                    return resultReValueMac;
                }
                int isBetaSupport = 0;
                if (nfcEnableRs != 0) {
                    isBetaSupport = nfcEnableRs == 1 ? 1 : 0;
                }

                // 1 表示等待中，0 表示成功，其它值为失败原因
                AtomicInteger active = new AtomicInteger(1);
                Bundle resultId = new Bundle();
                // onResult records the device id the connection reports and sets 0. onStatus
                // stores the failure reason. Both notify under active's monitor.
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void onResult(Bundle bundle) {
                        if (bundle != null) {
                            resultId.putString("deviceId",
                                    bundle.getString("deviceId"));
                        }
                        // 结果暂未使用
                        extras.getInt("method_version", 0);
                        synchronized (active) {
                            active.set(0);
                            active.notify();
                        }
                    }

                    @Override
                    public void onStatus(int reason) {
                        Log.d("CallProvider", "openRemoteDeviceMirrorByBtMac fail -> reason: " + reason);
                        synchronized (active) {
                            active.set(reason);
                            active.notify();
                        }
                    }
                };
                // The wait is 14 500 ms, or 19 000 ms for device type 3, plus 3 000 ms while
                // Bluetooth is busy. Type 3 with Bluetooth busy therefore waits 22 000 ms.
                int timeout = 14500;
                if (deviceTypeMac == 3) {
                    timeout = 19000;
                }
                if (NfcConnectManager.getInstance().isBluetoothBusy()) {
                    timeout = timeout + 3000;
                }
                // Two different managers share the simple name NfcConnectManager. A Lyra remote is
                // connected through the message3 one, and any other remote through the connection
                // package's acceptInvitation.
                if (remoteSupportLyra) {
                    app.message3.NfcConnectManager.getInstance().connect(btMac1, resultCallback,
                            deviceTypeMac == 3);
                } else {
                    NfcConnectManager.getInstance().acceptInvitation(btMac1, resultCallback,
                            deviceTypeMac == 3);
                }
                // Waits only while the state is still 1. A timeout leaves 1 in place, so re is 1
                // below and takes the failure branch with value 1.
                synchronized (active) {
                    if (active.get() == 1) {
                        try {
                            active.wait(timeout);
                        } catch (InterruptedException ex) {
                            Log.e("CallProvider", "InterruptedException e = " + ex);
                        }
                    }
                }
                // The message3 manager's callback is cleared after every wait, whichever manager
                // was used for the connection.
                app.message3.NfcConnectManager.getInstance().clearCallback();

                int re = active.get();
                if (re == 0) {
                    Log.d("CallProvider", "openRemoteDeviceMirrorByBtMac -> success");
                    // Lyra 直接接力
                    if (remoteSupportLyra) {
                        String resultDeviceIdMac = resultId.getString("deviceId");
                        Log.d("CallProvider", "deviceId: " + resultDeviceIdMac);
                        if (LyraManager.getInstance() != null && LyraManager.getInstance().isConnected()) {
                            TrustedDeviceInfo deviceInfo = null;
                            ChannelBinding client = DeviceRegistry.getChannelBinding(resultDeviceIdMac);
                            if (client != null) {
                                deviceInfo = client.getTrustedDevice();
                            }
                            if (deviceInfo == null) {
                                CarCastServer castServer = LyraManager.getInstance().getCastServer();
                                if (castServer != null) {
                                    deviceInfo = castServer.getDeviceInfo(resultDeviceIdMac);
                                }
                            }
                            if (deviceInfo != null) {
                                SettingSwitchResult querySettingResult = MirrorSettingQuery.queryCastSwitch(resultDeviceIdMac, deviceInfo.g(), LyraUtils.displayName(deviceInfo));
                                if (!querySettingResult.isDesktopSwitch() || querySettingResult.getSwitchState() == SettingFeature.SwitchState.OFF) {
                                    MirrorLogger.debug("CallProvider", "open remote device mirror by mac but setting not open " + querySettingResult);
                                    resetMirrorState();
                                    resultReValueMac.putInt("value", -1);
                                    return resultReValueMac;
                                }
                            } else {
                                MirrorLogger.error("CallProvider", "METHOD_OPEN_REMOTE_DEVICE_MIRROR_BY_BT_MAC but deviceId not found");
                            }
                        }
                        boolean isNeedShowPermissionGuideDialog2 = PermissionUtils.showPermissionGuideDialog(resultDeviceIdMac);
                        if (isNeedShowPermissionGuideDialog2) {
                            resultReValueMac.putInt("value", -1);
                            MiReportUtils.reportOpenError();
                            if (deviceTypeMac == 8) {
                                String com5 = "Screen Permission Closed";
                                deviceType1 = "手机NFC";
                                MiReportUtils.reportConnectResult("失败", com5, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                                PointTracker.getInstance().moveToStep(1, "mirror错误", false, com5);
                            }
                            return resultReValueMac;
                        }
                        boolean remoteDesktopSetting = ScreenFlowUi.getInstance().isRemoteDesktopEnabled(resultDeviceIdMac, deviceTypeMac == 3);
                        boolean remoteMainSetting = RemoteDeviceStatusManager.getInstance().hasStatus(resultDeviceIdMac, 0);
                        MirrorLogger.debug("CallProvider", "remoteDesktopSetting:" + remoteDesktopSetting + " remoteMainSetting:" + remoteMainSetting);
                        // Needs both the remote desktop setting and remote status 0. Otherwise the
                        // remote switch dialog is shown, the manager is reset and -1 is returned.
                        if (!remoteDesktopSetting || !remoteMainSetting) {
                            Log.d("CallProvider", "remote desktop switch not open");
                            ScreenFlowUi.getInstance().showRemoteSwitchDialog(deviceTypeMac == 3, 1);
                            resultReValueMac.putInt("value", -1);
                            MiReportUtils.reportOpenError();
                            app.message3.NfcConnectManager.getInstance().reset();
                            if (deviceTypeMac == 8) {
                                String com6 = "RemoteDesktopState Is False Or RemoteConnectedServiceState Is False";
                                deviceType1 = "手机NFC";
                                MiReportUtils.reportConnectResult("失败", com6, deviceType1, DisplayManagerImpl.getInstance().getMirrorState());
                                PointTracker.getInstance().moveToStep(1, "mirror错误", false, com6);
                            }
                            return resultReValueMac;
                        }
                        boolean canFusion2 = FusionUtils.isConnectedDevice(resultDeviceIdMac);
                        if (!canFusion2) {
                            IslandStatus.getInstance().setIslandFirstFloat(Mirror.getApp(), method);
                        }
                        // A null reported device id skips the open, so the Bundle is returned
                        // without "value".
                        if (resultDeviceIdMac != null) {
                            // When the display is already up, the call answers 0 without opening
                            // again. For device type 8 it also sends an event 30 message over P2P.
                            if (DisplayManagerImpl.getInstance().isDisplayReady(resultDeviceIdMac, 0)) {
                                if (deviceTypeMac == 8) {
                                    SimpleEventMessage messageS6 = new SimpleEventMessage();
                                    messageS6.event = 30;
                                    FusionUtils.sendMessageByP2pWithChannel(messageS6, resultDeviceIdMac, false);
                                }
                                PointTracker.getInstance().moveToStep(1, "mirror错误", false, "remote device is open");
                                resultReValueMac.putInt("value", 0);
                                return resultReValueMac;
                            }
                            PointTracker.getInstance().finishPoint("bt连接结束");
                            resultReValueMac.putInt("value", SynergySdkHelper.getInstance().openRemoteDeviceMirror(resultDeviceIdMac, 16));
                            app.message3.NfcConnectManager.getInstance().reset();
                        }
                    } else {
                        PointTracker.getInstance().finishPoint("bt连接结束");
                        // Non-Lyra remotes open by MAC, passing the beta flag from prepareConnect.
                        int state1 = SynergySdkHelper.getInstance().openRemoteDeviceMirrorByMac(btMac1, isBetaSupport == 1);
                        resultReValueMac.putInt("value", state1);
                    }
                } else {
                    PointTracker.getInstance().moveToStep(1, "mirror错误", false, "fail reason =" + re);
                    // The failure reason (a status from onStatus, or 1 on timeout) goes to the
                    // failure UI and back to the caller as "value".
                    ScreenFlowUi.getInstance().handleFailure(re, deviceTypeMac);
                    resultReValueMac.putInt("value", re);
                }
                return resultReValueMac;
            case "getRemotePackageInfo":
                String pkgName = extras.getString("package");
                // arg is the device key here. It is mapped when possible, and the helper's Bundle
                // is returned directly.
                String keyDeviceId = arg;
                if (ConnectionManagerImpl.getInstance() != null) {
                    keyDeviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(arg);
                }
                return SynergySdkHelper.getInstance().getRemotePackageInfo(pkgName, keyDeviceId);
            case "setMediaRelayVolume":
                Bundle resultParam45 = new Bundle();
                String volumeDeviceId = extras.getString("deviceId");
                if (TextUtils.isEmpty(volumeDeviceId)) {
                    resultParam45.putInt("value", -1);
                    return resultParam45;
                }
                if (ConnectionManagerImpl.getInstance() != null) {
                    volumeDeviceId = ConnectionManagerImpl.getInstance().findGroupIdByName(volumeDeviceId);
                }

                // A missing "volume" passes -1 to the car helper. An empty device id gives -1
                // without calling it.
                int volume = extras.getInt("volume", -1);
                int setStatus = CarSynergyHelper.getInstance().setMediaRelayVolume(volumeDeviceId, volume);
                resultParam45.putInt("value", setStatus);
                return resultParam45;
            case "getAliveBinder":
                Bundle resultParam46 = new Bundle();
                // A new Binder is handed out on each call. The keep-alive is triggered only once
                // the application object exists.
                resultParam46.putBinder("binder", new Binder("mirror_alive"));
                if (Mirror.getApp() != null) {
                    RelayAppRemoteHelper.getInstance().keepAlive();
                }
                return resultParam46;
        }
        // Reached by every branch that breaks and by unknown methods, so they all answer null.
        return null;
    }


    /**
     * Three tiers: relay methods pass unchecked; "get" and "getCallRelayService" need the phone
     * uid or a supported uid; every other method needs a signature match with the system uid or
     * the notes app. A third-party uid calling "enableMirror" therefore gets a SecurityException.
     */
    public final void checkCallerPermission(int uid, String method) {
        if (relayMethodNames.contains(method))
            return;
        if (!"getCallRelayService".equals(method) && !"get".equals(method)) {
            // The signature check is skipped when the provider has no context, so that case does
            // not throw.
            if (getContext() != null && !DeviceUtils2.isSignatureMatch(getContext(), Process.SYSTEM_UID, uid) &&
                    !DeviceUtils2.isNotesApp(uid)) {
                throw new SecurityException("Permission denial: not allowed to call method " + method + "from uid " + uid);
            }
        } else if (uid != Process.PHONE_UID && !PhoneSupportUtils.isUidSupported(uid, true)) {
            throw new SecurityException("Permission denial: not allowed to call method " + method + " from uid " + uid);
        }
    }
}
