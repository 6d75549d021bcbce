/*
 * Shows a guide dialog inviting the user to set up trust with a remote device, with the wording
 * chosen by fingerprint availability and by whether the device is a pad. Two entry points gate the
 * shared showDialog. show displays the guide once per device, tracked by a first-lock preference,
 * and needs canBind. showIfNeeded allows up to two displays per device through a stored counter.
 * Button presses and cancellation are reported as clicks, and each showing is reported as an
 * exposure.
 */
package app.authui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;

import miuix.appcompat.app.AlertDialog;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import app.message3.LyraUtils;

public class TrustGuideDialog {
    public AlertDialog dialog;

    public final String buildMessage(Context context, String deviceId) {
        boolean isFingerprintAvailable = RemoteTrustManager.getInstance().isFingerprintAvailable();
        Resources resources = context.getResources();
        String deviceDisplayName = LyraUtils.getDeviceDisplayName(deviceId);
        // There are four texts, from fingerprint available or not crossed with pad or not. Only
        // the pad variants insert the device's display name.
        if (isFingerprintAvailable) {
            return DeviceUtils2.isPad() ? resources.getString(R.string.trust_guide_dialog_text, deviceDisplayName) : resources.getString(R.string.trust_guide_dialog_text_2);
        }
        return DeviceUtils2.isPad() ? resources.getString(R.string.trust_guide_dialog_text_3, deviceDisplayName) : resources.getString(R.string.trust_guide_dialog_text_4);
    }

    public final String buildTitle(Context context) {
        if (RemoteTrustManager.getInstance().isFingerprintAvailable()) {
            return context.getString(DeviceUtils2.isPad() ? R.string.trust_guide_dialog_text_5 : R.string.trust_guide_dialog_text_6);
        }
        return context.getString(DeviceUtils2.isPad() ? R.string.trust_guide_dialog_text_7 : R.string.trust_guide_dialog_text_8);
    }

    public final boolean shouldShow(Context context, String deviceId) {
        return SharedPreferencesUtils.isFirstCrossLock(context, deviceId);
    }

    public void dismiss() {
        Dialog alertDialog = this.dialog;
        // Dismisses only a dialog that is showing. A null or already hidden dialog is a no-op.
        if (alertDialog != null && alertDialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        Dialog dialog = this.dialog;
        return dialog != null && dialog.isShowing();
    }

    public final void markShown(Context context, String deviceId) {
        SharedPreferencesUtils.setFirstCrossLock(context, deviceId);
    }

    public void show(Context context, String deviceId, DialogInterface.OnClickListener onClickListener) {
        boolean shouldShow = shouldShow(context, deviceId);
        boolean canBind = RemoteTrustManager.getInstance().canBind();
        MirrorLogger.debug3("TrustGuideDialog", "show: deviceId: " + deviceId + ", showFlag: " + shouldShow + ", canBind: " + canBind);
        if (shouldShow && canBind) {
            // The flag is stored before the dialog is built, so the guide counts as shown even if
            // it never appears.
            markShown(context, deviceId);
            // No dismiss callback is passed on this path.
            showDialog(context, deviceId, onClickListener, null);
        }
    }

    /**
     * onClickListener runs only for the positive button, before the click is reported. Negative
     * and cancel both report false. onDismiss runs on every dismissal with which=0.
     */
    public final void showDialog(Context context, String deviceId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onDismiss) {
        Mirror.runOnMainThread(() -> {
            this.dialog = new AlertDialog.Builder(context, R.style.alert_dialog_theme).setTitle(buildTitle(context)).setMessage(buildMessage(context, deviceId)).setPositiveButton(R.string.trust_guide_dialog_positive_button, (dialogInterface, i) -> {
                MirrorLogger.debug3("TrustGuideDialog", "dialog Positive");
                if (onClickListener != null) {
                    onClickListener.onClick(dialogInterface, i);
                }
                TrustReporter.reportClick(deviceId, true);
            }).setNegativeButton(R.string.trust_guide_dialog_negative_button, (dialogInterface, i) -> {
                MirrorLogger.debug3("TrustGuideDialog", "dialog Negatived");
                TrustReporter.reportClick(deviceId, false);
            }).setOnCancelListener(dialogInterface -> {
                MirrorLogger.debug3("TrustGuideDialog", "dialog canceled");
                TrustReporter.reportClick(deviceId, false);
            }).setOnDismissListener(dialogInterface -> {
                MirrorLogger.debug3("TrustGuideDialog", "dialog dismiss");
                if (onDismiss != null) {
                    onDismiss.onClick(dialogInterface, 0);
                }
            }).create();
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            this.dialog.show();
        });
        // Exposure is reported from the calling thread once the main-thread task is requested,
        // whether or not the dialog is visible yet.
        TrustReporter.reportHomeExpose(deviceId);
    }

    public boolean showIfNeeded(Context context, String deviceId, AuthPeer authPeer, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onDismiss) {
        int showCount = SharedPreferencesUtils.getCrossLockPhone2PhoneCount(context, deviceId);
        // Example: a stored count of 0 or 1 lets the dialog show and writes 1 or 2. Once the count
        // is 2, shownTwice is true and the dialog is not shown again for that device.
        boolean shownTwice = showCount > 1;
        // Binding must be allowed for this side: canBindForSide takes the peer's authenticated
        // flag and whether this is not a pad. isRemoteAllowUnset must also return true.
        boolean canBind = RemoteTrustManager.getInstance().canBindForSide(authPeer.isAuthenticated(), DeviceUtils2.isNotPad()) && RemoteTrustManager.getInstance().isRemoteAllowUnset();
        MirrorLogger.debug3("TrustGuideDialog", "show: deviceId: " + deviceId + ", isSubScreen: " + authPeer.isAuthenticated() + ", canBind: " + canBind + ", showCount:" + showCount);
        // isShowing prevents a second dialog while one is up. A false return means nothing was
        // shown and the count is unchanged.
        if (!canBind || shownTwice || isShowing()) {
            return false;
        }
        SharedPreferencesUtils.setCrossLockPhone2PhoneCount(context, deviceId, showCount + 1);
        showDialog(context, deviceId, onClickListener, onDismiss);
        return true;
    }
}
