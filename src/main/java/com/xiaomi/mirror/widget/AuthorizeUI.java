package com.xiaomi.mirror.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.mirror.GroupInfo;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.GroupImpl;
import com.xiaomi.mirror.connection.TrustedTerminalManager;
import com.xiaomi.mirror.connection.idm.IDMGroupInfo;
import com.xiaomi.mirror.connection.idm.IDMPCGroupInfo;
import com.xiaomi.mirror.connection.idm.IDMPCV2GroupInfo;
import com.xiaomi.mirror.settings.SettingsMoreHelpActivity;
import com.xiaomi.mirror.settings.helper.MirrorDeviceNameTracker;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.AlertDialog;

/**
 * Singleton that owns the connection dialogs. Each dialog is an application overlay, so it can
 * appear without an Activity in front.
 */
public class AuthorizeUI {
    public static final String TAG = "AuthorizeUI";
    public static AuthorizeUI sAuthorizeUI;

    public AlertDialog mConnectedDialog;
    public AlertDialog mConnectFailDialog;
    public AlertDialog mConnectingDialog;
    public AlertDialog mConnectionOccupiedDialog;
    public AlertDialog mInvisibleModeDialog;
    public View mDialogView;

    /**
     * Fills in the peer name once it becomes known. It ignores empty names, and it does nothing
     * before any dialog view has been inflated.
     */
    public MirrorDeviceNameTracker mDeviceNameTracker = new MirrorDeviceNameTracker(){
        @Override
        public void onDeviceNameChanged(String deviceName) {
            if (mDialogView == null || TextUtils.isEmpty(deviceName)) {
                return;
            }
            mDialogView.findViewById(R.id.group_loading).setVisibility(View.GONE);
            mDialogView.findViewById(R.id.group_show).setVisibility(View.VISIBLE);
            ((TextView)mDialogView.findViewById(R.id.pc_name)).setText(deviceName);
        }
    };

    public static AuthorizeUI getInstance() {
        if(sAuthorizeUI == null) {
            synchronized (AuthorizeUI.class) {
                sAuthorizeUI = new AuthorizeUI();
            }
        }
        return sAuthorizeUI;
    }

    public boolean isShowingAuthorizeDialog() {
        return mConnectedDialog != null && mConnectedDialog.isShowing();
    }

