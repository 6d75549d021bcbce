/*
 * Opens the device-permission editor on click, then drops the dialog reference held by
 * PermissionUtils without dismissing the dialog itself.
 */
package app.permission;

import android.content.DialogInterface;

import com.xiaomi.mirror.Mirror;

public class PermissionSettingsClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Mirror.getApp().startActivity(PermissionUtils.createPermissionEditorIntent());
        PermissionUtils.setDialog(null);
    }
}
