/*
 * Labels text with an entity category from NerClient, falling back to "UNKNOWN" whenever the
 * client returns null, a non-zero code or an unmapped type, or throws. isNerSupported likewise
 * turns any exception into false, so callers never see one.
 */
package app.remote;

import android.content.Context;

import com.xiaomi.mirror.MirrorLogger;

import ner.client.NerClient;

public abstract class PrivacyNerHelper {
    static final String TAG = "PrivacyCenterNerHelper";

    public static String classifyText(Context context, String text) {
        try {
            var result = NerClient.getInstance(context).recognize(text);
            if (result != null) {
                MirrorLogger.info3(TAG, "get clipboard content Ner result: " + result.toString());

                // Only code 0 counts as a usable result; other codes are logged above but fall
                // through to UNKNOWN.
                if (result.getCode() == 0) {
                    return entityTypeName(result.getEntityType());
                }
            }
        } catch (Exception ex) {
            MirrorLogger.error3(TAG, "try to decode content using NER failed: " + ex);
        }
        return "UNKNOWN";
    }

    public static String entityTypeName(int entityType) {
        // Any type outside 1 to 4, including 0 and negatives, yields UNKNOWN.
        switch (entityType) {
            case 1:
                return "PLACE";
            case 2:
                return "URL";
            case 3:
                return "PHONE";
            case 4:
                return "ORG";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isNerSupported(Context context) {
        try {
            return NerClient.getInstance(context).isServiceAvailable();
        } catch (Exception ex) {
            MirrorLogger.error3(TAG, "error checking NER support status: " + ex);
            return false;
        }
    }
}
