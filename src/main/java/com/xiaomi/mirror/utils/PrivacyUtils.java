/*
 * Drives the user consent flow before mirroring starts. It picks a consent screen to start, or
 * builds an intent for a system permission-declaration dialog in the security package with a
 * permission list that depends on the device type. It attaches locale-formatted agreement and
 * policy addresses only when a package meta-data flag says the system cannot show permission
 * instructions itself. Once the user consents, agree stores the consent and then either shows a
 * toast or continues the pending mirror start through the service.
 */
package com.xiaomi.mirror.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.activity.CTAActivity;
import com.xiaomi.mirror.activity.PrivacyActivity;
import com.xiaomi.mirror.report.MiReportUtils;

import java.util.List;
import java.util.Locale;

import miuix.os.Build;

public class PrivacyUtils {
    public static final String TAG = "PrivacyUtil";

    public static final String APP_NAME = "app_name";
    public static final String ALL_PURPOSE = "all_purpose";
    public static final String USE_NETWORK = "use_network";
    public static final String NECESSARY_PERMISSION = "mandatory_permission";
    public static final String RUNTIME_PERM = "runtime_perm";
    public static final String RUNTIME_PERM_DESC = "runtime_perm_desc";

    public static final String USER_AGREEMENT = "user_agreement";
    public static final String PRIVACY_POLICY = "privacy_policy";
    /**
     * Format templates. getUserAgreement and getPrivacyUri fill them with the default locale's
     * language as the first argument and its country as the second.
     */
    public static final String USER_AGREEMENT_URI = "https://www.miui.com/res/doc/eula.html?lang=%1$s_%2$s";
    public static final String PRIVACY_URI = "http://api.comm.miui.com/privacy/all/%1$s_%2$s.html";
    public static final String PRIVACY_URI2 = "https://privacy.mi.com/SmartHub/%1$s_%2$s";
    public static final String MAIN_PURPOSE = "main_purpose";

    public static final int RESULT_MISS_CONFIG = -1;
    public static final int RESULT_DENIED = -2;
    public static final int RESULT_REFUSE = 0;
    public static final int RESULT_AGREE = 1;

    public static final String EXTRA_START_MIRROR_REASON = "startMirrorReason";
    public static final String EXTRA_TARGET_PACKAGE = "targetPkg";
    /**
     * These are negative reason values. In agree, REASON_FROM_PC_ACCOUNT only shows a toast, and
     * every other value is passed on to the mirror service.
     */
    public static final int LOCAL_CHANGE = -3;
    public static final int REASON_FROM_SCAN = -1;
    public static final int REASON_FROM_PC_ACCOUNT = -2;

    public static final String PKG_NAME_SECURITYCENTER = "com.miui.securitycenter";
    public static final String ACTION_SYSTEM_PERMISSION_DECLARE = "miui.intent.action.SYSTEM_PERMISSION_DECLARE";

