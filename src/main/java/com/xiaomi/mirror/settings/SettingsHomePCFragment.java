/*
 * Builds the PC-side home settings screen, centered on a handoff checkbox and a row showing the
 * connected handoff device. The handoff flag has three writers: the stored preference at creation,
 * the checkbox's change callback, and the receiver listener for local status events. Each writer
 * notifies ConnectionHelper when the service runs and then calls updateTerminal before
 * updateShowContent. A HandoffReceiver is registered and given the listener in onCreatePreferences
 * and released in onDestroy. Clicks show a toast, open the history activity, or open the privacy
 * page or permission editor, as in the phone home screen.
 */
package com.xiaomi.mirror.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import app.report.MiReportUtils;
import com.xiaomi.mirror.settings.helper.IMirrorStatusControl;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.PrivacyUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import java.util.Locale;

import miui.os.Build;

import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

public class SettingsHomePCFragment extends PreferenceFragment
        implements IMirrorStatusControl, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static final String TAG = "SettingsHomePCFragment";
    public static final String KEY_HANDOFF = "pref_pc_key_handoff";
    public static final String KEY_GUIDE_PHONE_PC = "pref_key_guide_phone";
    public static final String KEY_GUIDE_PAD_PC = "pref_key_guide_pad";
    public static final String KEY_HANDOFF_DEVICE = "pref_key_handoff_device";
    public static final String KEY_HANDOFF_DEVICE_NAME = "pref_key_handoff_device_name";
    public static final String KEY_PC_HISTORY = "pref_key_pc_history";
    public static final String KEY_PRIVACY_POLICY = "pref_key_privacy_policy";

    public boolean mIsSupportShowSystemAppPermission;
    public Preference mPrivacyPolicy;

    public CheckBoxPreference mHandoffEnable;
    public SettingsHandoffGuidePadPCPreference mPadPCPreference;
    public SettingsHandoffGuidePhonePCPreference mPhonePCPreference;
    public TextPreference mHandoffDeviceState;
    public TextPreference mHandoffDeviceName;
    public Preference mPcHistory;
    /**
     * Owned by this fragment: created and registered in onCreatePreferences, and detached and
     * unregistered in onDestroy.
     */
    public HandoffReceiver mHandoffReceiver;
    /**
     * When no terminal is known, this flag decides whether the handoff device-state row is
     * visible.
     */
    public boolean mIsHandOffEnable;

    public static SettingsHomePCFragment initialize() {
        return new SettingsHomePCFragment();
    }

    /**
     * Filled by updateTerminal from the connection manager's PC terminal; null means no connected
     * device to name.
     */
    public Terminal mAndroidTerminal;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_pc_home, rootKey);
        mIsSupportShowSystemAppPermission = PrivacyUtils.isSupportShowSystemAppPermission(getContext());
        mPrivacyPolicy = findPreference(KEY_PRIVACY_POLICY);
        if (mIsSupportShowSystemAppPermission) {
            mPrivacyPolicy.setTitle(R.string.settings_permission_description);
        } else {
            mPrivacyPolicy.setTitle(R.string.settings_privacy_policy);
        }

        boolean isPadDevice = DeviceUtils.isPadDevice();

        // Registers first, then attaches the listener; onDestroy undoes the two steps in reverse
        // order.
        mHandoffReceiver = new HandoffReceiver();
        mHandoffReceiver.register();
        mHandoffReceiver.addListener(mHandoffListener);

        mHandoffEnable = findPreference(KEY_HANDOFF);
        mHandoffEnable.setOnPreferenceChangeListener(this);

        mPadPCPreference = findPreference(KEY_GUIDE_PAD_PC);
        mPhonePCPreference = findPreference(KEY_GUIDE_PHONE_PC);
        // Exactly one guide row is shown: the pad guide on pads and the phone guide elsewhere.
        if (isPadDevice) {
            mPadPCPreference.setVisible(true);
            mPhonePCPreference.setVisible(false);
        } else {
            mPadPCPreference.setVisible(false);
            mPhonePCPreference.setVisible(true);
        }

        mHandoffDeviceState = findPreference(KEY_HANDOFF_DEVICE);
        mHandoffDeviceState.setOnPreferenceClickListener(this);
        mHandoffDeviceName = findPreference(KEY_HANDOFF_DEVICE_NAME);

        mPcHistory = findPreference(KEY_PC_HISTORY);
        // The history row is hidden on pads but still gets the click listener.
        mPcHistory.setVisible(!isPadDevice);
        mPcHistory.setOnPreferenceClickListener(this);

        mPrivacyPolicy.setOnPreferenceClickListener(this);

        // The handoff state is loaded before the first draw so the device-state row's visibility
        // is right from the start.
        mIsHandOffEnable = SharedPreferencesUtils.isPcHandOffEnabled(Mirror.getInstance());
        updateTerminal();
        updateShowContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandoffReceiver.removeListener(mHandoffListener);
        mHandoffReceiver.unregister();
    }

    /**
     * Both callbacks act only on local-mode events and ignore all others.
     */
    public HandoffReceiver.StatusChangedListener mHandoffListener = new HandoffReceiver.StatusChangedListener() {
        @Override
        public void statusOn(boolean localMode) {
            if (localMode) {
                mIsHandOffEnable = true;
                if (Mirror.getService() != null) {
                    ConnectionHelper.getInstance().onLocalPcHandOffChanged(true);
                }
                // setChecked changes the box without going through onPreferenceChange, so the flag
                // and service update are done here directly.
                mHandoffEnable.setChecked(true);
                updateTerminal();
                updateShowContent();
            }
        }
        @Override
        public void statusOff(boolean localMode) {
            // Mirrors statusOn: only local changes update the flag, checkbox and service.
            if (localMode) {
                Logs.d(TAG, "off");
                mIsHandOffEnable = false;
                if (Mirror.getService() != null) {
                    ConnectionHelper.getInstance().onLocalPcHandOffChanged(false);
                }
                mHandoffEnable.setChecked(false);
                updateTerminal();
                updateShowContent();
            }
        }
    };

    @Override
    public void onHandOffStateChanged(boolean pcHandOffEnabled) {
        if (isAdded()) {
            updateTerminal();
            updateShowContent();
        }
    }

    @Override
    public void onMirrorStatusChanged(boolean pcMirrorStatus) {
        if (isAdded()) {
            updateTerminal();
            updateShowContent();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if (KEY_HANDOFF.equals(key)) {
            Logs.d(TAG, "onPreferenceChange KEY_PC_HANDOFF value=" + newValue);
            // The checkbox supplies a Boolean; the new state is stored before the redraw, which
            // reads it.
            mIsHandOffEnable = (Boolean) newValue;
            if (Mirror.getService() != null) {
                ConnectionHelper.getInstance().onLocalPcHandOffChanged(mIsHandOffEnable);
            }
            updateTerminal();
            updateShowContent();
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // The device-state row only shows a toast and opens nothing.
        if (KEY_HANDOFF_DEVICE.equals(key)) {
            ToastUtils.show(R.string.pad_settings_click_toast_msg);
        } else if (KEY_PRIVACY_POLICY.equals(key)) {
            if (mIsSupportShowSystemAppPermission) {
                final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                intent.putExtra("extra_pkgname", "com.xiaomi.mirror");
                intent.setPackage("com.miui.securitycenter");
                startActivity(intent);
            } else {
                String language = Locale.getDefault().toString();
                String countryCode = Build.getRegion();
                Uri uri = Uri.parse(getContext().getString(R.string.privacy_policy_url, countryCode, language));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        } else if (KEY_PC_HISTORY.equals(key)) {
            Intent intent = new Intent(getContext(), SettingsHistoryActivity.class);
            getContext().startActivity(intent);
        }
        return true;
    }

    /**
     * A known terminal replaces the state row with a row showing its display name. Otherwise the
     * state row shows the disconnect text, visible only while handoff is enabled, e.g. false
     * leaves both rows hidden.
     */
    private void updateShowContent() {
        if (mAndroidTerminal != null) {
            mHandoffDeviceState.setVisible(false);
            mHandoffDeviceName.setVisible(true);
            mHandoffDeviceName.setText(mAndroidTerminal.getDisplayName());
        } else {
            mHandoffDeviceState.setVisible(mIsHandOffEnable);
            mHandoffDeviceName.setVisible(false);
            mHandoffDeviceState.setText(R.string.pad_settings_handoff_disconnect);
        }
    }

    private void updateTerminal() {
        // When no manager exists, the previous terminal is kept.
        if (ConnectionManagerImpl.get() != null) {
            mAndroidTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports an exposure event with one of two status labels, chosen by whether a terminal
        // was known at the last updateTerminal call; onResume does not refresh it first.
        MiReportUtils.reportTipWithExtra("expose", "758.8.2.1.21240", "connect_status", mAndroidTerminal == null ? "未连接" : "连接成功");
    }
}
