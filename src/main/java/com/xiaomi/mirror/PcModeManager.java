/*
 * Reacts to PC-mode broadcasts by closing secondary mirror displays and warning the user.
 * registerPcModeReceiver registers one receiver for four actions and does nothing while one is
 * already held. unregisterPcModeReceiver clears the held receiver so that a later register call
 * works again. On enter, the receiver closes sub-screens and, if any were closed, shows an overlay
 * dialog; on exit it dismisses that dialog. The enabled and disabled actions are received but take
 * no action.
 */
package com.xiaomi.mirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.xiaomi.mirror.display.DisplayManagerImpl;

import miuix.appcompat.app.AlertDialog;

public class PcModeManager {
    public static final String TAG = "PcModeManager";

    public static final String ACTION_PC_MODE_DISABLED = "miui.intent.action.PC_MODE_DISABLED";
    public static final String ACTION_PC_MODE_ENABLED = "miui.intent.action.PC_MODE_ENABLED";
    public static final String ACTION_PC_MODE_ENTER = "miui.intent.action.PC_MODE_ENTER";
    public static final String ACTION_PC_MODE_EXIT = "miui.intent.action.PC_MODE_EXIT";

    /**
     * Null means not registered; this field is the only state shared by register and unregister.
     */
    public PcModeReceiver mPcModeReceiver = null;

    public void registerPcModeReceiver(Context context) {
        if (mPcModeReceiver == null) {
            mPcModeReceiver = new PcModeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_PC_MODE_DISABLED);
            filter.addAction(ACTION_PC_MODE_ENABLED);
            filter.addAction(ACTION_PC_MODE_ENTER);
            filter.addAction(ACTION_PC_MODE_EXIT);
            context.registerReceiver(mPcModeReceiver, filter);
        }
    }

    public void unregisterPcModeReceiver(Context context) {
        if (mPcModeReceiver != null) {
            context.unregisterReceiver(mPcModeReceiver);
            mPcModeReceiver = null;
        }
    }

    public static class PcModeReceiver extends BroadcastReceiver {
        public AlertDialog mAlert;

        /**
         * Returns true if at least one display was closed, which decides whether the dialog
         * appears.
         */
        private boolean closeSubScreen() {
            boolean hasSubDisplay = false;
            for (int i = 0; i < DisplayManagerImpl.get().getAllDisplayId().size(); i++) {
                Integer displayId = DisplayManagerImpl.get().getAllDisplayId().get(i);
                // Skips entries holding -1, which are never looked up.
                if (displayId != -1) {
                    int screenId = DisplayManagerImpl.get().getScreenId(displayId);
                    // Only positive screen ids are closed; a display whose screen id is 0 or
                    // negative stays open.
                    if (screenId > 0) {
                        DisplayManagerImpl.get().closeDisplay(null, screenId);
                        hasSubDisplay = true;
                    }
                }
            }
            return hasSubDisplay;
        }

        private void showDialog() {
            if (mAlert == null) {
                // Built lazily once and reused until cancelDialog clears it.
                mAlert = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                        .setMessage(R.string.pcmode_not_support_multi_window)
                        .setPositiveButton(R.string.ok, null)
                        .create();
            }
            if (mAlert.getWindow() != null) {
                // The application-overlay window type lets the dialog appear even though it is
                // built from the application context rather than an activity.
                mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            mAlert.show();
        }

        private void cancelDialog() {
            if (mAlert != null) {
                mAlert.dismiss();
                // Clearing the field makes the next showDialog build a fresh dialog.
                mAlert = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logs.d(TAG, "action:" + action);
            // Intents without an action are logged and then ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_PC_MODE_ENTER: {
                    if (closeSubScreen()) {
                        showDialog();
                    }
                    break;
                }
                case ACTION_PC_MODE_EXIT:
                    cancelDialog();
                    break;
                default:
                    break;
            }
        }

    }

}
