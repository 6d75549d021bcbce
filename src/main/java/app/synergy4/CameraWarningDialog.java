/*
 * Shows a warning, once per session, that the connected car side needs an update. The checks run
 * on the caller's thread and the dialog is built on the main thread. dialogShown is set after the
 * dialog is shown and cleared only by resetDialogShown, so the warning appears at most once
 * between resets. mWarningDialog keeps a second dialog from stacking and is cleared on dismissal.
 */
package app.synergy4;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import miuix.appcompat.app.AlertDialog;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

public class CameraWarningDialog {
    public volatile boolean dialogShown;
    public volatile static CameraWarningDialog cameraWarningDialog;
    public AlertDialog mWarningDialog;

    public static CameraWarningDialog getInstance() {
        if (cameraWarningDialog == null) {
            synchronized (CameraWarningDialog.class) {
                if (cameraWarningDialog == null) {
                    cameraWarningDialog = new CameraWarningDialog();
                }
            }
        }
        return cameraWarningDialog;
    }

    public void showDialog(final int carMirrorVersionCode, final Context context) {
        // Returns early in any of these cases: the version code is 0, the dialog was already
        // shown, the isRuyiDevice check fails, the version is 41401 or higher, or the stored
        // preference has turned the hint off.
        if (carMirrorVersionCode == 0 || dialogShown || !DeviceUtils2.isRuyiDevice()
                || carMirrorVersionCode >= 41401 || !SharedPreferencesUtils.isHintUpgradeCar(context)
        ) {
            return;
        }
        Mirror.runOnMainThread(() -> {
            // Two calls made before the first posted task runs both pass the flag check, so this
            // main-thread check keeps a second dialog off the first.
            if (mWarningDialog != null && mWarningDialog.isShowing()) {
                return;
            }
            mWarningDialog = new AlertDialog.Builder(context, 2131886123)
                    .setTitle(R.string.car_compact_title)
                    .setMessage(R.string.car_mirror_update)
                    .setPositiveButton(R.string.known_about, (dialog, which) -> {
                        // The hint is disabled only when the checkbox is ticked; a plain
                        // acknowledgement lets it return after resetDialogShown.
                        if (((AlertDialog) dialog).isChecked()) {
                            SharedPreferencesUtils.setHintUpgradeCar(context, false);
                        }
                    })
                    .setCheckBox(false, Mirror.getApp().getString(R.string.not_show_again))
                    .setCancelable(false)
                    .setOnDismissListener(dialog -> mWarningDialog = null)
                    .create();
            final Window window = mWarningDialog.getWindow();
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            mWarningDialog.setEnableImmersive(false);
            mWarningDialog.show();
            dialogShown = true;
        });
    }

    public void resetDialogShown() {
        dialogShown = false;
    }
}
