/*
 * Debug settings screen that maps checkboxes onto DebugConfig log switches and a five-step slider
 * onto GlobalConfig's HTTP chunk size. onResume loads the current config into each preference and
 * only then attaches this fragment as its change listener; onPause detaches all of them, so
 * changes apply only while the screen is resumed. One checkbox can stand for several log types at
 * once, and the slider converts between step numbers and byte sizes in both directions.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.widget.BufferSizeSeekBarPreference;

import miuix.preference.PreferenceFragment;

public class SettingsLogOptionsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {
    public static final String TAG = "SettingsLogOptionsFragment";

    public static final String KEY_TOGGLE_LOG_MESSAGE = "pref_key_toggle_log_message";
    public static final String KEY_TOGGLE_LOG_RESOURCE = "pref_key_toggle_log_resource";
    public static final String KEY_TOGGLE_LOG_TRAFFIC = "pref_key_toggle_log_traffic";
    public static final String KEY_TOGGLE_LOG_VERBOSE = "pref_key_toggle_log_verbose";
    public static final String KEY_SEEK_HTTP_BUFFER = "pref_key_seek_http_buffer";

    public CheckBoxPreference mToggleLogMessagePreference;
    public CheckBoxPreference mToggleLogResourcePreference;
    public CheckBoxPreference mToggleLogTrafficPreference;
    public CheckBoxPreference mToggleLogVerbosePreference;
    public BufferSizeSeekBarPreference mSeekHttpBufferPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_log_options, rootKey);

        mToggleLogMessagePreference = findPreference(KEY_TOGGLE_LOG_MESSAGE);
        mToggleLogResourcePreference = findPreference(KEY_TOGGLE_LOG_RESOURCE);
        mToggleLogTrafficPreference = findPreference(KEY_TOGGLE_LOG_TRAFFIC);
        mToggleLogVerbosePreference = findPreference(KEY_TOGGLE_LOG_VERBOSE);
        mSeekHttpBufferPreference = findPreference(KEY_SEEK_HTTP_BUFFER);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mToggleLogMessagePreference != null) {
            mToggleLogMessagePreference.setOnPreferenceChangeListener(null);
        }

        if (mToggleLogResourcePreference != null) {
            mToggleLogResourcePreference.setOnPreferenceChangeListener(null);
        }

        if (mToggleLogTrafficPreference != null) {
            mToggleLogTrafficPreference.setOnPreferenceChangeListener(null);
        }

        if (mToggleLogVerbosePreference != null) {
            mToggleLogVerbosePreference.setOnPreferenceChangeListener(null);
        }

        if (mSeekHttpBufferPreference != null) {
            mSeekHttpBufferPreference.setOnPreferenceChangeListener(null);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Grouped checkboxes write the same value to every type they cover, matching the
        // all-must-be-on check in onResume.
        if (KEY_TOGGLE_LOG_MESSAGE.equals(key)) {
            boolean value = (boolean) newValue;
            DebugConfig.set(DebugConfig.Type.MESSAGE, value);
            DebugConfig.set(DebugConfig.Type.DRAG, value);
        } else if (KEY_TOGGLE_LOG_RESOURCE.equals(key)) {
            boolean value = (boolean) newValue;
            DebugConfig.set(DebugConfig.Type.RESOURCE, value);
            DebugConfig.set(DebugConfig.Type.PROVIDER, value);
            DebugConfig.set(DebugConfig.Type.HTTP, value);
            DebugConfig.set(DebugConfig.Type.RENSAFEN, value);
        } else if (KEY_TOGGLE_LOG_TRAFFIC.equals(key)) {
            boolean value = (boolean) newValue;
            DebugConfig.set(DebugConfig.Type.TRAFFIC, value);
        } else if (KEY_TOGGLE_LOG_VERBOSE.equals(key)) {
            boolean value = (boolean) newValue;
            // DEBUG is the default level
            DebugConfig.setLogLevel(value ? Log.VERBOSE : Log.DEBUG);
        } else if (KEY_SEEK_HTTP_BUFFER.equals(key)) {
            // Steps 1 to 5 double from 64 KB up to 1 MB; any other step yields -1 and the change
            // is refused by returning false, which leaves the slider at its old value.
            int value = (int) newValue;
            int maxChunkSize;
            switch (value) {
                case 1:
                    maxChunkSize = 65536; // 64 kb
                    break;
                case 2:
                    maxChunkSize = 131072; // 128 kb
                    break;
                case 3:
                    maxChunkSize = 262144; // 256 kb
                    break;
                case 4:
                    maxChunkSize = 524288; // 512 kb
                    break;
                case 5:
                    maxChunkSize = 1048576; // 1 Mb
                    break;
                default:
                    maxChunkSize = -1;
            }

            if (maxChunkSize < 0) {
                return false;
            }

            GlobalConfig.setHttpMaxChunkSize(maxChunkSize);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mToggleLogMessagePreference != null) {
            // Checked only if both message and drag logging are on, so a mixed state appears
            // unchecked and checking it turns both on.
            boolean checked = DebugConfig.get(DebugConfig.Type.MESSAGE);
            checked = checked && DebugConfig.get(DebugConfig.Type.DRAG);
            mToggleLogMessagePreference.setChecked(checked);
            mToggleLogMessagePreference.setOnPreferenceChangeListener(this);
        }

        if (mToggleLogResourcePreference != null) {
            boolean checked = DebugConfig.get(DebugConfig.Type.RESOURCE);
            checked = checked && DebugConfig.get(DebugConfig.Type.PROVIDER);
            checked = checked && DebugConfig.get(DebugConfig.Type.HTTP);
            checked = checked && DebugConfig.get(DebugConfig.Type.RENSAFEN);
            mToggleLogResourcePreference.setChecked(checked);
            mToggleLogResourcePreference.setOnPreferenceChangeListener(this);
        }

        if (mToggleLogTrafficPreference != null) {
            boolean checked = DebugConfig.get(DebugConfig.Type.TRAFFIC);
            mToggleLogTrafficPreference.setChecked(checked);
            mToggleLogTrafficPreference.setOnPreferenceChangeListener(this);
        }

        if (mToggleLogVerbosePreference != null) {
            int level = DebugConfig.getLogLevel();
            mToggleLogVerbosePreference.setChecked(level == Log.VERBOSE);
            mToggleLogVerbosePreference.setOnPreferenceChangeListener(this);
        }

        if (mSeekHttpBufferPreference != null) {
            // The range is set on every resume before setValue, so the step computed below always
            // falls inside 1 to 5.
            mSeekHttpBufferPreference.setMin(1);
            mSeekHttpBufferPreference.setMax(5);
            mSeekHttpBufferPreference.setValueLabels(getResources().getStringArray(R.array.buffer_size_values));
            int httpMaxChunkSize = GlobalConfig.getHttpMaxChunkSize();
            int value;
            // Sizes round up to the next step: 100000 bytes is above 65536 but at most 131072,
            // giving step 2; anything above 524288, including sizes over 1 MB, becomes step 5.
            if (httpMaxChunkSize <= 65536) {
                value = 1;
            } else if (httpMaxChunkSize <= 131072) {
                value = 2;
            } else if (httpMaxChunkSize <= 262144) {
                value = 3;
            } else if (httpMaxChunkSize <= 524288) {
                value = 4;
            } else {
                value = 5;
            }
            mSeekHttpBufferPreference.setValue(value);
            mSeekHttpBufferPreference.setOnPreferenceChangeListener(this);
        }
    }
}
