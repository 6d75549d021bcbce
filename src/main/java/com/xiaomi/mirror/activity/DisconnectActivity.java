/*
 * Asks the user to confirm leaving the PC connection, then tears it down. When the synergy SDK
 * reports itself registered, a dialog appears: its OK button runs disconnect and any dismissal
 * finishes the activity. Otherwise disconnect runs at once with no prompt. disconnect does nothing
 * unless a switchable device exists.
 */
package com.xiaomi.mirror.activity;

import app.share.SharePcController;

import android.os.Bundle;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.ConnectionHelper;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.NotificationUtils;

public class DisconnectActivity extends AppCompatActivity {

    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SynergySdkHelper.getInstance().isRegistered()) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                        .setTitle(R.string.disconnect_dialog_title)
                        .setMessage(R.string.disconnect_dialog_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> disconnect())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(dialog -> finish())
                        .create();
                dialog.show();
            }
        } else {
            disconnect();
            finish();
        }
    }

    public final void disconnect() {
        if (ConnectionHelper.getInstance().hasSwitchableDevice()) {
            // Set before the group exit, so the manual-exit flag is already in place when
            // onExitPCGroupAndSendMsg runs.
            SharePcController.getInstance().setManualExit(true);
            NotificationUtils.cancelConnectedNotification();
            ConnectionHelper.getInstance().onExitPCGroupAndSendMsg();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen without finishing counts as a cancel. Dismissing fires the dismiss
        // listener's finish, and finish is then called directly as well.
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
        }
    }
}
