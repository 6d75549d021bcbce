/*
 * Settings page with a desktop-mode switch and a left/right seat drop-down. onCreatePreferences
 * loads state from SettingHelper and secure settings. onViewCreated attaches listeners that write
 * secure settings, report click events and push the device status to the connected remote over
 * LyraManager; on a pad, switching off also closes local mirroring. The seat drop-down is enabled
 * only while the switch is on.
 */
package settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import java.util.HashMap;
import java.util.Map;

import miuix.preference.DropDownPreference;
import miuix.preference.PreferenceFragment;

import app.common.ReportUtils;
import app.common.SettingsUtils;
import app.message3.DeviceStatus2;
import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import app.mirror.util.DeviceUtils2;
import drariro.setting.SettingHelper;
import receivers.SettingsSwitchStateReceiver;

public class SettingsPageFragment extends PreferenceFragment {

    private static final String TAG = "SettingsPageFragment";

    public DropDownPreference mirrorSeatPreference;

    public CheckBoxPreference mirrorSwitchPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_settings_page,rootKey);
        this.mirrorSwitchPreference = (CheckBoxPreference) findPreference("pref_key_mirror_checkbox");
        this.mirrorSeatPreference = (DropDownPreference) findPreference("pref_key_mirror_seat_dropdown");
        CharSequence[] textArray = getResources().getTextArray(R.array.values_default_mirror_seat);
        // Starts as "left" and doubles as the first entry value.
        String currentPosition = "left";
        CharSequence[] entryValues = {currentPosition, "right"};
        this.mirrorSeatPreference.setEntries(textArray);
        this.mirrorSeatPreference.setEntryValues(entryValues);
        this.mirrorSeatPreference.setEntryIcons((Drawable[]) null);
        boolean isMirrorSwitchOn = SettingHelper.getInstance().isDesktopModeSwitchOn();
        this.mirrorSwitchPreference.setChecked(isMirrorSwitchOn);
        // A stored 0, or no stored value since the default is 0, means right; any other value
        // means left. The seat listener writes the same encoding: 0 for right, 1 for left.
        if (SettingsUtils.getSecureInt(getContext(), "pref_key_mirror_seat", 0) == 0) {
            currentPosition = "right";
        }
        MirrorLogger.debug(TAG, "currentPosition:" + currentPosition);
        this.mirrorSeatPreference.setValue(currentPosition);
        // Keeps the seat choice locked while desktop mode is off.
        this.mirrorSeatPreference.setEnabled(isMirrorSwitchOn);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mirrorSwitchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // With no context the change is still accepted, so the checkbox flips, but nothing is
            // saved or sent.
            if (getContext() == null) {
                MirrorLogger.debug(TAG, "Context is null.");
                return true;
            }
            boolean isEnabled = ((Boolean) newValue).booleanValue();
            // Stores 1 or 0 under the key supplied by SettingHelper.
            SettingsUtils.putSecureInt(getContext(), SettingHelper.getInstance().getDesktopModeSettingSwitchKey(), isEnabled ? 1 : 0);
            this.mirrorSeatPreference.setEnabled(isEnabled);
            sendToRemoteDevice();
            MirrorLogger.debug(TAG, "isDesktopSwitchOn value = " + isEnabled);
            String afterClickStatus = isEnabled ? "\u5f00\u542f" : "\u5173\u95ed";
            Map<String, String> data = new HashMap<>();
            data.put("after_click_status", afterClickStatus);
            ReportUtils.trackWithTip("click", "758.16.0.1.28923", data);
            // Turning on clears the car icon hide state, which only acts on a pad. Turning off on
            // a pad closes a local-only main display and sends hide state true with reason
            // "switch_close". Turning off on other devices does neither.
            if (isEnabled) {
                SubScreenCloser.getInstance().clearCarIconHideState();
            } else if (DeviceUtils2.isPad()) {
                SubScreenCloser.getInstance().closeMirrorOnPadWithCar();
                SubScreenCloser.getInstance().sendCarIconHideState(true, "switch_close");
            }
            SettingsSwitchStateReceiver.resetSwitchState();
            return true;
        });
        this.mirrorSeatPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (getContext() == null) {
                MirrorLogger.debug(TAG, "Context is null.");
                return true;
            }
            // Any value other than "right" is treated as left.
            boolean isDesktopRight = newValue.equals("right");
            SettingsUtils.putSecureInt(getContext(), "pref_key_mirror_seat", isDesktopRight ? 0 : 1);
            MirrorLogger.debug(TAG, "isDesktopRight:" + isDesktopRight);
            String afterSwitchStatus = isDesktopRight ? "\u5e73\u677f\u53f3\u4fa7" : "\u5e73\u677f\u5de6\u4fa7";
            Map<String, String> data = new HashMap<>();
            data.put("after_switch_status", afterSwitchStatus);
            ReportUtils.trackWithTip("switch", "758.16.0.1.28930", data);
            return true;
        });
    }

    /**
     * Serializes the current device status as the payload with an empty attachment; nothing is
     * sent when there is no LyraManager or it is not connected.
     */
    public void sendToRemoteDevice() {
        DeviceStatus2 status = DeviceStatusGenerator.createDeviceStatus();
        MirrorLogger.debug(TAG, "sendToRemoteDevice." + status);
        MessageOptions options = new MessageOptions();
        options.setFlags(1);
        MessageData data = new MessageData();
        data.setPayload(status.toBytes());
        data.setAttachment(new byte[0]);
        LyraManager instance = LyraManager.getInstance();
        if (instance != null && instance.isConnected()) {
            instance.sendMessage(options, data, true, null);
        }
    }
}
