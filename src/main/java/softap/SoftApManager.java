/*
 * On tablets, decides whether to offer the user a dialog for joining the soft AP of a nearby phone
 * after a package triggers checkAndConnect, and shows that dialog. A request is dropped for
 * blacklisted packages, packages recently found without the INTERNET permission, while another
 * attempt is in flight, or when Wi-Fi is off, already has an IP, the soft AP is unavailable, the
 * user declined within 24 hours, casting is active, or a phone is nearby. Otherwise the INTERNET
 * permission check runs, and its result is cached per package for 24 hours. The dialog is then
 * posted to the main thread with a connectivity receiver that closes it once a network connects.
 * The positive button hands the connection to SynergyNetworkHelper, and the one-shot callback
 * reports the result. The connecting flag holds off overlapping attempts until the dialog is
 * dismissed or no dialog can be shown.
 */
package softap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.SoftApCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.AddressUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import app.message3.LyraUtils;

import cast.control.RemoteChannelRegistry;

public class SoftApManager {
    /**
     * Registered only while the dialog is on screen, and unregistered and nulled by the dialog's
     * dismiss listener.
     */
    public ConnectivityReceiver receiver = null;
    public AlertDialog dialog = null;
    /**
     * Written from the caller's thread, the background permission task and the main thread, hence
     * volatile. Set just before the permission check and cleared on dismiss, on a failed dialog,
     * or when the package has no INTERNET permission or cannot be found.
     */
    public volatile boolean connecting = false;
    /**
     * Filled in by SynergyNetworkHelper.connectSoftAp and read back in onConnectSoftApStatus to
     * choose which registered callback gets the result.
     */
    public String callingPackage = null;
    /**
     * Packages that never trigger the soft AP prompt; filled once in the constructor.
     */
    public final ArrayList blacklist = new ArrayList();

    /**
     * Registered under this app's own package name just before connectSoftAp, so the status update
     * reaches it. It unregisters itself after the first result, which makes it one-shot.
     */
    public final SoftApCallback callback = new SoftApCallback.SoftApCallbackStub() {
        @Override
        public void onApInfoUpdate(Bundle info) {
        }

        @Override
        public void onApConnectedStatusUpdate(int result, Bundle info) {
            // SynergyNetworkHelper sends 1 for connected and -1 otherwise, so any value other than
            // 1 counts as failure.
            if (result != 1) {
                ToastUtils.showToastResId(R.string.unblockdialog_softap_connect_error);
                MirrorLogger.debug3("SoftApManager", "connect softAp failed");
            }
            SynergyNetworkHelper.getInstance().unRegisterAppInfoCallback("com.xiaomi.mirror");
        }
    };
    /**
     * Package name to the millisecond time it was found without the INTERNET permission or could
     * not be looked up. Both caches are guarded by this object's monitor.
     */
    public final HashMap noInternetCache = new HashMap();
    public final HashMap internetCache = new HashMap();

    /**
     * The holder class creates the singleton when it is first used, relying on class
     * initialization for thread safety.
     */
    public abstract static class InstanceHolder {
        public static final SoftApManager instance = new SoftApManager();

        public static SoftApManager getInstance() {
            return instance;
        }
    }

