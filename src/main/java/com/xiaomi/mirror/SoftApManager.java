/*
 * Offers, on a pad device, to connect to a phone's soft access point when another app shares
 * something. checkAndConnectSoftAp filters the sharing package through a blacklist, a 24-hour
 * cache of apps found not to request INTERNET, an in-progress flag, and Wi-Fi, hotspot and
 * notification-interval tests. checkPermissionAndConnect then either reuses a cached INTERNET
 * result or reads the package's requested permissions on a background task. showSoftApDialog
 * builds and shows the dialog on the main handler, and its buttons either start the connection
 * through SynergySdkHelper or record the decline time. The volatile mIsPermissionChecking flag
 * spans this path: it is set before the check and cleared when the check ends without a dialog, or
 * when the dialog is answered, cancelled or cannot be built.
 */
package com.xiaomi.mirror;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import miuix.appcompat.app.AlertDialog;

public class SoftApManager {
    public static final String TAG = "SoftApManager";

    public static final String PACKAGE_NAME_MIRROR = "com.xiaomi.mirror";
    public static final String THREAD_NAME_CHECK_PREMISSION = "softAp_CheckAppInternetPerimssion";
    public static final int SOFTAT_CONNECT_SUCCESS = 1;

    /**
     * Blocks new checks while one is pending; volatile because the worker thread and the main
     * thread both write it.
     */
    public volatile boolean mIsPermissionChecking = false;
    public String mConnectingSoftApPackage = null;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; after the user declines the dialog, no new offer is
     * made until this much time has passed.
     */
    public static final long NOTIFICATION_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * Share sources that never trigger the offer; filled once in the constructor with four
     * packages.
     */
    public final ArrayList<String> mShowShareConnectDlgBlackList = new ArrayList<>();

    public static final String PERMISSION_ANDROID_INTERNET = "android.permission.INTERNET";
    public static final int NET_STATE_DISABLE = 0;

    /**
     * Holds the singleton so it is built on the first getInstance call, and the JVM's class
     * initialization runs the constructor once even with concurrent callers.
     */
    public static class Holder {
        public static final SoftApManager INSTANCE = new SoftApManager();
    }

    /**
     * Registered as a binder when the user accepts; any status other than SOFTAT_CONNECT_SUCCESS
     * shows a failure toast, and in either case the callback is then unregistered under the same
     * package name.
     */
    public final ISameAccountApCallback mISameAccountApCallback = new ISameAccountApCallback.Stub() {
        @Override
        public void onApInfoUpdate(Bundle wifiInfo) {
        }

        @Override
        public void onApConnectedStatusUpdate(int status, Bundle wifiInfo) {
            if (status != SOFTAT_CONNECT_SUCCESS) {
                ToastUtils.show(R.string.softap_connect_fail_message);
                Logs.d(TAG, "connect softAp failed");
            }
            SynergySdkHelper.getInstance().unRegisterAppInfoCallback(PACKAGE_NAME_MIRROR);
        }
    };

    // Apps checked for the INTERNET permission are cached for 24 hours
    public static final long APP_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * Package name to the time it was last found not to request INTERNET; read and written only
     * under this object's monitor.
     */
    public final HashMap<String, Long> mNotRequestInternetPermissionApps = new HashMap<>();
    /**
     * Package name to the time it was last found to request INTERNET; guarded the same way as the
     * map above.
     */
    public final HashMap<String, Long> mRequestInternetPermissionApps = new HashMap<>();

    public static SoftApManager getInstance() {
        return Holder.INSTANCE;
    }

    private SoftApManager() {
        mShowShareConnectDlgBlackList.add(PACKAGE_NAME_MIRROR);
        mShowShareConnectDlgBlackList.add("com.miui.home");
        mShowShareConnectDlgBlackList.add("com.drariro.service");
        mShowShareConnectDlgBlackList.add("com.android.settings");
    }

    /**
     * True if the package was found to request INTERNET less than APP_UPDATE_INTERVAL ago; an
     * expired entry is removed so the next check reads permissions again. Example: stored at t,
     * queried at t + 25 h gives false and drops the entry.
     */
    private synchronized boolean isCachedForRequestInternet(String packageName) {
        Long lastRequestTime = mRequestInternetPermissionApps.get(packageName);
        if (lastRequestTime != null) {
            if (System.currentTimeMillis() - lastRequestTime < APP_UPDATE_INTERVAL) {
                return true;
            }
            mRequestInternetPermissionApps.remove(packageName);
        }
        return false;
    }

    /**
     * Same expiry rule as isCachedForRequestInternet, applied to apps that do not request
     * INTERNET.
     */
    private synchronized boolean isCachedForNotRequestInternet(String packageName) {
        Long lastRequestTime = mNotRequestInternetPermissionApps.get(packageName);
        if (lastRequestTime != null) {
            if (System.currentTimeMillis() - lastRequestTime < APP_UPDATE_INTERVAL) {
                return true;
            }

            mNotRequestInternetPermissionApps.remove(packageName);
        }
        return false;
    }

    /**
     * True when Wi-Fi is on but the device has no IP address, which is read here as Wi-Fi not
     * joined to any network.
     */
    private boolean isWifiEnableAndNotConnect() {
        return Mirror.getInstance().getWifiManager().isWifiEnabled()
                && TextUtils.isEmpty(NetworkUtils.getIpAddress(Mirror.getInstance()));
    }

    /**
     * Needs a message, a phone network state other than NET_STATE_DISABLE and a soft AP connection
     * state of 0; a null message returns false before any field is read.
     */
    private boolean softApCanBeCreated(SoftApInfoMessage softApInfoMessage) {
        return softApInfoMessage != null && softApInfoMessage.getPhoneNetState()
                != NET_STATE_DISABLE && ConnectionManagerImpl.getInstance().getIDMManager()
                .getSoftApConnectionState() == 0;
    }

