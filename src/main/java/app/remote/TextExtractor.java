/*
 * Classifies a piece of text as a phone number, place, URL or organization using a link-detection
 * model loaded from assets, and builds an Intent that acts on it. extractType gives the type
 * string. isIntentSupported uses that type and the peer device's name to decide whether an action
 * is offered. createIntent then builds the Intent and a display message. The strings PHONE, PLACE,
 * URL, ORG and the fallback UNKNOWN are shared by all of these methods.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.MirrorLogger;

import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import app.mirror.util.ReflectionUtils;
import dictionary.Entity;
import text.links.LinkDetector;

// 识别文本类型并生成对应的 Intent
public class TextExtractor {
    /**
     * Stays null if loading fails in the constructor. isModelLoaded reports that case, and
     * extractType then returns UNKNOWN because the failing call is caught.
     */
    public LinkDetector textModel;

    public TextExtractor(Context context) {
        try {
            MirrorLogger.debug3("TextExtract", "TextExtract begin init");
            // The model is read from a zip asset bundled with the app. Any failure while opening
            // or parsing it is logged and not rethrown, so construction always completes.
            InputStream inputStream = context.getAssets().open("text_model_1.8.0.zip");
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            textModel = new LinkDetector(zipInputStream);
            MirrorLogger.debug3("TextExtract", "TextExtract end init");
        } catch (Exception e) {
            MirrorLogger.error3("TextExtract", "TextExtract init failed:" + e);
        }
    }

    public static Pair<Intent, String> createIntent(Context context, String type, String name) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String displayMessage;
        if ("PHONE".equals(type)) {
            displayMessage = context.getString(R.string.text_extractor_text_2);
            // An emergency number gets the emergency-call action instead of ACTION_CALL. The
            // number goes into the tel: data either way.
            if (isEmergencyNumber(context, name)) {
                MirrorLogger.debug3("TextExtract", "Emergency Number");
                intent.setAction("android.intent.action.CALL_EMERGENCY");
            } else {
                MirrorLogger.debug3("TextExtract", "Normal Number");
                intent.setAction(Intent.ACTION_CALL);
            }
            intent.setData(Uri.parse("tel:" + name));
        } else if ("PLACE".equals(type)) {
            displayMessage = context.getString(R.string.text_extractor_text_3);
            intent.setAction(Intent.ACTION_VIEW);
            // The place name is URI-encoded into a geo query with 0,0 as the position. For
            // example, "1 Main St" becomes geo:0,0?q=1%20Main%20St.
            intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(name)));
        } else if ("URL".equals(type)) {
            displayMessage = context.getString(R.string.text_extractor_text);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(name));
            // The URL intent is pinned to one browser component instead of being left for the
            // system to resolve.
            setBrowserComponent(intent, context);
        } else {
            // Any other type, including ORG, yields an Intent with no action or data and an empty
            // message.
            displayMessage = "";
        }

        return new Pair<>(intent, displayMessage);
    }

    // 仅有一个浏览器时使用它，否则使用系统浏览器
    public static void setBrowserComponent(Intent intent, Context context) {
        String packageName = "com.android.browser";
        String className = "com.android.browser.BrowserActivity";
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            Intent browseIntent = new Intent();
            browseIntent.setAction(Intent.ACTION_VIEW);
            // The http probe URL is used only to list which activities can view web pages.
            browseIntent.setData(Uri.parse("http://www.abc.com"));
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(browseIntent, 0);
            // Exactly one match is required, and it must have a non-empty package and class name.
            // Zero matches or several matches keep the default component.
            if (resolveInfo != null && resolveInfo.size() == 1) {
                ActivityInfo activityInfo = resolveInfo.get(0).activityInfo;
                if (activityInfo != null && !TextUtils.isEmpty(activityInfo.packageName)
                        && !TextUtils.isEmpty(activityInfo.name)) {
                    packageName = activityInfo.packageName;
                    className = activityInfo.name;
                }
            }
        }
        intent.setClassName(packageName, className);
    }


    public static boolean isEmergencyNumber(Context context, String number) {
        try {
            // The check uses reflection on a class that may not exist on the device. Any failure,
            // including unboxing a null result, is caught and returns false, so the caller falls
            // back to a normal call.
            Class ownerClass = Class.forName("miui.telephony.TelephonyManagerEx");
            Class<?>[] clazzes = new Class[]{Context.class, String.class};
            Object[] objects = new Object[]{context, number};
            boolean result = (Boolean) ReflectionUtils.invokeStaticMethodWithClass(ownerClass, Boolean.class,
                    "isPotentialLocalEmergencyNumber", clazzes, objects);
            return result;
        } catch (Exception e) {
            MirrorLogger.warn3("TextExtract", "isPotentialLocalEmergencyNumber error:" + e);
            return false;
        }
    }

    public static boolean isIntentSupported(Context context, String type, RemoteDevice handle) {
        // PLACE is rejected here before any device check, so the geo branch of isIntentActionable
        // is never reached through this method.
        if ("UNKNOWN".equals(type) || "PLACE".equals(type)) {
            return false;
        }
        boolean isSupport = false;
        // The device kind comes only from an exact match on the peer's name. A phone accepts PHONE
        // or URL, a pad accepts URL only, and the car variant accepts nothing because
        // isPadCarSupported always returns false. For example, URL from a device named AndroidPad
        // is supported, but PHONE from it is not.
        boolean isPhone = "AndroidPhone".equals(handle.getName());
        boolean isPad = "AndroidPad".equals(handle.getName());
        boolean isPadCar = "AndroidPadCar".equals(handle.getName());
        if (isPhone && isIntentActionable(context, type)) {
            isSupport = true;
        } else if (isPad && isUrl(type)) {
            isSupport = true;
        } else if (isPadCar && isPadCarSupported(type)) {
            isSupport = true;
        }
        return isSupport;
    }

    public static boolean isPadCarSupported(String type) {
        return false;
    }

    public static boolean canHandleGeo(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The fixed sample query only tests whether any activity resolves a geo: view intent. A
        // missing PackageManager counts as unsupported.
        intent.setData(Uri.parse("geo:0,0?q=abc"));
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            boolean supported = false;
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
            if (resolveInfo != null && !resolveInfo.isEmpty()) {
                supported = true;
            }
            return supported;
        }
        return false;
    }

    public static boolean isUrl(String type) {
        return "URL".equals(type);
    }

    public static boolean isIntentActionable(Context context, String type) {
        // True for PHONE, for PLACE only when some app can open geo Uris, and for URL. ORG and
        // UNKNOWN give false.
        return "PHONE".equals(type)
                || ("PLACE".equals(type) && canHandleGeo(context)
                || "URL".equals(type));
    }

    // 文本提取类型
    public String extractType(String text) {
        if (!TextUtils.isEmpty(text)) {
            List list = null;

            try {
                // Exceptions from the model, including a call on a null model, are logged and
                // treated as no match.
                list = textModel.findLinks(text);
            } catch (Exception e) {
                MirrorLogger.warn3("TextExtract", "decode text type error:" + e);
            }

            if (list != null && list.size() > 0) {
                Entity entity = (Entity) list.get(0);
                // Only the first entity counts, and only if it covers the whole text. In "call
                // 12345", an entity covering just "12345" does not match, so the result is
                // UNKNOWN.
                if (entity != null && text.equals(entity.getText())) {
                    String type = entity.getCategory();
                    if (isValidType(type)) {
                        return type;
                    }
                    MirrorLogger.warn3("TextExtract", "decode wrong text type:" + type);
                }
            }
        }
        return "UNKNOWN";
    }
    // 是否加载LinkDetector
    public boolean isModelLoaded() {
        return textModel != null;
    }

    // 判断文本的类型是否受支持
    public final boolean isValidType(String type) {
        // ORG passes this check even though createIntent has no branch for it.
        return "PHONE".equals(type) || "PLACE".equals(type) || "URL".equals(type)
                || "ORG".equals(type);
    }
}
