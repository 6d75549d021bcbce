/*
 * Shows four connection dialogs as overlay windows: a connecting dialog, an authorization prompt,
 * a connect-failure prompt and an invisible-mode prompt. They come from one shared instance that
 * keeps one field for each kind. Each show method closes any visible tracked dialog through
 * dismissAll before building its own. The exception is showConnectingDialog, which first returns
 * early while an authorization prompt is visible. Button handlers pass the user's choice to
 * ConnectionHelper through connectDevice, connectTo or disconnectDevice. While an authorization
 * prompt is up, a DeviceNameTracker is registered to rewrite the device name in that prompt's
 * view, and the prompt's dismiss listener unregisters it.
 */
package app.mirror.notice;

import app.mirror.DeviceNameTracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.ConnectionInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.connection.TrustedTerminalManager;

import idm.IdmExtendedGroupInfo;
import idm.IdmInfoBase;
import idm.IdmPcGroupInfo;

import miuix.appcompat.app.AlertDialog;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiscUtils;
import com.xiaomi.mirror.utils.ToastUtils;

public class AuthorizeDialogManager {

    private static final String TAG = "AuthorizeUI";

    /**
     * Created once in the constructor and reused for every authorization prompt. It writes into
     * whatever view dialogView points at when a new name arrives.
     */
    private DeviceNameTracker statusCallback;
    private AlertDialog connectingDialog;
    private AlertDialog authorizeDialog;
    private AlertDialog connectFailDialog;
    private AlertDialog invisibleModeDialog;
    /**
     * Content view of the latest authorization prompt, read by statusCallback. It is not cleared
     * on dismiss, so it keeps pointing at the last inflated view.
     */
    private View dialogView;

    private static AuthorizeDialogManager instance;