    /**
     * Returns silently at the first failed test, in this order: not a pad, blacklisted, cached as
     * not requesting INTERNET, a check already pending, then the Wi-Fi, hotspot and interval test.
     */
    public void checkAndConnectSoftAp(String shareFrom) {
        if (!DeviceUtils.isPadDevice()) {
            return;
        }

        if (mShowShareConnectDlgBlackList.contains(shareFrom)) {
            Logs.d(TAG, "blacklist " + shareFrom);
            return;
        }

        if (isCachedForNotRequestInternet(shareFrom)) {
            Logs.d(TAG, "Not Request Internet cache: " + shareFrom);
            return;
        }

        if (mIsPermissionChecking) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long lastNotificationTime  = SharedPreferencesUtils
                .getLastSoftApNotificationTime(Mirror.getInstance());
        SoftApInfoMessage softApInfoMessage = SynergySdkHelper.getInstance().getSoftApInfoMessage();
        // A stored time of 0 is treated as no earlier decline, so the interval is skipped;
        // otherwise more than 24 hours must have passed since the last decline.
        if (isWifiEnableAndNotConnect() && softApCanBeCreated(softApInfoMessage)
                && (0 == lastNotificationTime || currentTime - lastNotificationTime > NOTIFICATION_INTERVAL)) {
            // Set before the check starts so a share arriving meanwhile is dropped at the pending
            // test.
            mIsPermissionChecking = true;
            checkPermissionAndConnect(shareFrom, softApInfoMessage);
        }
    }

    /**
     * A cached INTERNET result goes straight to the dialog; otherwise the permission lookup runs
     * on a named background task.
     */
    private void checkPermissionAndConnect(String sharedFrom, SoftApInfoMessage  softApInfoMessage) {
        if (isCachedForRequestInternet(sharedFrom)) {
            showSoftApDialog(softApInfoMessage, sharedFrom);
            return;
        }

        Mirror.execute(THREAD_NAME_CHECK_PREMISSION, () -> {
            PackageInfo packageInfo = null;
            try {
                // If the package is not installed, packageInfo stays null, nothing is cached, and
                // only the flag is reset.
                packageInfo = Mirror.getInstance().getPackageManager()
                        .getPackageInfo(sharedFrom, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null) {
                    for (String permission : permissions) {
                        // The dialog is posted and the package cached; the return skips the flag
                        // reset, leaving the dialog's buttons, its cancel or a failed build to
                        // clear it.
                        if (PERMISSION_ANDROID_INTERNET.equals(permission)) {
                            showSoftApDialog(softApInfoMessage, sharedFrom);
                            synchronized (SoftApManager.this) {
                                mRequestInternetPermissionApps.put(sharedFrom,
                                        System.currentTimeMillis());
                            }
                            return;
                        }
                    }
                }

                // Reached when no INTERNET entry or no permission list was found; caching this
                // makes checkAndConnectSoftAp drop shares from this package for 24 hours.
                synchronized (SoftApManager.this) {
                    mNotRequestInternetPermissionApps.put(sharedFrom, System.currentTimeMillis());
                }
            }

            mIsPermissionChecking = false;
        });
    }

    private void showSoftApDialog(SoftApInfoMessage softApInfoMessage, String sharedFrom) {
        // Posted to the main handler because this method is also called from the background task.
        Mirror.getInstance().getMainHandler().post(() -> {
            Dialog softApInfoDlg = generateConnectDialog(softApInfoMessage);
            if (softApInfoDlg != null) {
                softApInfoDlg.show();
                Logs.d(TAG, "show softAp Dialog by: " + sharedFrom);
            } else {
                mIsPermissionChecking = false;
                Logs.d(TAG, "generate Connect Dialog failed by: " + sharedFrom);
            }
        });
    }

    /**
     * Builds an alert titled with the SSID; cancelling, declining and accepting all clear
     * mIsPermissionChecking, but only declining stores the time that throttles later offers.
     */
    private AlertDialog generateConnectDialog(SoftApInfoMessage softApInfoMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Mirror.getInstance(),
                R.style.AppTheme_Dialog_Miui)
                .setTitle(Mirror.getInstance().getString(R.string.softap_dialog_title,
                        softApInfoMessage.getSsid()))
                .setMessage(R.string.softap_dialog_message)
                .setCancelable(true)
                .setNegativeButton(R.string.softap_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPermissionChecking = false;
                        SharedPreferencesUtils
                                .setLastSoftApNotificationTime(Mirror.getInstance(), System.currentTimeMillis());
                    }
                })
                .setPositiveButton(R.string.softap_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPermissionChecking = false;
                        // The result callback is registered before the connection starts so the
                        // status update has a listener.
                        SynergySdkHelper.getInstance()
                                .registerAppInfoCallback(PACKAGE_NAME_MIRROR,
                                        mISameAccountApCallback.asBinder());
                        SynergySdkHelper.getInstance().connectSoftAp(PACKAGE_NAME_MIRROR);
                    }
                });

        AlertDialog softApInfoDlg = builder.create();
        // Touching outside does not cancel, but the back key still can because
        // setCancelable(true); the cancel listener then clears the flag without storing a decline
        // time.
        softApInfoDlg.setCanceledOnTouchOutside(false);
        softApInfoDlg.setOnCancelListener(dialog -> mIsPermissionChecking = false);
        Window window = null;
        if ((window = softApInfoDlg.getWindow()) != null) {
            // Overlay window type lets the dialog show above other apps although it is built from
            // Mirror.getInstance() rather than an activity.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        return softApInfoDlg;
    }
}
