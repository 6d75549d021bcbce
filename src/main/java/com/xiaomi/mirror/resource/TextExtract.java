/*
 * Classifies a piece of text as a phone number, place, URL or organisation with a model loaded
 * from an asset zip, then decides whether to show the result and builds the Intent that acts on
 * it. The constructor loads the model once; if loading fails the extractor stays null and isValid
 * reports false. decodeTextType returns one of the CLASS_ strings, showTextExtractResult filters
 * that type by the terminal's platform, and getTextExtractAction turns type and text into an
 * Intent plus a label string.
 */
package com.xiaomi.mirror.resource;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.utils.ReflectUtil;

import d.f.a.c.a_2;

import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

public class TextExtract {
    public static final String TAG = "TextExtract";

    public static final String SCHEME_PHONE = "tel:";
    public static final String SCHEME_GEO = "geo:0,0?q=";
    public static final String SCHEME_URL_DEMO = "http://www.abc.com";
    public static final String SCHEME_GEO_DEMO = SCHEME_GEO + "abc";

    public static final String ANDROID_BROWSER_PKG = "com.android.browser";
    public static final String ANDROID_BROWSER_CLASS = "com.android.browser.BrowserActivity";

    public static final String CLASS_PHONE = "PHONE";
    public static final String CLASS_PLACE = "PLACE";
    public static final String CLASS_URL = "URL";
    public static final String CLASS_ORG = "ORG";
    public static final String CLASS_UNKNOWN = "UNKNOWN";

    public static final long EXTRACT_TIMEOUT = 1000L;

    public a_2 mInformationExtract;

    /**
     * Any failure while opening or reading the asset is logged and swallowed, leaving
     * mInformationExtract null.
     */
    public TextExtract(Context context) {
        try {
            Logs.d(TAG, "TextExtract begin init");
            InputStream inputStream = context.getAssets().open("text_model_1.8.0.zip");
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            mInformationExtract = new a_2(zipInputStream);
            Logs.d(TAG, "TextExtract end init");
        } catch (java.lang.Exception e) {
            Logs.e(TAG, "TextExtract init failed:" + e);
        }
    }

    /**
     * Types other than PHONE, PLACE and URL, including ORG, get an Intent with only the new-task
     * flag set and an empty label.
     */
    public static Pair<Intent, String> getTextExtractAction(Context context, String textType, String text) {
        String actionDesc = "";
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (CLASS_PHONE.equals(textType)) {
            actionDesc = context.getString(R.string.notify_clip_action_call);

            /*
             * 紧急电话判定逻辑 begin
             */
            if (isPotentialLocalEmergencyNumber(context, text)) {
                Logs.d(TAG, "Emergency Number");
                intent.setAction("android.intent.action.CALL_EMERGENCY");
            } else {
                Logs.d(TAG, "Normal Number");
                intent.setAction(Intent.ACTION_CALL);
            }
            /*
             * 紧急电话判定逻辑 end
             */

            intent.setData(Uri.parse(SCHEME_PHONE + text));
        } else if (CLASS_PLACE.equals(textType)) {
            actionDesc = context.getString(R.string.notify_clip_action_navigation);
            intent.setAction(Intent.ACTION_VIEW);
            // The text is URI-encoded. For example "a#b" gives "geo:0,0?q=a%23b".
            intent.setData(Uri.parse(SCHEME_GEO + Uri.encode(text)));
        } else if (CLASS_URL.equals(textType)) {
            actionDesc = context.getString(R.string.notify_clip_action_browser);
            intent.setAction(Intent.ACTION_VIEW);
            // The text is used as the URI unchanged, then updateClassName pins the Intent to one
            // browser activity.
            intent.setData(Uri.parse(text));
            /*
             * URL处理逻辑 begin
             */
            updateClassName(intent, context);
            /*
             * URL处理逻辑 end
             */
        }

        return new Pair<>(intent, actionDesc);
    }

    /**
     * Calls the static method on the named class by reflection; any exception, such as the class
     * not being present, is logged and counted as not an emergency number, so the call uses
     * ACTION_CALL.
     */
    public static boolean isPotentialLocalEmergencyNumber(Context context, String number) {
        try {
            Class<?> cls = Class.forName("miui.telephony.TelephonyManagerEx");
            return ReflectUtil.callStaticObjectMethod(cls, Boolean.class,
                    "isPotentialLocalEmergencyNumber",
                    new Class[]{Context.class, String.class}, context, number);
        } catch (Exception e) {
            Logs.w(TAG, "isPotentialLocalEmergencyNumber error:" + e);
        }
        return false;
    }