    public static SoftApManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    MirrorLogger.debug3("SoftApManager", "network connected");
                    // Dismissing fires the dialog's dismiss listener, which also unregisters this
                    // receiver and clears the connecting flag.
                    if (SoftApManager.this.dialog != null && SoftApManager.this.dialog.isShowing()) {
                        SoftApManager.this.dialog.dismiss();
                    }
                }
            }
        }
    }

    public SoftApManager() {
        this.blacklist.add("com.xiaomi.mirror");
        this.blacklist.add("com.miui.home");
        this.blacklist.add("com.drariro.service");
        this.blacklist.add("com.android.settings");
        this.blacklist.add("com.xiaomi.bluetooth");
    }

    /**
     * Each early branch returns without touching the connecting flag, so only a request that
     * reaches checkInternetPermission holds it.
     */
    public void checkAndConnect(String pkgName) {
        if (DeviceUtils2.isPad()) {
            if (this.blacklist.contains(pkgName)) {
                MirrorLogger.debug3("SoftApManager", "blacklist " + pkgName);
            } else if (isNoInternetCached(pkgName)) {
                MirrorLogger.debug3("SoftApManager", "Not Request Internet cache: " + pkgName);
            } else if (this.connecting) {
            } else {
                // These checks run on every allowed request, and their results are logged together
                // before the decision.
                long now = System.currentTimeMillis();
                long lastTime = SharedPreferencesUtils.getLastSoftApNotificationTime(Mirror.getApp());
                SoftApInfoMessage softApInfoMessage = SynergyNetworkHelper.getInstance().getSoftApInfo();
                boolean isWifiEnableAndNotConnect = isWifiEnabledAndNotConnected();
                boolean phoneNearby = hasPhoneNearby();
                boolean isCastActive = LyraUtils.isCastActive();
                MirrorLogger.debug3("SoftApManager", "isWifiEnableAndNotConnect: " + isWifiEnableAndNotConnect + ", hasLyraPhoneDevice:" + phoneNearby + ", lastTime:" + lastTime + ", hasP2pConnection:" + isCastActive);
                if (isWifiEnableAndNotConnect && isSoftApAvailable(softApInfoMessage)) {
                    // Ask at most once per day after the user declined
                    if ((lastTime != 0 && now - lastTime <= 86400000) || isCastActive || phoneNearby) {
                        // Example: declined at time T, asked again at T plus 3,600,000 ms; the
                        // difference is within 86,400,000, so nothing is shown.
                        return;
                    }
                    // Set before the asynchronous check so that concurrent calls see an attempt in
                    // progress and back off.
                    this.connecting = true;
                    checkInternetPermission(pkgName, softApInfoMessage);
                }
            }
        }
    }

    public final void checkInternetPermission(String pkgName, SoftApInfoMessage softApInfoMessage) {
        // A package seen with INTERNET in the last 24 hours skips the package lookup and goes
        // straight to the dialog.
        if (isInternetCached(pkgName)) {
            showConnectDialog(softApInfoMessage, pkgName);
        } else {
            Mirror.runNamedTask("softAp_CheckAppInternetPerimssion", () -> {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = Mirror.getApp().getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package leaves packageInfo null. It is then not cached, and the
                    // flag is cleared below.
                    e.printStackTrace();
                }
                if (packageInfo != null) {
                    if (packageInfo.requestedPermissions != null) {
                        String[] permissions = packageInfo.requestedPermissions;
                        for (int i = 0; i < permissions.length; i++) {
                            if ("android.permission.INTERNET".equals(permissions[i])) {
                                // The connecting flag stays set here. It is cleared later by the
                                // dialog's dismiss listener or by the failed-dialog branch.
                                showConnectDialog(softApInfoMessage, pkgName);
                                synchronized (this) {
                                    this.internetCache.put(pkgName, System.currentTimeMillis());
                                }
                                return;
                            }
                        }
                    }
                    // Reached when there is no permission list or none of its entries is INTERNET;
                    // the package is then skipped for 24 hours.
                    synchronized (this) {
                        this.noInternetCache.put(pkgName, System.currentTimeMillis());
                    }
                }
                this.connecting = false;
            });
        }
    }

    /**
     * The returned dialog is not shown yet, and showConnectDialog shows it.
     */
    public final AlertDialog createDialog(SoftApInfoMessage msg) {
        final AlertDialog mDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.NotificationDialog)
                .setTitle(Mirror.getApp().getString(R.string.unblockdialog_softap_connect_title, msg.getSsid()))
                .setMessage(R.string.unblockdialog_softap_connect_content)
                .setCancelable(true)
                .setNegativeButton(R.string.unblockdialog_not_connect, (dialog, which) -> {
                    // Stores the decline time that checkAndConnect compares against its 24-hour
                    // window.
                    SharedPreferencesUtils.setLastSoftApNotificationTime(Mirror.getApp(), System.currentTimeMillis());
                })
                .setPositiveButton(R.string.unblockdialog_connect, (dialog, which) -> {
                    // The callback is registered before the connect request so that the status
                    // update sent by onConnectSoftApStatus finds it under the same package key.
                    SynergyNetworkHelper.getInstance().registerAppInfoCallback("com.xiaomi.mirror", this.callback.asBinder());
                    SynergyNetworkHelper.getInstance().connectSoftAp("com.xiaomi.mirror");
                })
                .setOnDismissListener(dialog -> {
                    MirrorLogger.debug3("SoftApManager", "connect dialog dismiss");
                    if (this.receiver != null) {
                        Mirror.getApp().unregisterReceiver(this.receiver);
                        this.receiver = null;
                    }
                    this.connecting = false;
                    this.dialog = null;
                })
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        if (mDialog.getWindow() != null) {
            // An overlay window type lets the dialog appear from the application context rather
            // than an activity window.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        return mDialog;
    }

    public final boolean hasPhoneNearby() {
        RemoteChannelRegistry channelRegistry = Mirror.getApp().getStatusReporter();
        if (channelRegistry == null) {
            return false;
        }
        List<TrustedDeviceInfo> trustedDeviceInfos = channelRegistry.getTrustedDevices();
        if (trustedDeviceInfos == null) {
            return false;
        }
        // Returns true on the first trusted device for which the check passes, and false on an
        // empty list.
        for (TrustedDeviceInfo deviceInfo : trustedDeviceInfos) {
            if (1 == deviceInfo.g()) {
                MirrorLogger.debug3("SoftApManager", "have phone nearby：" + deviceInfo.f());
                return true;
            }
        }
        return false;
    }

    /**
     * Expired entries are removed when they are read. Example: an entry stored at T reads true at
     * T+86,399,999 and is deleted at T+86,400,000.
     */
    public final synchronized boolean isNoInternetCached(String pkgName) {
        Long timestamp = (Long) this.noInternetCache.get(pkgName);
        if (timestamp == null) {
            return false;
        }
        if (System.currentTimeMillis() - timestamp < 86400000) {
            return true;
        }
        this.noInternetCache.remove(pkgName);
        return false;
    }

    public final synchronized boolean isInternetCached(String pkgName) {
        Long timestamp = (Long) this.internetCache.get(pkgName);
        if (timestamp == null) {
            return false;
        }
        // Same 24-hour rule as the no-internet cache, applied to packages known to request
        // INTERNET.
        if (System.currentTimeMillis() - timestamp < 86400000) {
            return true;
        }
        this.internetCache.remove(pkgName);
        return false;
    }

    public final boolean isWifiEnabledAndNotConnected() {
        String ipAddress = NetworkUtils.getLocalIpAddress(Mirror.getApp());
        boolean wifiEnable = Mirror.getApp().getWifiManager().isWifiEnabled();
        MirrorLogger.debug3("SoftApManager", "wifiEnale:" + wifiEnable + ", ipAddress:" + AddressUtils.maskAddress(ipAddress));
        // Wi-Fi that is on but has no local IP is taken as not connected to any network.
        return wifiEnable && TextUtils.isEmpty(ipAddress);
    }

    public final void showConnectDialog(SoftApInfoMessage softApInfoMessage, String pkgName) {
        // Posted to the main handler because the call can come from the background permission
        // task, and dialogs and receivers are handled on the main thread.
        Mirror.getApp().getMainHandler().post(() -> {
            this.dialog = createDialog(softApInfoMessage);
            if (this.dialog != null) {
                this.dialog.show();
                this.receiver = new ConnectivityReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                Mirror.getApp().registerReceiver(this.receiver, filter);
                MirrorLogger.debug3("SoftApManager", "show softAp Dialog by: " + pkgName);
                return;
            }
            // With no dialog, the dismiss listener never runs, so the flag is cleared here.
            this.connecting = false;
            MirrorLogger.debug3("SoftApManager", "generate Connect Dialog failed by: " + pkgName);
        });
    }

    public final boolean isSoftApAvailable(SoftApInfoMessage softApInfo) {
        // True only when the phone's info exists, its network state is non-zero, and the soft AP
        // state is 0. Example: a state of 1 gives false.
        return (softApInfo == null || softApInfo.getPhoneNetState() == 0 || ConnectionManagerImpl.getInstance().getIdmConnection().getSoftApState() != 0) ? false : true;
    }
}
