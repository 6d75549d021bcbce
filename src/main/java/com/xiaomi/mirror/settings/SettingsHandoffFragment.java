/*
 * Builds the settings screen for the handoff feature: a checkbox turns handoff on or off, and a
 * second row shows either the Bluetooth or connection state or the name of the connected device.
 * onCreatePreferences inflates and binds the rows, registers a Bluetooth receiver whose listener
 * rewrites the state row's text, and reads the stored enable flag. The checkbox toggle and the
 * external callbacks onHandOffStateChanged and onMirrorStatusChanged all run updateTerminal and
 * then updateShowContent. Those two rebuild the rows from the shared fields mIsHandOffEnable and
 * mAndroidTerminal. The receiver registered here is released in onDestroy.
 */
package com.xiaomi.mirror.settings;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.settings.helper.IMirrorStatusControl;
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

public class SettingsHandoffFragment extends PreferenceFragment implements IMirrorStatusControl,
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static final String TAG = "SettingsHandoffFragment";
    public static final String KEY_HANDOFF = "pref_key_handoff";
    public static final String KEY_HANDOFF_DEVICE = "pref_key_handoff_device";
    public static final String KEY_HANDOFF_DEVICE_NAME = "pref_key_handoff_device_name";
    public static final String KEY_PRIVACY_POLICY = "pref_key_privacy_policy";

    /**
     * Connected terminal from the connection manager, or null; non-null together with handoff
     * enabled switches the screen from the state row to the device-name row.
     */
    public Terminal mAndroidTerminal;
    public CheckBoxPreference mHandoffEnable;
    public TextPreference mHandoffDeviceState;
    public TextPreference mHandoffDeviceName;
    public Preference mPrivacyPolicy;
    public PreferenceCategory mPrivacyCategory;
    public BluetoothStatusReceiver mBluetoothStatusReceiver;
    public AlertDialog mAlertDialog;

    /**
     * Single value behind the checkbox, set from shared preferences on creation, then by the
     * user's toggle or by onHandOffStateChanged.
     */
    public boolean mIsHandOffEnable;
    /**
     * Decided once in onCreatePreferences; it picks both the title and the click target of the
     * privacy row.
     */
    public boolean mIsSupportShowSystemAppPermission;

    public static SettingsHandoffFragment initialize() {
        return new SettingsHandoffFragment();
    }

    // Asks the user to turn on Bluetooth, unless the dialog is already showing
    private void openBT() {
        // Keeps at most one dialog on screen; the dismiss listener clears mAlertDialog so the next
        // call can build a fresh one.
        Dialog dialog = mAlertDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        Logs.d(TAG,"openWifi dialog");
        // The builder gets the instance from Mirror.getInstance() rather than this fragment's
        // context, so the window is given the overlay type before show().
        mAlertDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                .setTitle(R.string.pad_settings_bluetooth_enable_title)
                .setMessage(R.string.pad_settings_bluetooth_enable_summary)
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                })
                .setPositiveButton(R.string.ok, (dialog12, which) -> {
                    // Both callbacks are empty; the state row's text changes when
                    // mBTStatusListener hears the Bluetooth state change, not here.
                    SensorController.openBT(new SensorController.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                })
                .setOnDismissListener((dialog13) -> mAlertDialog = null)
                .create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mAlertDialog.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_handoff, rootKey);
        mIsSupportShowSystemAppPermission = PrivacyUtils.isSupportShowSystemAppPermission(getContext());
        mPrivacyPolicy = findPreference(KEY_PRIVACY_POLICY);
        if (mIsSupportShowSystemAppPermission) {
            mPrivacyPolicy.setTitle(R.string.settings_permission_description);
        } else {
            mPrivacyPolicy.setTitle(R.string.settings_privacy_policy);
        }

        boolean isPad = DeviceUtils.isPadDevice();

        // A new receiver is created and registered each time preferences are built; onDestroy
        // removes the listener and unregisters it.
        mBluetoothStatusReceiver = new BluetoothStatusReceiver();
        mBluetoothStatusReceiver.register(Mirror.getInstance());
        mBluetoothStatusReceiver.addListener(mBTStatusListener);

        mHandoffEnable = (CheckBoxPreference) findPreference(KEY_HANDOFF);
        mHandoffEnable.setOnPreferenceChangeListener(this);
        // isPad picks the opposite device's summary: a pad shows the phone handoff text and any
        // other device shows the pad handoff text.
        mHandoffEnable.setSummary(isPad ?
                R.string.pad_settings_phone_handoff_summary : R.string.pad_settings_pad_handoff_summary);

        mHandoffDeviceState = (TextPreference) findPreference(KEY_HANDOFF_DEVICE);
        mHandoffDeviceState.setOnPreferenceClickListener(this);

        mHandoffDeviceName = (TextPreference) findPreference(KEY_HANDOFF_DEVICE_NAME);

        mPrivacyCategory = (PreferenceCategory) findPreference("pref_key_privacy_policy_group");
        mPrivacyCategory.setVisible(false);

        mPrivacyPolicy.setOnPreferenceClickListener(this);

        // updateTerminal must run before updateShowContent, because the latter reads
        // mAndroidTerminal to choose which row to show.
        mIsHandOffEnable = SharedPreferencesUtils.isPadHandOffEnabled(Mirror.getInstance());
        updateTerminal();
        updateShowContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreatePreferences so Bluetooth changes stop writing to
        // this fragment's preferences.
        mBluetoothStatusReceiver.removeListener(mBTStatusListener);
        mBluetoothStatusReceiver.unregister(Mirror.getInstance());
    }

    /**
     * Changes only the state row's text, never its visibility, which stays under
     * updateShowContent.
     */
    public BluetoothStatusReceiver.StateListener mBTStatusListener = new BluetoothStatusReceiver.StateListener() {
        @Override
        public void onOff() {
            mHandoffDeviceState.setText(R.string.pad_settings_handoff_enable_bluetooth);
        }

        @Override
        public void onOn() {
            mHandoffDeviceState.setText(R.string.pad_settings_handoff_disconnect);
        }
    };

    /**
     * Two cases: with no terminal or with handoff off, the state row is visible only when handoff
     * is enabled, and its text follows Bluetooth; otherwise the name row replaces it. Example:
     * enabled, no terminal, Bluetooth off gives a visible state row asking to enable Bluetooth.
     */
    private void updateShowContent() {
        // setChecked does not run the change listener, so syncing from a callback does not
        // re-enter onPreferenceChange.
        mHandoffEnable.setChecked(mIsHandOffEnable);
        if (mAndroidTerminal == null || !mIsHandOffEnable) {
            mHandoffDeviceState.setVisible(mIsHandOffEnable);
            mHandoffDeviceName.setVisible(false);
            if (SensorController.isBTEnable()) {
                mHandoffDeviceState.setText(R.string.pad_settings_handoff_disconnect);
            } else {
                mHandoffDeviceState.setText(R.string.pad_settings_handoff_enable_bluetooth);
            }
        } else {
            mHandoffDeviceState.setVisible(false);
            mHandoffDeviceName.setVisible(true);
            mHandoffDeviceName.setText(mAndroidTerminal.getDisplayName());
        }
    }

    /**
     * If the manager is null, mAndroidTerminal keeps its previous value instead of becoming null.
     */
    private void updateTerminal() {
        if (ConnectionManagerImpl.get() != null) {
            mAndroidTerminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // A state-row click opens the Bluetooth dialog when Bluetooth is off; when it is on, it
        // only shows a toast.
        if (KEY_HANDOFF_DEVICE.equals(key)) {
            if (!SensorController.isBTEnable()) {
                openBT();
            } else {
                ToastUtils.show(R.string.pad_settings_handoff_enable_disconnect);
            }
        } else if (KEY_PRIVACY_POLICY.equals(key)) {
            if (mIsSupportShowSystemAppPermission) {
                // Opens the system permission editor for this app's package name, sent only to the
                // named security-center package.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                intent.putExtra("extra_pkgname", "com.xiaomi.mirror");
                intent.setPackage("com.miui.securitycenter");
                startActivity(intent);
            } else {
                // Locale.toString gives a form such as "en_US"; it and the region fill the two
                // placeholders of the privacy URL string.
                String language = Locale.getDefault().toString();
                String region = Build.getRegion();
                Uri uri = Uri.parse(getContext().getString(R.string.privacy_policy_url, region, language));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        }
        // Every click is reported as handled, including keys matched by neither branch.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (KEY_HANDOFF.equals(preference.getKey())) {
            Logs.d(TAG,"onPreferenceChange KEY_HANDOFF" + " value=" +newValue);
            // The cast holds because only the checkbox registers this listener, and it supplies a
            // Boolean.
            mIsHandOffEnable = (Boolean) newValue;
            // The connection side is told only when the service exists, but the screen is
            // refreshed either way.
            if (Mirror.getService() != null) {
                ConnectionHelper.getInstance().onLocalPadHandOffChanged(mIsHandOffEnable);
            }
            updateTerminal();
            updateShowContent();
        }
        // Returning true lets the checkbox store the new checked state.
        return true;
    }

    @Override
    public void onHandOffStateChanged(boolean enabled) {
        // Callbacks can arrive while the fragment is detached, when its preferences must not be
        // touched. Otherwise the enabled argument is stored in mIsHandOffEnable.
        if (!isAdded()) {
            return;
        }
        mIsHandOffEnable = enabled;
        updateTerminal();
        updateShowContent();
    }

    @Override
    public void onMirrorStatusChanged(boolean connected) {
        // Same detached-fragment guard as above; a status change refreshes the terminal but leaves
        // the enable flag as it is.
        if (!isAdded()) {
            return;
        }
        updateTerminal();
        updateShowContent();
    }
}
