/*
 * Shows a system-overlay alert asking the user to set a lock-screen password and, on confirmation,
 * opens the system settings lock-chooser screen. The dialog is built and shown on the main thread
 * and kept in a field so that dismiss and isShowing can act on it later. The caller's listener is
 * tied to dismissal rather than to a button.
 */
package app.authui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import miuix.appcompat.app.AlertDialog;

public class PasswordPromptDialog {
    /**
     * Set inside the main-thread task in show, so it stays null until that task has run. dismiss
     * and isShowing treat null as nothing shown.
     */
    public AlertDialog dialog;

    public void dismiss() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public boolean isShowing() {
        Dialog dialog = this.dialog;
        return dialog != null && dialog.isShowing();
    }

    public void openSecuritySettings(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            // NEW_TASK lets the screen start from a context that is not an activity. Any failure
            // to start it, such as the screen being absent, is only logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.MiuiSecurityChooseUnlock");
            intent.putExtra("use_lock_password_to_encrypt_device", true);
            context.startActivity(intent);
        } catch (Exception e) {
            MirrorLogger.debug3("ToSetPasswordDialog", "openSecuritySettings error:" + e);
        }
    }

    public void show(Context context, DialogInterface.OnClickListener onClickListener) {
        Mirror.runOnMainThread(() -> {
            this.dialog = new AlertDialog.Builder(context, R.style.alert_dialog_theme).setTitle(R.string.password_prompt_dialog_title).setMessage(R.string.password_prompt_dialog_message).setPositiveButton(R.string.password_prompt_dialog_positive_button, (dialogInterface, i) -> {
                MirrorLogger.debug3("ToSetPasswordDialog", "dialog Positive");
                openSecuritySettings(context);
            }).setNegativeButton(R.string.password_prompt_dialog_negative_button, (dialogInterface, i) -> MirrorLogger.debug3("ToSetPasswordDialog", "dialog Negatived")).setOnDismissListener(dialogInterface -> {
                MirrorLogger.debug3("ToSetPasswordDialog", "dialog dismiss");
                // Every dismissal, whichever button closed the dialog, calls the listener with
                // which set to 0, so the listener cannot tell positive from negative.
                if (onClickListener != null) {
                    onClickListener.onClick(dialogInterface, 0);
                }
            }).create();
            // The application overlay window type lets the dialog appear without an activity window.
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            this.dialog.show();
        });
    }
}