    /**
     * Chooses the template by device type and then fills in the default locale. For example,
     * language "en" and country "US" become en and US around the template's underscore.
     */
    public static String getPrivacyUri() {
        String uri;
        if (DeviceUtils.isSmartHub()) {
            uri = PRIVACY_URI2;
        } else {
            uri = PRIVACY_URI;
        }
        return String.format(uri, Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    public static String getUserAgreement() {
        return String.format(USER_AGREEMENT_URI, Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    /**
     * Returns true only when the context is non-null, the fixed system package is installed, and
     * its application meta-data holds the flag set to true. A missing package is caught and its
     * stack trace printed. Missing meta-data or a missing key both give false.
     */
    public static boolean isSupportShowSystemAppPermission(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.lbe.security.miui", PackageManager.GET_META_DATA);
            if (packageInfo.applicationInfo.metaData != null){
                return packageInfo.applicationInfo.metaData.getBoolean(
                        "miui.supportPermissionInstruction",false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the consent screen that matches the device type and passes the mirror reason and
     * target package as extras. setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_TASK.
     * Android needs that flag when the context is not an Activity, such as a service or the
     * application.
     */
    public static void startPrivacyActivity(Context context, int startMirrorReason, String targetPkg) {
        Intent intent = null;
        if (DeviceUtils.isSmartHub()) {
            intent = new Intent(context, CTAActivity.class);
        } else {
            intent = new Intent(context, PrivacyActivity.class);
        }
        intent.putExtra(EXTRA_START_MIRROR_REASON, startMirrorReason);
        intent.putExtra(EXTRA_TARGET_PACKAGE, targetPkg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns false without starting anything when no activity in the security package handles the
     * action, so the caller must then use another consent path. Otherwise the user's choice comes
     * back to the activity's onActivityResult under requestCode.
     */
    public static boolean startPrivacyDialog(Activity activity, int requestCode) {
        Logs.d(TAG, "PrivacyUtils startPrivacyDialog. ");
        Intent intent = new Intent(ACTION_SYSTEM_PERMISSION_DECLARE);
        intent.setPackage(PKG_NAME_SECURITYCENTER);
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() == 0) {
            Logs.i(TAG, "startPrivacyDialog: miui security center not support.");
            return false;
        }

        // The pad build marks the permissions as not mandatory and lists them in a different order
        // from the phone build.
        if (DeviceUtils.isPadDevice()) {
            intent.putExtra(APP_NAME, activity.getString(R.string.app_name));
            intent.putExtra(ALL_PURPOSE, activity.getString(R.string.privacy_pad_all_purpose));
            intent.putExtra(USE_NETWORK, true);
            intent.putExtra(NECESSARY_PERMISSION, false);
            // perms and permDescs are parallel arrays: entry i of permDescs describes entry i of
            // perms. Reorder or extend them together.
            final String[] perms = new String[] {
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission_group.MICROPHONE,
                    Manifest.permission_group.STORAGE
            };
            final String[] permDescs = new String[] {
                    activity.getString(R.string.privacy_pad_describe_change_wifi_state),
                    activity.getString(R.string.privacy_pad_describe_record_audio),
                    activity.getString(R.string.privacy_pad_describe_storage)
            };
            intent.putExtra(RUNTIME_PERM, perms);
            intent.putExtra(RUNTIME_PERM_DESC, permDescs);
        } else {
            intent.putExtra(APP_NAME, activity.getString(R.string.app_name));
            intent.putExtra(ALL_PURPOSE, activity.getString(R.string.privacy_all_purpose));
            intent.putExtra(USE_NETWORK, true);
            intent.putExtra(NECESSARY_PERMISSION, true);
            final String[] perms = new String[]{
                    Manifest.permission_group.STORAGE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission_group.MICROPHONE
            };
            final String[] permDescs = new String[]{
                    activity.getString(R.string.privacy_describe_storage),
                    Build.IS_INTERNATIONAL_BUILD ? activity.getString(R.string.privacy_describe_change_wifi_state)
                            : activity.getString(R.string.privacy_describe_change_wifi_state_china),
                    activity.getString(R.string.privacy_describe_record_audio),
            };
            intent.putExtra(RUNTIME_PERM, perms);
            intent.putExtra(RUNTIME_PERM_DESC, permDescs);
        }

        // The check uses the application instance rather than the activity. When the system cannot
        // show the instructions, the dialog gets the agreement and policy addresses to display.
        if (!isSupportShowSystemAppPermission(Mirror.getInstance())) {
            intent.putExtra(USER_AGREEMENT, getUserAgreement());
            intent.putExtra(PRIVACY_POLICY, getPrivacyUri());
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Saves consent before doing anything else, so the stored flag is set even if the later calls
     * fail. accept is true only when the reason is 0. For example, REASON_FROM_SCAN (-1) reaches
     * the service with accept false and reason -1. REASON_FROM_PC_ACCOUNT never reaches the
     * service. The reporting setup runs after either branch.
     */
    public static void agree(Activity act, int startMirrorReason, String targetPkg) {
        SharedPreferencesUtils.setCTAAgree(act, true);
        Logs.d(TAG, "startMirrorReason " + startMirrorReason + ", targetPkg=" + targetPkg);
        boolean accept = startMirrorReason == 0;
        if (REASON_FROM_PC_ACCOUNT == startMirrorReason){
            ToastUtils.showLong(R.string.pc_account_connect_cta_again);
        } else {
            Mirror.getService().startRemoteMirrorDisplay(accept, startMirrorReason, targetPkg);
        }
        MiReportUtils.init(Mirror.getInstance());
    }
}
