/*
 * Holds a static string-to-integer map and shows one warning dialog as an overlay window on the
 * main thread, closing any earlier one first. The dialog lives in a static field so
 * dismissFlipDialog can close it from elsewhere.
 */
package app.mirror.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import java.util.HashMap;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public abstract class FlipHelper {
    public static Map<String, Integer> intValues = new HashMap<>();
    public static AlertDialog dialog;

    /**
     * Returns 0 both for a null or empty key and for a key with no entry, so a stored 0 cannot be
     * told apart from a missing one.
     */
    public static int getIntValue(String mKey) {
        if (TextUtils.isEmpty(mKey)) {
            return 0;
        }

        Integer integer = intValues.get(mKey);
        return integer == null ? 0 : integer;
    }

    public static void putIntValue(String key, Integer value) {
        intValues.put(key, value);
    }

    public static void showFlipGuide() {
        Mirror.runOnMainThread(() -> {
            Context context;
            MirrorLogger.debug3("FlipHelper", "showFlipDialog");

            Display display = Mirror.getApp().getWindowManager().getDefaultDisplay();

            Context appContext = Mirror.getApp().getApplicationContext();

            if (display != null) {
                // From API 31 a window context of the overlay type is created for the display,
                // matching the window type set on the dialog below; older releases use a display
                // context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context = appContext.createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
                } else {
                    //noinspection deprecation
                    context = appContext.createDisplayContext(display);
                }
            } else {
                context = Mirror.getApp();
            }

            // Closes the previous dialog before the field is overwritten, so no earlier instance
            // is left showing without a reference.
            dismissFlipDialog();

            dialog = new AlertDialog.Builder(context, R.style.DialogLightRoundPrefer)
                    .setTitle(R.string.mirror_flip_prompt)
                    .setMessage(R.string.mirror_flip_warning)
                    .setPositiveButton(R.string.mirror_dialog_ok,
                            (dialog, which) -> dialog.dismiss())
                    .create();

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (dialog.getWindow() != null) {
                // The overlay type lets the dialog appear above other apps, which needs the
                // permission to draw over them.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

                dialog.show();
            } else {
                MirrorLogger.info3("FlipHelper", "alert window is null");
            }
        });

    }

    public static void dismissFlipDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
