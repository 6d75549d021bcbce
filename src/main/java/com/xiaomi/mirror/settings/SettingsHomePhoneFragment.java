/*
 * Builds the phone or pad settings screen for handoff, NFC transfer and the privacy entry, and
 * keeps the handoff rows in step with the local switch, Bluetooth state and the connected Android
 * terminal. onCreatePreferences looks up the preferences and registers a Bluetooth receiver and a
 * handoff receiver with their listeners; onDestroy removes both again, so these two methods must
 * stay paired. Each path in this class that changes the switch or connection state calls
 * updateTerminal and then updateShowContent, which reads mIsHandOffEnable and mAndroidTerminal to
 * choose which handoff row shows. Switch changes and screen visits are also sent as report events
 * whose id depends on whether the device is a pad.
 */
package com.xiaomi.mirror.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import app.report.MiReportUtils;
import com.xiaomi.mirror.settings.helper.IMirrorStatusControl;
import com.xiaomi.mirror.settings.nfc.NFCGuideActivity;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.PrivacyUtils;
import com.xiaomi.mirror.utils.SensorController;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import java.util.Locale;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

public class SettingsHomePhoneFragment extends PreferenceFragment
        implements IMirrorStatusControl, Preference.OnPreferenceClickListener
        , Preference.OnPreferenceChangeListener {

    public static final String TAG = "SettingsHomePhoneFragment";
    public static final String KEY_PRIVACY_POLICY = "pref_key_privacy_policy";
    //Handoff relative
    public static final String KEY_HANDOFF = "pref_key_handoff";
    //current device
    public static final String KEY_HANDOFF_DEVICE = "pref_key_handoff_device";
    public static final String KEY_HANDOFF_DEVICE_NAME = "pref_key_handoff_device_name";
    //自动传递
    public boolean mIsHandOffEnable;

    public CheckBoxPreference mHandoffEnable;
    public TextPreference mHandoffDeviceState;
    public TextPreference mHandoffDeviceName;

    /**
     * Connected Android terminal from the connection manager; null means no device, which keeps
     * the device-name row hidden. In this class only updateTerminal writes it.
     */
    public Terminal mAndroidTerminal;

    /**
     * Decides both the privacy row's title and what clicking that row opens, so the title and the
     * action always match.
     */
    public boolean mIsSupportShowSystemAppPermission;
    public Preference mPrivacyPolicy;
    /**
     * Bluetooth prompt currently on screen, or null; its dismiss listener clears it, so openBT can
     * tell whether one is already showing.
     */
    public AlertDialog mAlertDialog;

    public static final String KEY_NFC_TRANSFER = "pref_key_nfc_transfer";

    public HandoffReceiver mHandoffReceiver;
    public BluetoothStatusReceiver mBluetoothStatusReceiver;

    public static SettingsHomePhoneFragment initialize() {
        return new SettingsHomePhoneFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_phone_home, rootKey);

        mIsSupportShowSystemAppPermission = PrivacyUtils.isSupportShowSystemAppPermission(getContext());

        mPrivacyPolicy = findPreference(KEY_PRIVACY_POLICY);
        if (mIsSupportShowSystemAppPermission) {
            mPrivacyPolicy.setTitle(R.string.settings_permission_description);
        } else {
            mPrivacyPolicy.setTitle(R.string.settings_privacy_policy);
        }

        boolean isPad = DeviceUtils.isPadDevice();
        mBluetoothStatusReceiver = new BluetoothStatusReceiver();
        // Registered on the application instance rather than the fragment's context, so onDestroy
        // must unregister it with that same instance.
        mBluetoothStatusReceiver.register(Mirror.getInstance());
        mBluetoothStatusReceiver.addListener(mBTStatusListener);
        mHandoffReceiver = new HandoffReceiver();
        mHandoffReceiver.register();
        mHandoffReceiver.addListener(mHandoffListener);
        mHandoffEnable = findPreference(KEY_HANDOFF);
        mHandoffEnable.setOnPreferenceChangeListener(this);
        mHandoffEnable.setSummary(isPad ? R.string.pad_settings_current_device_tip : R.string.phone_settings_current_device_tip);
        mHandoffEnable.setTitle(isPad ? R.string.settings_pad_handoff_title : R.string.settings_phone_handoff_title);
        mHandoffDeviceState = findPreference(KEY_HANDOFF_DEVICE);
        mHandoffDeviceState.setOnPreferenceClickListener(this);
        mHandoffDeviceName = findPreference(KEY_HANDOFF_DEVICE_NAME);

        mPrivacyPolicy.setOnPreferenceClickListener(this);

        // The checkbox state comes from this stored value, applied by updateShowContent below,
        // rather than from the preference's own saved value.
        mIsHandOffEnable = SharedPreferencesUtils.isPadHandOffEnabled(Mirror.getInstance());
        Preference nfcPreference = findPreference(KEY_NFC_TRANSFER);
        if (nfcPreference != null) {
            // Without embedded NFC the entry is hidden and gets no click listener, so
            // onPreferenceClick never sees its key on such devices.
            if (!DeviceUtils.isEmbeddedNFCDevice()) {
                nfcPreference.setVisible(false);
            } else {
                nfcPreference.setOnPreferenceClickListener(this);
            }
        }

        updateTerminal();
        updateShowContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mBluetoothStatusReceiver.removeListener(mBTStatusListener);
        mBluetoothStatusReceiver.unregister(Mirror.getInstance());
        mHandoffReceiver.removeListener(mHandoffListener);
        mHandoffReceiver.unregister();
    }

    /**
     * With the switch on and a terminal present, only the device-name row shows. Otherwise the
     * device-state row shows exactly when the switch is on, asking to enable Bluetooth if it is
     * off. Example: switch on, no terminal, Bluetooth off gives a visible state row with the
     * enable-Bluetooth text and a hidden name row.
     */
    private void updateShowContent() {
        Logs.d(TAG, "updateShowContent " + (mAndroidTerminal == null ? "null" : mAndroidTerminal.getDisplayName()));

        mHandoffEnable.setChecked(mIsHandOffEnable);

        if (mAndroidTerminal != null && mIsHandOffEnable) {
            mHandoffDeviceState.setVisible(false);
            mHandoffDeviceName.setVisible(true);
            mHandoffDeviceName.setText(mAndroidTerminal.getDisplayName());
        } else {
            mHandoffDeviceState.setVisible(mIsHandOffEnable);
            mHandoffDeviceName.setVisible(false);
            if (!SensorController.isBTEnable()) {
                mHandoffDeviceState.setText(R.string.settings_handoff_enable_bluetooth);
            } else {
                mHandoffDeviceState.setText(R.string.pad_settings_handoff_disconnect);
            }
        }
    }

    private void updateTerminal() {
        // When no connection manager exists the previous terminal is kept, not reset to null.
        if (ConnectionManagerImpl.get() != null) {
            mAndroidTerminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // The device-state row opens the Bluetooth prompt only while Bluetooth is off; with
        // Bluetooth on it just shows a toast.
        if (KEY_HANDOFF_DEVICE.equals(key)) {
            if (!SensorController.isBTEnable()) {
                openBT();
            } else {
                ToastUtils.show(R.string.pad_settings_handoff_enable_disconnect);
            }
        } else if (KEY_NFC_TRANSFER.equals(key)) {
            startActivity(new Intent(getContext(), NFCGuideActivity.class));
        } else if (KEY_PRIVACY_POLICY.equals(key)) {
            // With system permission display supported, the security center's permission editor
            // opens for this package; otherwise the policy page URL is formatted from a string
            // resource with the region and the default locale string, such as en_US.
            if (mIsSupportShowSystemAppPermission) {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                intent.putExtra("extra_pkgname", "com.xiaomi.mirror");
                intent.setPackage("com.miui.securitycenter");
                startActivity(intent);
            } else {
                Locale locale = Locale.getDefault();
                String language = locale.toString();
                String region = Build.getRegion();
                Uri uri = Uri.parse(getContext().getString(R.string.privacy_policy_url, region, language));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
            return true;
        }
        // Every click is reported as handled, including keys not matched above.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (KEY_HANDOFF.equals(preference.getKey())) {
            Logs.d(TAG, "onPreferenceChange KEY_HANDOFF value=" + newValue);
            // The cached flag and rows are updated before returning true; the connection helper is
            // told only when the mirror service is running.
            mIsHandOffEnable = (boolean) newValue;
            if (Mirror.getService() != null) {
                ConnectionHelper.getInstance().onLocalPadHandOffChanged(mIsHandOffEnable);
            }
            updateTerminal();
            updateShowContent();

        }
        // The report uses the cached flag, which for the handoff switch already holds the new
        // value; the event id is chosen by pad or phone.
        String status = mIsHandOffEnable ? "开启" : "关闭";
        MiReportUtils.reportTipWithExtra("click"
                , DeviceUtils.isPadDevice() ? "758.8.3.1.21285" : "758.8.1.1.21239"
               , "after_click_status", status);
        return true;
    }

    private void openBT() {
        // Returns early while a prompt is showing, so repeated clicks do not stack dialogs.
        if (mAlertDialog != null && mAlertDialog.isShowing()) return;
        Logs.d(TAG, "openWifi dialog");
        // Because the dialog is built on the application instance rather than an activity, its
        // window is given the application overlay type before show. The positive button asks
        // SensorController to turn Bluetooth on and ignores the result; the text change comes from
        // the Bluetooth listener.
        mAlertDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                .setTitle(R.string.pad_settings_bluetooth_enable_title)
                .setMessage(R.string.settings_bluetooth_enable_summary)
                .setNegativeButton(R.string.cancel, (dialog, which) -> { })
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    SensorController.openBT(new SensorController.Callback() {
                        @Override
                        public void onSuccess() { }
                        @Override
                        public void onFailure() { }
                    });
                })
                .setOnDismissListener(dialog -> mAlertDialog = null)
                .create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mAlertDialog.show();
    }

    @Override
    public void onMirrorStatusChanged(boolean on) {
        // Callbacks are ignored while the fragment is not added to an activity, when its
        // preferences have no host screen.
        if (isAdded()) {
            updateTerminal();
            updateShowContent();
        }
    }

    @Override
    public void onHandOffStateChanged(boolean enable) {
        if (isAdded()) {
            updateTerminal();
            updateShowContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //曝光点
        String status = mIsHandOffEnable ? SensorController.isBTEnable() ? (mAndroidTerminal == null ? "没有设备" : "设备已连") : "蓝牙未开" : "开关关闭";
        // The status label checks in order: switch off, then Bluetooth off, then no terminal, else
        // connected. It uses the terminal last fetched by updateTerminal, which onResume does not
        // refresh.
        MiReportUtils.reportTipWithExtra("expose"
                , DeviceUtils.isPadDevice() ? "758.8.3.1.21284" : "758.8.1.1.21237"
                , "connect_status"
                , status);
    }

    /**
     * A non-initial on event sets the cached flag, tells the connection helper when the service
     * runs, and refreshes the rows; off events only log, so the cached flag keeps its value.
     */
    public HandoffReceiver.StatusChangedListener mHandoffListener = new HandoffReceiver.StatusChangedListener() {
        @Override
        public void statusOn(boolean onInit) {
            if (!onInit) {
                mIsHandOffEnable = true;
                if (Mirror.getService() != null) {
                    ConnectionHelper.getInstance().onLocalPadHandOffChanged(true);
                }
                updateTerminal();
                updateShowContent();
            }
        }

        @Override
        public void statusOff(boolean onInit) {
            if (!onInit) {
                Logs.d(TAG,"off");
            }
        }
    };

    /**
     * Only rewrites the device-state text when Bluetooth toggles; visibility is left to
     * updateShowContent, and onDestroy removes this listener.
     */
    public BluetoothStatusReceiver.StateListener mBTStatusListener = new BluetoothStatusReceiver.StateListener() {
        @Override
        public void onOn() {
            mHandoffDeviceState.setText(R.string.pad_settings_handoff_disconnect);
        }

        @Override
        public void onOff() {
            mHandoffDeviceState.setText(R.string.settings_handoff_enable_bluetooth);
        }
    };
}
