/*
 * Copies plain text to the system clipboard, optionally marking the clip as sensitive.
 */
package app.login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PersistableBundle;

public abstract class ClipboardUtils {
    public static void copyToClipboard(Context ctx, CharSequence label, CharSequence content, boolean isSensitive) {
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = ClipData.newPlainText(label, content);

        // 仅 Android 13 及以上支持标记剪贴板内容是否敏感
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag goes into the clip description's extras. On releases before Android 13,
            // isSensitive is ignored and the clip is copied without the flag.
            PersistableBundle bundle = new PersistableBundle();
            ((BaseBundle) bundle).putBoolean("android.content.extra.IS_SENSITIVE", isSensitive);
            clipData.getDescription().setExtras(bundle);
        }

        cb.setPrimaryClip(clipData);
    }
}