    private AuthorizeDialogManager() {
        statusCallback = new DeviceNameTracker() {
            @Override
            public void onDeviceNameChanged(String newName) {
                // A null or empty name is ignored, so the unknown-device label stays until a real
                // name arrives. A non-empty name switches the two label groups the same way the
                // else branch of showAuthorizeDialog does.
                if (dialogView != null && !TextUtils.isEmpty(newName)) {
                    dialogView.findViewById(R.id.current_connecting_device_unknown).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.current_connecting_device_name).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.device_name)).setText(newName);
                }
            }
        };
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on later calls.
     */
    public static AuthorizeDialogManager getInstance() {
        if (instance == null) {
            synchronized (AuthorizeDialogManager.class) {
                instance = new AuthorizeDialogManager();
            }
        }
        return instance;
    }

    /**
     * Closes only the dialogs that are visible and leaves all four fields set. Later checks
     * therefore rely on isShowing, not on null.
     */
    private void dismissAll() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        if (authorizeDialog != null && authorizeDialog.isShowing()) {
            authorizeDialog.dismiss();
        }
        if (connectFailDialog != null && connectFailDialog.isShowing()) {
            connectFailDialog.dismiss();
        }
        if (invisibleModeDialog != null && invisibleModeDialog.isShowing()) {
            invisibleModeDialog.dismiss();
        }
    }

    /**
     * A dismissed dialog whose field is still set reports false here.
     */
    public boolean isAuthorizeShowing() {
        return authorizeDialog != null && authorizeDialog.isShowing();
    }

    /**
     * Shows the authorization prompt for terminal in connection. A null terminal is accepted and
     * shows the unknown-device label. Cancel always ends in connectTo. The approve buttons call
     * connectDevice, whose last argument is true only for the trust-forever choice.
     */
    public void showAuthorizeDialog(Context context, TerminalGroup connection, Terminal terminal) {
        dismissAll();
        MirrorLogger.debug3(TAG,"showAuthorizeDialog");

        // The only unregister call is in the dismiss listeners, which run for button presses and
        // external dismisses alike.
        statusCallback.register(context);

        // Inflated without a parent and stored in the field so statusCallback can update the name
        // after the dialog is shown.
        dialogView = LayoutInflater.from(context).inflate(R.layout.content_authorize, null, false);
        // A null terminal or a blank display name hides the name row and shows the unknown-device
        // label.
        if (terminal == null || TextUtils.isEmpty(terminal.getDisplayName())) {
            dialogView.findViewById(R.id.current_connecting_device_unknown).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.current_connecting_device_name).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.current_connecting_device_unknown).setVisibility(View.GONE);
            dialogView.findViewById(R.id.current_connecting_device_name).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.device_name)).setText(terminal.getDisplayName());
        }

        // Trust choices are possible only for extended groups with a non-empty terminal id,
        // because the trust lookup below needs that id.
        if ((connection.getConnection() instanceof IdmExtendedGroupInfo)
                && terminal != null && !TextUtils.isEmpty(terminal.getTerminalId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Mirror_AlertDialog_3_2)
                    .setTitle(R.string.authorized_title)
                    .setView(dialogView);
            // If every terminal is supported or this one is already trusted, the prompt offers
            // just OK and Cancel, like the plain branch.
            if (DeviceUtils2.alwaysSupported() || TrustedTerminalManager.getInstance().isTrusted(terminal.getTerminalId())) {
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showAuthorizeDialog onAuthorize");
                    ConnectionHelper.getInstance().connectDevice(connection, terminal, false);
                    authorizeDialog = null;
                });
            } else {
                builder.setPositiveButton(R.string.authorized_trust_forever, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showAuthorizeDialog onAuthorize trusted forever");
                    // Passing true makes this the only path that asks connectDevice to remember
                    // the terminal. The trust-once button below passes false.
                    ConnectionHelper.getInstance().connectDevice(connection, terminal, true);
                    authorizeDialog = null;
                });
                builder.setNeutralButton(R.string.authorized_trust_once, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showAuthorizeDialog onAuthorize trusted once");
                    ConnectionHelper.getInstance().connectDevice(connection, terminal, false);
                    authorizeDialog = null;
                });
            }
            authorizeDialog = builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                MirrorLogger.debug3(TAG, "showAuthorizeDialog onRefuse");
                authorizeDialog = null;
                ConnectionHelper.getInstance().connectTo(connection, terminal);
            })
                    .setOnDismissListener(dialog -> {
                        // Button handlers clear the field, so only an external dismiss goes on
                        if (authorizeDialog == null) {
                            statusCallback.unregister(context);
                            return;
                        }
                        // In this branch an outside dismiss only logs and unregisters. It does not
                        // call connectTo the way the plain branch does.
                        MirrorLogger.debug3(TAG, "showAuthorizeDialog dismiss");
                        statusCallback.unregister(context);
                    })
                    .setCancelable(false)
                    .create();
        } else {
            // Used for groups that are not extended, or when the terminal or its id is missing. OK
            // connects without trust.
            authorizeDialog = new AlertDialog.Builder(context, R.style.Theme_Mirror_AlertDialog_3_2)
                    .setTitle(R.string.authorized_title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        MirrorLogger.debug3(TAG, "showAuthorizeDialog onAuthorize");
                        ConnectionHelper.getInstance().connectDevice(connection, terminal, false);
                        authorizeDialog = null;
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        MirrorLogger.debug3(TAG, "showAuthorizeDialog onRefuse");
                        ConnectionHelper.getInstance().connectTo(connection, terminal);
                        authorizeDialog = null;
                    })
                    .setOnDismissListener(dialog -> {
                        if (authorizeDialog == null) {
                            statusCallback.unregister(context);
                            return;
                        }
                        MirrorLogger.debug3(TAG, "showAuthorizeDialog dismiss");
                        // A dismiss that leaves the field set, for example dismissAll called from
                        // another show method, is handled like Cancel and calls connectTo.
                        ConnectionHelper.getInstance().connectTo(connection, terminal);
                        statusCallback.unregister(context);
                    })
                    .setCancelable(false)
                    .create();
        }
        // The overlay window type lets the dialog appear over other apps even when context is not
        // an activity. It requires the draw-over-other-apps permission.
        authorizeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        authorizeDialog.setEnableImmersive(false);
        authorizeDialog.show();
    }

    /**
     * Shows a retry prompt after a failed connection. A group code below 3 shows only a version
     * toast instead. For example, code 2 closes earlier dialogs through dismissAll, shows the
     * toast and leaves no dialog on screen.
     */
    public void showConnectFailDialog(IdmPcGroupInfo group, Context context) {
        dismissAll();
        MirrorLogger.debug3(TAG,"showConnectFailDialog");

        int version = group.getCode();
        MirrorLogger.debug3(TAG, "group version " + version);
        if (version < 3) {
            ToastUtils.showLongToastResId(R.string.mirror_version_illegal);
            return;
        }

        connectFailDialog = new AlertDialog.Builder(context, R.style.Theme_Mirror_AlertDialog_3_2)
                .setTitle(R.string.connect_error_title)
                .setMessage(context.getString(R.string.qr_connect_error))
                .setPositiveButton(R.string.qr_connect_error_reconnect, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showConnectFailDialog retry");
                    // Retry launches the scanner action. NEW_TASK is set because context may not
                    // be an activity.
                    Intent intent = new Intent("miui.intent.action.scanner");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showConnectFailDialog cancel");
                })
                .setCancelable(false)
                .create();
        connectFailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        connectFailDialog.setEnableImmersive(false);
        connectFailDialog.show();
    }

    /**
     * Returns without touching anything while an authorization prompt is visible. A code below 3
     * still closes the other dialogs and then shows only the version toast. Cancel calls
     * disconnectDevice for this same connection.
     */
    public void showConnectingDialog(Context context, final ConnectionInfo connection) {
        MirrorLogger.debug3(TAG,"showConnectingDialog");
        if (authorizeDialog != null && authorizeDialog.isShowing()) {
            MirrorLogger.debug3(TAG, "Authorized Dialog is showing");
            return;
        }

        dismissAll();

        // The cast requires connection to also be an IdmInfoBase. Any other implementation throws
        // ClassCastException here.
        int version = ((IdmInfoBase) connection).getCode();
        MirrorLogger.debug3(TAG, "group version " + version);
        if (version < 3) {
            ToastUtils.showLongToastResId(R.string.mirror_version_illegal);
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.content_connecting, null, false);
        connectingDialog = new AlertDialog.Builder(context, R.style.Theme_Mirror_AlertDialog_3_2)
                .setView(view)
                .setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                    MirrorLogger.debug3(TAG, "showConnectingDialog cancel");
                    ConnectionHelper.getInstance().disconnectDevice(connection);
                })
                .setCancelable(false)
                .create();

        connectingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        connectingDialog.setEnableImmersive(false);
        connectingDialog.show();
    }

    /**
     * When called off the main thread, this method reposts itself there, so the dialog is always
     * built and shown on the main thread. Both buttons continue with connectTo. OK also opens the
     * invisible-mode settings screen first.
     */
    public void showInvisibleModeDialog(Context context, TerminalGroup connection, Terminal terminal) {
        if (!MiscUtils.isMainThread()) {
            Mirror.runOnMainThread(() -> showInvisibleModeDialog(context, connection, terminal));
            return;
        }

        dismissAll();
        MirrorLogger.debug3(TAG,"showInvisibleModeDialog");

        invisibleModeDialog = new AlertDialog.Builder(context, R.style.Theme_Mirror_AlertDialog_3_2)
                .setTitle(R.string.invisible_mode_title)
                .setMessage(R.string.invisible_mode_description)
                .setPositiveButton(R.string.invisible_mode_ok, (dialog, which) -> {
                    MirrorLogger.debug3(TAG,"showInvisibleModeDialog ok");
                    invisibleModeDialog = null;

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName componentName = new ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.settings.InvisibleModeActivity");
                    intent.setComponent(componentName);
                    context.startActivity(intent);

                    // A null connection or terminal means only the settings screen opens, with no
                    // connection attempt afterwards.
                    if (connection != null && terminal != null) {
                        ConnectionHelper.getInstance().connectTo(connection, terminal);
                    }
                })
                .setNegativeButton(R.string.invisible_mode_not_now, (dialog, which) -> {
                    MirrorLogger.debug3(TAG,"showInvisibleModeDialog refuse");
                    invisibleModeDialog = null;
                    if (connection != null && terminal != null) {
                        ConnectionHelper.getInstance().connectTo(connection, terminal);
                    }
                })
                .setCancelable(false)
                .create();

        invisibleModeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        invisibleModeDialog.setEnableImmersive(false);
        invisibleModeDialog.show();
    }

    /**
     * Rebuilds the prompt with new arguments only while one is visible. The dismissAll call inside
     * showInvisibleModeDialog closes the old prompt first, so only the new one remains.
     */
    public void refreshInvisibleModeDialog(Context context, TerminalGroup connection, Terminal terminal) {
        if (invisibleModeDialog != null && invisibleModeDialog.isShowing()) {
            showInvisibleModeDialog(context, connection, terminal);
        }
    }

}
