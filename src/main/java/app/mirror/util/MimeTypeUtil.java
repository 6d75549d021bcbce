/*
 * Maps extensions and MIME types both ways through Android's MimeTypeMap, tests a type's top-level
 * kind by prefix, and reduces a set of types to the narrowest type that covers them all.
 */
package app.mirror.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public final class MimeTypeUtil {
    private MimeTypeUtil() {
    }

    public static String getMimeTypeByExtension(String extension) {
        // The extension is lowercased before lookup, so "PNG" and "png" give the same type; null
        // or empty input gives null.
        return TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static String getMimeTypeFromExtension(String extension) {
        return getMimeTypeByExtension(extension);
    }

    public static String getExtensionFromMime(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static boolean isTextMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }

    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    // "image/png" and "image/jpeg" give "image/*"; types of different kinds give "*/*".
    public static String getCommonMimeType(String[] mimeTypes) {
        if (mimeTypes == null || mimeTypes.length == 0) {
            return "*/*";
        }
        String common = mimeTypes[0];
        for (String type : mimeTypes) {
            if (TextUtils.equals(type, common)) {
                continue;
            }
            String kind = type.substring(0, type.indexOf('/') + 1);
            if (!common.startsWith(kind)) {
                return "*/*";
            }
            common = kind + "*";
        }
        return common;
    }
}