    /**
     * Dismisses the connecting, authorize, fail and invisible-mode dialogs. The occupied dialog is
     * left alone, so it can stay up alongside a new one.
     */
    private void checkAllDialog() {
        if(mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
        }
        if(mConnectedDialog != null && mConnectedDialog.isShowing()) {
            mConnectedDialog.dismiss();
        }
        if(mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if(mInvisibleModeDialog != null && mInvisibleModeDialog.isShowing()) {
            mInvisibleModeDialog.dismiss();
        }
    }

    public void showAuthorizeDialog(Context mContext, GroupImpl idmGroup, TerminalImpl idmTerminal) {
        checkAllDialog();
        Logs.d(TAG, "showAuthorizeDialog");

        // Tracking stops in the dismiss listener, whether or not a button dismissed the dialog.
        mDeviceNameTracker.startTracking(mContext);

        mDialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_authorize, null, false);
        // When the name is already known it is shown at once. Otherwise a loading view stays up
        // until the tracker reports a name.
        if (idmTerminal != null && !TextUtils.isEmpty(idmTerminal.getDisplayName())) {
            mDialogView.findViewById(R.id.group_loading).setVisibility(View.GONE);
            mDialogView.findViewById(R.id.group_show).setVisibility(View.VISIBLE);
            ((TextView)mDialogView.findViewById(R.id.pc_name)).setText(idmTerminal.getDisplayName());
        } else {
            mDialogView.findViewById(R.id.group_loading).setVisibility(View.VISIBLE);
            mDialogView.findViewById(R.id.group_show).setVisibility(View.GONE);
        }

        // Only V2 PC groups whose terminal has an id get this branch with the trust choice. All
        // other groups get a plain OK/cancel dialog.
        if (idmGroup.getGroupInfo() instanceof IDMPCV2GroupInfo && idmTerminal != null && !TextUtils.isEmpty(idmTerminal.getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog_Miui)
                    .setTitle(R.string.worker_authorization_title)
                    .setView(mDialogView);
            //智能中枢或已信任的终端只需普通确认，否则可选择永久信任或仅本次信任
            if (DeviceUtils.isSmartHub() || TrustedTerminalManager.getInstance().isTrusted(idmTerminal.getId())) {
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Logs.d(TAG, "showAuthorizeDialog onAuthorize");
                    Mirror.getService().onAuthorize(idmGroup, idmTerminal, false);
                    // The field is cleared before the dialog dismisses itself. This makes the
                    // dismiss listener return early, so a button press is handled only here.
                    mConnectedDialog = null;
                });
            } else {
                builder.setPositiveButton(R.string.worker_authorization_trusted, (dialog, which) -> {
                    Logs.d(TAG, "showAuthorizeDialog onAuthorize trusted forever");
                    // true is passed only for the permanent-trust button. Every other authorize
                    // path passes false.
                    Mirror.getService().onAuthorize(idmGroup, idmTerminal, true);
                    mConnectedDialog = null;
                });
                builder.setNeutralButton(R.string.worker_authorization_trusted_only_once, (dialog, which) -> {
                    Logs.d(TAG, "showAuthorizeDialog onAuthorize trusted once");
                    Mirror.getService().onAuthorize(idmGroup, idmTerminal, false);
                    mConnectedDialog = null;
                });
            }
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                Logs.d(TAG, "showAuthorizeDialog onRefuse");
                mConnectedDialog = null;
                Mirror.getService().onRefuse(idmGroup, idmTerminal);
            });
            // Reached with a non-null field only when the dialog is dismissed without a button
            // press, for example by checkAllDialog. No refusal is sent in this branch.
            builder.setOnDismissListener(dialog -> {
                mDeviceNameTracker.stopTracking(mContext);
                if(mConnectedDialog == null) return;
                Logs.d(TAG, "showAuthorizeDialog dismiss");
            });
            // The back key and outside touches cannot close it; only a button or code can dismiss
            // it.
            builder.setCancelable(false);
            mConnectedDialog = builder.create();
        } else {
            mConnectedDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog_Miui)
                    .setTitle(R.string.worker_authorization_title)
                    .setView(mDialogView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Logs.d(TAG, "showAuthorizeDialog onAuthorize");
                        Mirror.getService().onAuthorize(idmGroup, idmTerminal, false);
                        mConnectedDialog = null;
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        Logs.d(TAG, "showAuthorizeDialog onRefuse");
                        Mirror.getService().onRefuse(idmGroup, idmTerminal);
                        mConnectedDialog = null;
                    })
                    .setOnDismissListener(dialog -> {
                        mDeviceNameTracker.stopTracking(mContext);
                        if(mConnectedDialog == null) return;
                        Logs.d(TAG, "showAuthorizeDialog dismiss");
                        // In this branch, a dismissal without any button press counts as a
                        // refusal.
                        Mirror.getService().onRefuse(idmGroup, idmTerminal);
                    })
                    .setCancelable(false)
                    .create();
        }
        // The window type must be set before show(). An overlay window needs the
        // draw-over-other-apps permission.
        mConnectedDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mConnectedDialog.setEnableImmersive(false);
        mConnectedDialog.show();
    }

    public void showConnectFailDialog(IDMPCGroupInfo idmGroup, Context mContext) {
        checkAllDialog();
        Logs.d(TAG, "showConnectFailDialog");
        int version = idmGroup.getVersion();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog_Miui)
                .setTitle(R.string.worker_connect_fail_title)
                .setMessage(mContext.getString(R.string.worker_connect_fail_message))
                .setPositiveButton(R.string.worker_connect_fail_btn_retry, (dialog, which) -> {
                    Logs.d(TAG, "showConnectFailDialog retry");
                    // FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity.
                    Intent intent = new Intent("miui.intent.action.scanner");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> Logs.d(TAG, "showConnectFailDialog cancel"));
        // The help button is added only for versions below 3.
        if(version < 3) {
            builder.setNeutralButton(R.string.worker_connect_help, (dialog, which) -> {
                Logs.d(TAG, "showConnectFailDialog help");
                Intent intent = new Intent(mContext, SettingsMoreHelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            });
        }
        mConnectFailDialog =  builder.setCancelable(false)
                .create();
        mConnectFailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mConnectFailDialog.setEnableImmersive(false);
        mConnectFailDialog.show();
    }

    public void showConnectingDialog(Context mContext, GroupInfo groupInfo) {
        Logs.d(TAG, "showConnectingDialog");
        // Never replaces an authorize dialog that is showing. It returns without touching the
        // other dialogs.
        if(mConnectedDialog != null && mConnectedDialog.isShowing()) {
            Logs.d(TAG, "Authorized Dialog is showing");
            return;
        }
        checkAllDialog();
        // groupInfo must be an IDMGroupInfo, or this cast throws ClassCastException.
        int version = ((IDMGroupInfo) groupInfo).getVersion();
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_connecting, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog_Miui)
                .setView(dialogView)
                .setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                    Logs.d(TAG, "showConnectingDialog cancel");
                    Mirror.getService().onJoinGroupCancel(groupInfo);
                })
                .setCancelable(false);
        if(version < 3) {
            builder.setNegativeButton(R.string.worker_connect_help, (dialog, which) -> {
                Logs.d(TAG, "showConnectingDialog help");
                Intent intent = new Intent(mContext, SettingsMoreHelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            });
        }
        mConnectingDialog =  builder.create();
        mConnectingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mConnectingDialog.setEnableImmersive(false);
        mConnectingDialog.show();
    }

    public void showConnectionOccupiedDialog(Context mContext) {
        // A non-null field means this dialog is already up or queued. Repeat calls are ignored
        // until OK or dismiss clears the field.
        if (mConnectionOccupiedDialog != null) {
            return;
        }
        // Re-posts to the main thread, so the dialog is always built and shown there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> showConnectionOccupiedDialog(mContext));
            return;
        }
        Logs.d(TAG, "showConnectionOccupiedDialog");
        mConnectionOccupiedDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog_Miui)
                .setTitle(R.string.worker_try_join_pc_when_pad_adv_connected_title)
                .setMessage(mContext.getString(R.string.worker_try_join_pc_when_pad_adv_connected))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Logs.d(TAG, "showConnectionOccupiedDialog ok");
                    mConnectionOccupiedDialog = null;
                })
                .setOnDismissListener(dialog -> {
                    // After OK the field is already null, so only a dismissal without a button
                    // press gets here. Either path clears the field, so the next call can show the
                    // dialog again.
                    if (mConnectionOccupiedDialog == null) {
                        return;
                    }
                    Logs.d(TAG, "showConnectionOccupiedDialog dismiss");
                    mConnectionOccupiedDialog = null;
                })
                .create();
        mConnectionOccupiedDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mConnectionOccupiedDialog.setEnableImmersive(false);
        mConnectionOccupiedDialog.show();
    }

    /*
    *配置平板为隐身模式后弹出该弹窗，引导用户前去设置成普通模式。
    * */
    public void showInvisibleModeDialog(Context context, GroupImpl idmGroup, TerminalImpl idmTerminal) {
        checkAllDialog();
        Logs.d(TAG, "showInvisibleModeDialog");
        mInvisibleModeDialog = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Miui)
                .setTitle(R.string.invisible_mode_dialog_title)
                .setMessage(R.string.invisible_mode_dialog_message)
                .setPositiveButton(R.string.invisible_mode_dialog_positive, (dialog, which) -> {
                    Logs.d(TAG, "showInvisibleModeDialog ok");
                    mInvisibleModeDialog = null;
                    Intent settingIntent = new Intent();
                    settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // startActivity throws ActivityNotFoundException if this component does not
                    // exist on the device.
                    settingIntent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.settings.InvisibleModeActivity"));
                    context.startActivity(settingIntent);
                    // Both buttons end the connection attempt, but only when a group and a
                    // terminal were given. With either one null, the dialog only opens settings or
                    // closes.
                    if (idmGroup != null && idmTerminal != null) {
                        Mirror.getService().onRefuse(idmGroup, idmTerminal);
                    }
                })
                .setNegativeButton(R.string.invisible_mode_dialog_cancel, (dialog, which) -> {
                    Logs.d(TAG, "showInvisibleModeDialog refuse");
                    mInvisibleModeDialog = null;
                    if (idmGroup != null && idmTerminal != null) {
                        //拒绝连接 结束本次流程
                        Mirror.getService().onRefuse(idmGroup, idmTerminal);
                    }
                })
                .setCancelable(false)
                .create();
        mInvisibleModeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mInvisibleModeDialog.setEnableImmersive(false);
        mInvisibleModeDialog.show();
    }
}