    /**
     * UNKNOWN and any other string are rejected, so decodeTextType falls back to CLASS_UNKNOWN for
     * them.
     */
    private boolean verifyTextType(String textType) {
        if (CLASS_PHONE.equals(textType)
                || CLASS_PLACE.equals(textType)
                || CLASS_URL.equals(textType)
                || CLASS_ORG.equals(textType)) {
            return true;
        }
        return false;
    }

    /**
     * The PLACE check comes before the platform checks, so places are shown on no terminal; ORG is
     * not shown either, and a platform other than AndroidPhone or AndroidPad shows nothing.
     */
    public static boolean showTextExtractResult(Context context, String textType, Terminal terminal) {
        if (CLASS_UNKNOWN.equals(textType)) {
            return false;
        } else if (CLASS_PLACE.equals(textType)) {
            return false;
        } else if ("AndroidPhone".equals(terminal.getPlatform())) {
            return supportPhone(context, textType);
        } else if ("AndroidPad".equals(terminal.getPlatform())) {
            return supportPad(textType);
        }
        return false;
    }

    /*
     * pad只显示URL类提取结果
     */
    public static boolean supportPad(String textType) {
        if (CLASS_URL.equals(textType)) {
            return true;
        }
        return false;
    }

    public static boolean supportPhone(Context context, String textType) {
        if (CLASS_PHONE.equals(textType)) {
            return true;
        } else if (CLASS_PLACE.equals(textType) && supportNavigation(context)) {
            return true;
        } else if (CLASS_URL.equals(textType)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a sample geo: Intent; navigation counts as supported when at least one activity can
     * handle it, and a null PackageManager means unsupported.
     */
    public static boolean supportNavigation(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SCHEME_GEO_DEMO));
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries handlers for a sample http URL; the list must have exactly one entry with a
     * non-empty package and class name to be used, so two installed browsers, or an incomplete
     * entry, fall back to the constant browser component.
     */
    public static void updateClassName(Intent intent, Context context) {
        String packageName = ANDROID_BROWSER_PKG;
        String className = ANDROID_BROWSER_CLASS;
        PackageManager pm = context.getPackageManager();
        /*
         * 有且仅有一个浏览器时使用该浏览器，否则使用原生浏览器
         */
        if (pm != null) {
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(SCHEME_URL_DEMO));
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(browserIntent, 0);
            if (resolveInfoList != null && resolveInfoList.size() == 1) {
                ActivityInfo activityInfo = resolveInfoList.get(0).activityInfo;
                if (activityInfo != null
                        && !TextUtils.isEmpty(activityInfo.packageName)
                        && !TextUtils.isEmpty(activityInfo.name)) {
                    packageName = activityInfo.packageName;
                    className = activityInfo.name;
                }
            }
        }
        // The Intent always becomes explicit here, so it starts that component directly instead of
        // being resolved by the system.
        intent.setClassName(packageName, className);
    }

    /**
     * Returns CLASS_UNKNOWN for null or empty text, for an extractor error, for no results, and
     * for any result that fails the checks below.
     */
    public String decodeTextType(String text) {
        if (!TextUtils.isEmpty(text)) {
            List<?> extractResultList = null;
            try {
                // An exception here, including the NullPointerException thrown when the model
                // failed to load, is logged and handled as no result.
                extractResultList = mInformationExtract.a(text);
            } catch (java.lang.Exception e) {
                Logs.w(TAG, "decode text type error:" + e);
            }
            /*
             * 只取第一个抽取结果
             */
            if (extractResultList != null && extractResultList.size() > 0) {
                d.f.a.b.a_2 extractResult = (d.f.a.b.a_2) extractResultList.get(0);
                if (extractResult != null
                        /*
                         * 校验抽取文本与原文一致
                         */
                        && text.equals(extractResult.c())) {
                    String textType = extractResult.b();
                    if (verifyTextType(textType)) {
                        return textType;
                    } else {
                        Logs.w(TAG, "decode wrong text type:" + textType);
                    }
                }
            }
        }
        return CLASS_UNKNOWN;
    }

    public boolean isValid() {
        return mInformationExtract != null;
    }

}
