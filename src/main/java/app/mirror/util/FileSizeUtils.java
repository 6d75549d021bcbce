/*
 * Formats a byte count as a short, localized size string through Android's Formatter.
 */
package app.mirror.util;

import android.content.Context;
import android.text.format.Formatter;

public final class FileSizeUtils {
    private FileSizeUtils() {
    }

    public static String formatSizeShort(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
