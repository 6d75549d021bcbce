/*
 * Decides whether the app must show its consent popup, taking over any consent already given
 * through the interconnection_service secure setting. isNeedPopCTA does this import once per
 * process. isNeedSetCTAAgreed reads the setting unless the read marker is already set. An
 * agreement is then copied into SharedPreferences and starts reporting, and
 * markInterconnectionCTAUsed sets the marker so the setting is consulted only once. The popup is
 * needed whenever SharedPreferences hold no agreement.
 */
package com.xiaomi.mirror.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.report.MiReportUtils;

public class CTAPopUtils {

    public static final String TAG = "CTAPopUtils";

    /**
     * This process-wide flag is not synchronized and only stops the import from repeating within
     * one process.
     */
    public static boolean sIsCTAChecked = false;

    public static final String SETTINGS_INTERCONNECTION_SERVICE = "interconnection_service";
    public static final String SETTINGS_INTERCONNECTION_SERVICE_SMARTHUB_READ = "interconnection_service_smarthub_read";

    public static final int INTERCONNECTION_SERVICE_AGREE = 1;
    public static final int INTERCONNECTION_SERVICE_DISAGREE = 0;

    public static final int INTERCONNECTION_SERVICE_USED = 1;
    public static final int INTERCONNECTION_SERVICE_UNUSED = 0;

    public static boolean isInterconnectionCTAUsed(ContentResolver resolver) {
        // A missing marker reads as unused, so the first check on a fresh device goes on to read
        // the consent setting.
        int interconnectionUsed = Settings.Secure.getInt(resolver, SETTINGS_INTERCONNECTION_SERVICE_SMARTHUB_READ, INTERCONNECTION_SERVICE_UNUSED);
        return interconnectionUsed == INTERCONNECTION_SERVICE_USED;
    }

    public static boolean isNeedPopCTA(Context context) {
        if (!sIsCTAChecked) {
            if (CTAPopUtils.isNeedSetCTAAgreed(context)) {
                SharedPreferencesUtils.setCTAAgree(context, true);
                MiReportUtils.init(context);
            }
            // 仅读取一次值，读完后无论结果如何都标识状态为已读，确保多次新安装都能弹窗
            markInterconnectionCTAUsed(context);

            sIsCTAChecked = true;
        }

        return !SharedPreferencesUtils.isCTAAgreed(context);
    }

    // interconnection=1 你涂款同意 --》settings执行写值，根据读取的settings值设置为是否同意
    // interconnection=0 如果同意，则不弹窗 如果没有同意，弹窗
    // interconnection 读一次 ，读完后无论结果如何都标识状态为已读，确保多次新安装都能弹窗
    public static boolean isNeedSetCTAAgreed(Context context) {
        boolean isNeedSetup = false;
        ContentResolver resolver = context.getContentResolver();

        if (isInterconnectionCTAUsed(resolver)) {
            Logs.d(TAG, SETTINGS_INTERCONNECTION_SERVICE + " has been used");
            return false;
        }

        // A missing setting counts as disagree, and only the exact value 1 means agreed.
        int interconnection = Settings.Secure.getInt(resolver, SETTINGS_INTERCONNECTION_SERVICE, INTERCONNECTION_SERVICE_DISAGREE);
        Logs.d(TAG, SETTINGS_INTERCONNECTION_SERVICE + ": " + interconnection);

        if (interconnection == INTERCONNECTION_SERVICE_AGREE) {
            isNeedSetup = true;
        }
        return isNeedSetup;
    }

    public static void markInterconnectionCTAUsed(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putInt(resolver, SETTINGS_INTERCONNECTION_SERVICE_SMARTHUB_READ, INTERCONNECTION_SERVICE_USED);
    }
}
