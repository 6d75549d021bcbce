/*
 * Builds the phone and pad home settings screen from an XML preference resource and keeps it in
 * step with the connection state. onCreatePreferences looks up the rows and drops either the home
 * image or the handoff category, depending on pad support. It wires the click and change listeners
 * and starts the device-name tracker, which onDestroy stops. onResume and both status callbacks
 * first refresh the cached Terminal fields through updateTerminal and then redraw through
 * updateShowContent, which reads those fields, so that order matters. Clicks open other settings
 * activities, the privacy page or the scanner, and the DND checkbox saves its setting only while
 * another device is connected.
 */
package com.xiaomi.mirror.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.settings.helper.DndModeHelper;
import com.xiaomi.mirror.settings.helper.IMirrorStatusControl;
import com.xiaomi.mirror.settings.helper.MirrorDeviceNameTracker;
import com.xiaomi.mirror.settings.helper.ScannerHelper;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.PrivacyUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.util.Locale;

import miui.os.Build;

import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

public class SettingsHomeFragment extends PreferenceFragment
        implements IMirrorStatusControl, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static final String TAG = "SettingsHomeFragment";
    public static final String KEY_PRIVACY_POLICY = "pref_key_privacy_policy";

    public static final String KEY_PC_USE = "pref_key_pc_use";
    public static final String KEY_PC_TRUSTED = "pref_key_pc_trusted";
    public static final String KEY_PC_HISTORY = "pref_key_pc_history";
    public static final String KEY_PC_DND_ENABLE = "pref_key_pc_dnd_enable";
    public static final String KEY_PHONE_HANDOFF = "pref_key_phone_handoff";

    public static final String KEY_HOME_DEVICE_LAYOUT = "pref_key_home_device_layout";
    public static final String KEY_SCANNER_LAYOUT = "pref_key_scanner_layout";
    public static final String KEY_HOME_IMAGE = "pref_key_home_image";
    /**
     * Key of the category holding the handoff row; the category is removed from the screen on
     * devices without pad support.
     */
    public static final String KEY_HANDOFF_CATEGORFY= "pref_key_connect_phone";

    public SettingsHomeImagePreference mHomeImage;
    public Preference mPrivacyPolicy;
    /**
     * Set once in onCreatePreferences; it decides both the privacy row's title and what tapping
     * that row opens.
     */
    public boolean mIsSupportShowSystemAppPermission;
    public SettingsHomeDevicePreference mDevicePreferenceLayout;
    public Preference mScannerPreferenceLayout;
    public CheckBoxPreference mMirrorDndEnable;
    public TextPreference mHandoffState;
    public PreferenceCategory mHandoffCategory;
    public static SettingsHomeFragment initialize() {
        return new SettingsHomeFragment();
    }

    /**
     * The three Terminal fields are filled only by updateTerminal and may be null when the
     * connection manager reports no such terminal.
     */
    public Terminal mAndroidTerminal;
    public Terminal mTerminal;

    public Terminal mPCTerminal;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_home, rootKey);
        PreferenceGroup prefScreen = getPreferenceScreen();

        mIsSupportShowSystemAppPermission = PrivacyUtils.isSupportShowSystemAppPermission(getContext());
        mPrivacyPolicy = findPreference(KEY_PRIVACY_POLICY);
        if (mIsSupportShowSystemAppPermission) {
            mPrivacyPolicy.setTitle(R.string.settings_permission_description);
        } else {
            mPrivacyPolicy.setTitle(R.string.settings_privacy_policy);
        }

        mHandoffCategory = findPreference(KEY_HANDOFF_CATEGORFY);
        mHomeImage = findPreference(KEY_HOME_IMAGE);
        // With pad support the image row goes and the handoff row is wired; otherwise the whole
        // handoff category goes and mHandoffState stays null, which is why updateShowContent
        // touches it only under the same check.
        if (DeviceUtils.isSupportPad()) {
            prefScreen.removePreference(mHomeImage);

            mHandoffState = findPreference(KEY_PHONE_HANDOFF);
            // A pad shows the phone-handoff summary and any other pad-capable device shows the
            // pad-handoff summary.
            mHandoffState.setSummary(DeviceUtils.isPadDevice()
                    ? R.string.pad_settings_phone_handoff_summary
                    : R.string.pad_settings_pad_handoff_summary);
            mHandoffState.setOnPreferenceClickListener(this);
        } else {
            prefScreen.removePreference(mHandoffCategory);
        }

        findPreference(KEY_PC_USE).setOnPreferenceClickListener(this);
        findPreference(KEY_PC_TRUSTED).setOnPreferenceClickListener(this);
        findPreference(KEY_PC_HISTORY).setOnPreferenceClickListener(this);
        mPrivacyPolicy.setOnPreferenceClickListener(this);
        mMirrorDndEnable = findPreference(KEY_PC_DND_ENABLE);
        mMirrorDndEnable.setTitle(R.string.settings_feature_dnd_title);
        mMirrorDndEnable.setSummary(R.string.settings_feature_dnd_summary);
        // The checkbox starts from the stored auto-DND value, so the screen reflects what was last
        // saved rather than what was last tapped.
        mMirrorDndEnable.setChecked(SharedPreferencesUtils.isDndModeAuto(getContext()));
        mMirrorDndEnable.setOnPreferenceChangeListener(this);
        mDevicePreferenceLayout = findPreference(KEY_HOME_DEVICE_LAYOUT);
        mScannerPreferenceLayout = findPreference(KEY_SCANNER_LAYOUT);
        mScannerPreferenceLayout.setOnPreferenceClickListener(this);
        // Tracking starts here and is undone in onDestroy, so each creation pairs with one
        // destroy.
        mDeviceNameTracker.startTracking(Mirror.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDeviceNameTracker.stopTracking(Mirror.getInstance());
    }

    @Override
    public void onHandOffStateChanged(boolean pcHandOffEnabled) {
        // Status callbacks can arrive while the fragment is detached; redrawing then would touch
        // preferences and resources without a host, so they are skipped.
        if (isAdded()) {
            updateTerminal();
            updateShowContent(pcHandOffEnabled);
        }
    }

    @Override
    public void onMirrorStatusChanged(boolean pcMirrorStatus) {
        if (isAdded()) {
            updateTerminal();
            updateShowContent(pcMirrorStatus);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if (KEY_PC_DND_ENABLE.equals(key)) {
            // The value is saved and DND applied only when the service is running and another
            // device is connected; otherwise nothing is stored, and the checkbox returns to the
            // saved value the next time onCreatePreferences runs.
            if (Mirror.getService() != null && ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
                SharedPreferencesUtils.setDndModeAuto(getContext(), (Boolean) newValue);
                DndModeHelper.enableDndMode(getContext(), (Boolean) newValue);
            }
        }

        // Returning true lets the preference accept the new value in every case, including keys
        // not handled above.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (KEY_PHONE_HANDOFF.equals(key)) {
            Intent intent = new Intent(getContext(), PortraitSettingsHandoffActivity.class);
            getContext().startActivity(intent);
        } else if (KEY_PC_USE.equals(key)) {
            Intent intent = new Intent(getContext(), SettingsFeatureActivity.class);
            getContext().startActivity(intent);
        } else if (KEY_PC_TRUSTED.equals(key)) {
            Intent intent = new Intent(getContext(), SettingsTrustedActivity.class);
            getContext().startActivity(intent);
        } else if (KEY_PC_HISTORY.equals(key)) {
            Intent intent = new Intent(getContext(), SettingsHistoryActivity.class);
            getContext().startActivity(intent);
        } else if (KEY_PRIVACY_POLICY.equals(key)) {
            if (mIsSupportShowSystemAppPermission) {
                // Opens the system app-permission editor for this app's package instead of a web
                // page when that screen is supported.
                final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                intent.putExtra("extra_pkgname", "com.xiaomi.mirror");
                intent.setPackage("com.miui.securitycenter");
                startActivity(intent);
            } else {
                // The URL resource is formatted with the region as its first argument and the
                // locale string as its second, e.g. a region code followed by "en_US" for a US
                // English locale.
                String language = Locale.getDefault().toString();
                String countryCode = Build.getRegion();
                Uri uri = Uri.parse(getContext().getString(R.string.privacy_policy_url, countryCode, language));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        } else if (KEY_SCANNER_LAYOUT.equals(key)) {
            // The scanner needs a live activity, so the tap is ignored while the fragment is
            // detached or its activity is finishing.
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                ScannerHelper.startBarcodeScanner(getActivity());
            }
        }
        return true;
    }

    /**
     * A known PC terminal shows the DND and device rows and hides the scanner; without one the
     * reverse applies. The flag only decides whether the name and disconnect action are refreshed,
     * and an empty PC name leaves the previous ones in place.
     */
    private void updateShowContent(boolean pcMirrorStatus) {
        if (mPCTerminal != null) {
            mMirrorDndEnable.setVisible(true);
            mDevicePreferenceLayout.setVisible(true);
            mScannerPreferenceLayout.setVisible(false);
            if (pcMirrorStatus) {
                String pcName = mPCTerminal.getDisplayName();
                if (!TextUtils.isEmpty(pcName)) {
                    mDevicePreferenceLayout.setBossName(pcName);
                    // The disconnect action does nothing when the service is not running.
                    mDevicePreferenceLayout.setAction(getText(R.string.settings_home_device_disconnect), view -> {
                        if (Mirror.getService() != null) {
                            ConnectionHelper.getInstance().onExitPCGroupAndSendMsg();
                            Logs.d(TAG, "settings, user perform disconnect... ...");
                        }
                    });
                }
            }
        } else {
            mMirrorDndEnable.setVisible(false);
            mDevicePreferenceLayout.setVisible(false);
            mScannerPreferenceLayout.setVisible(true);
        }

        // Handoff text priority: a connected Android terminal's name, else the own terminal's
        // pad-handoff flag (enabled shows the disconnect text), else the disabled text.
        if (DeviceUtils.isSupportPad()) {
            if (mAndroidTerminal != null) {
                mHandoffState.setText(mAndroidTerminal.getDisplayName());
            } else if (mTerminal != null) {
                mHandoffState.setText(mTerminal.isPadHandOffEnabled()
                        ? R.string.pad_settings_handoff_disconnect
                        : R.string.pad_settings_handoff_disable);
            } else {
                mHandoffState.setText(R.string.pad_settings_handoff_disable);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connection status comes from ConnectionHelper when the service exists, otherwise from
        // the mirror manager's isWorking.
        boolean isWrking = false;
        if (Mirror.getService() != null) {
            isWrking = ConnectionHelper.getInstance().hasOtherConnectedDevice();
        } else {
            isWrking = Mirror.getInstance().getIMirrorManager().isWorking();
        }
        updateTerminal();
        updateShowContent(isWrking);
    }

    private void updateTerminal() {
        // When no connection manager exists the fields keep their previous values instead of being
        // cleared.
        if (ConnectionManagerImpl.get() != null) {
            mAndroidTerminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
            mPCTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
            mTerminal = ConnectionManagerImpl.get().myTerminal();
        }
    }

    /**
     * Pushes renamed device names into the device row; empty names are ignored so the shown name
     * is never blanked.
     */
    public MirrorDeviceNameTracker mDeviceNameTracker = new MirrorDeviceNameTracker() {
        @Override
        public void onDeviceNameChanged(String name) {
            if (!TextUtils.isEmpty(name)) {
                mDevicePreferenceLayout.setBossName(name);
            }
        }
    };
}
