/*
 * Registers a receiver for PC-mode broadcasts on the application context and unregisters it again.
 * When PC mode is entered, the receiver closes every open screen display; if any were closed, it
 * shows an overlay dialog, which it dismisses on exit. register and unregister are guarded by the
 * receiver field, so repeat calls do nothing.
 */
package idm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import miuix.appcompat.app.AlertDialog;

import app.common.SdkCompatUtils;

import mirror.display.DisplayManagerImpl;

public class PcModeManager
{
    /**
     * Non-null means registered; unregister resets it so a later register builds a fresh receiver.
     */
    private PcModeReceiver receiver = null;

    public void register(Context context)
    {
        // Skipping when a receiver already exists avoids registering twice, which would deliver
        // every broadcast twice.
        if (receiver == null)
        {
            receiver = new PcModeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("miui.intent.action.PC_MODE_DISABLED");
            filter.addAction("miui.intent.action.PC_MODE_ENABLED");
            filter.addAction("miui.intent.action.PC_MODE_ENTER");
            filter.addAction("miui.intent.action.PC_MODE_EXIT");
            SdkCompatUtils.registerReceiverCompat(context.getApplicationContext(), receiver, filter, null, null, 2);
        }
    }

    public void unregister(Context context)
    {
        // Unregistering only when a receiver exists means an unmatched unregister does not throw
        // IllegalArgumentException.
        if (receiver != null)
        {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static class PcModeReceiver extends BroadcastReceiver
    {
        /**
         * Kept between broadcasts so an exit can dismiss the dialog an earlier enter showed.
         */
        private AlertDialog dialog;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            MirrorLogger.debug3("PcModeManager", "action:" + action);
            if (action == null)
            {
                return;
            }
            // Only enter and exit do anything; the enabled and disabled actions the filter also
            // accepts are logged and then ignored.
            switch (action)
            {
                case "miui.intent.action.PC_MODE_ENTER":
                    if (disconnectPcDevices())
                    {
                        showDialog();
                    }
                    break;
                case "miui.intent.action.PC_MODE_EXIT":
                    dismissDialog();
                    break;
            }
        }

        private boolean disconnectPcDevices()
        {
            boolean result = false;
            // The size and each id are read from the manager again on every pass, not from a
            // snapshot.
            for (int i = 0; i < DisplayManagerImpl.getInstance().getDisplayIds().size(); i++)
            {
                Integer displayId = (Integer) DisplayManagerImpl.getInstance().getDisplayIds().get(i);
                if (displayId != -1)
                {
                    int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
                    // Only ids with a valid display and a screen id above zero are closed; the
                    // result turns true once at least one is closed, and only then does the dialog
                    // show.
                    if (screenId > 0)
                    {
                        DisplayManagerImpl.getInstance().closeDisplay(null, screenId);
                        result = true;
                    }
                }
            }
            return result;
        }

        private void showDialog()
        {
            // The dialog is built once and reused until dismissDialog clears it.
            if (dialog == null)
            {
                dialog = new AlertDialog.Builder(Mirror.getInstance(), com.xiaomi.mirror.R.style.alert_dialog_theme)
                        .setMessage(com.xiaomi.mirror.R.string.tip_pc_mode_on_content)
                        .setPositiveButton(com.xiaomi.mirror.R.string.button_ok, (DialogInterface.OnClickListener) null).create();
            }
            // The application overlay type lets the dialog show from a receiver with no activity;
            // the window check guards the setType call.
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            dialog.show();
        }

        private void dismissDialog()
        {
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

}
