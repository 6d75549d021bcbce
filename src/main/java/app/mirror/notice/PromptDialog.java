/*
 * Wraps a two-button confirmation dialog shown as an overlay from the application context, and
 * reports the choice through Listener. The positive button calls onConfirm. The negative button
 * and a back or outside cancel both call onCancel. dismiss closes a showing dialog and drops the
 * reference.
 */
package app.mirror.notice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import miuix.appcompat.app.AlertDialog;

public class PromptDialog {

    public interface Listener {
        void onConfirm();
        void onCancel();
    }

    private AlertDialog dialog;
    /**
     * Called directly from the click and cancel handlers without a null check.
     */
    private Listener listener;

    public PromptDialog(Listener listener){
        this.listener = listener;
    }

    public void dismiss(){
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    public void show() {
        Context context = Mirror.getApp();
        // Off the main thread, the call is reposted and returns at once, so dialog is not yet set
        // when show returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(this::show);
            return;
        }
        dialog = new AlertDialog.Builder(context, R.style.alert_dialog_theme)
                .setTitle(context.getResources().getString(R.string.dialog_prompt_title))
                .setMessage(context.getResources().getString(R.string.dialog_prompt_content))
                .setCancelable(true)
                .setNegativeButton(context.getResources().getString(R.string.dialog_prompt_cancel), (dialog1, which) -> {
                    listener.onCancel();
                })
                .setPositiveButton(context.getResources().getString(R.string.res_dialog_turn_on_wifi_on_btn_go), (dialog1, which) -> {
                    listener.onConfirm();
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        // A dialog built on the application context has no activity window, so it is given the
        // overlay window type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
    }

}
