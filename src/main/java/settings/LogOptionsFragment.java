/*
 * Debug settings screen that toggles groups of log categories, the verbose log level and the HTTP
 * chunk size, and shows live Wi-Fi and swipe-delay info. onResume syncs each control from LogTags
 * and CapabilityChecker before attaching this fragment as the change listener, and onPause
 * detaches them again. onPreferenceChange maps each key to LogTags or CapabilityChecker calls. The
 * HTTP buffer seek bar uses positions 1 to 5, which map to chunk sizes from 64 KiB to 1 MiB.
 */
package settings;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.widget.BufferSizeSeekBarPreference;

import miuix.preference.PreferenceFragment;

import app.mirror.util.NetworkUtils;

import control.input.MouseInjector;

public class LogOptionsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "SettingsLogOptionsFragment";

    private static final String WIFI_INFO_TASK = "wifi_info";

    public CheckBoxPreference logMessagePreference;

    public CheckBoxPreference logResourcePreference;

    public CheckBoxPreference logVerbosePreference;

    public BufferSizeSeekBarPreference httpBufferPreference;

    public Preference wifiInfoPreference;

    public Preference moveInfoPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_log_options,rootKey);
        // Every control except moveInfoPreference is null-checked before use in the lifecycle
        // methods.
        this.logMessagePreference = (CheckBoxPreference) findPreference("pref_key_toggle_log_message");
        this.logResourcePreference = (CheckBoxPreference) findPreference("pref_key_toggle_log_resource");
        this.logVerbosePreference = (CheckBoxPreference) findPreference("pref_key_toggle_log_verbose");
        this.httpBufferPreference = (BufferSizeSeekBarPreference) findPreference("pref_key_seek_http_buffer");
        this.wifiInfoPreference = findPreference("pref_key_wifi_info");
        this.moveInfoPreference = findPreference("pref_key_move_info");
        // Returning true marks the click as handled after the delay info is copied.
        this.moveInfoPreference.setOnPreferenceClickListener(preference -> {
            MouseInjector.copyDelayInfo();
            return true;
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed while paused and attached again in onResume after the controls are
        // re-synced, so syncing does not fire onPreferenceChange.
        if (this.logMessagePreference != null) {
            this.logMessagePreference.setOnPreferenceChangeListener(null);
        }
        if (this.logResourcePreference != null) {
            this.logResourcePreference.setOnPreferenceChangeListener(null);
        }
        if (this.logVerbosePreference != null) {
            this.logVerbosePreference.setOnPreferenceChangeListener(null);
        }
        if (this.httpBufferPreference != null) {
            this.httpBufferPreference.setOnPreferenceChangeListener(null);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // One checkbox drives MESSAGE and DRAG together; onResume shows it checked only when both
        // are enabled.
        if ("pref_key_toggle_log_message".equals(key)) {
            boolean enabled = ((Boolean) newValue).booleanValue();
            LogTags.setEnabled(LogTags.LogCategory.MESSAGE, enabled);
            LogTags.setEnabled(LogTags.LogCategory.DRAG, enabled);
        } else if ("pref_key_toggle_log_resource".equals(key)) {
            // Drives four categories at once; it shows as checked only when all four are enabled.
            boolean enabled = ((Boolean) newValue).booleanValue();
            LogTags.setEnabled(LogTags.LogCategory.RESOURCE, enabled);
            LogTags.setEnabled(LogTags.LogCategory.PROVIDER, enabled);
            LogTags.setEnabled(LogTags.LogCategory.HTTP, enabled);
            LogTags.setEnabled(LogTags.LogCategory.RENSAFEN, enabled);
        } else {
            // Unchecking verbose always sets DEBUG, not whatever level was in effect before.
            int level = Log.DEBUG;
            if ("pref_key_toggle_log_verbose".equals(key)) {
                if (((Boolean) newValue).booleanValue()) {
                    level = Log.VERBOSE;
                }
                LogTags.setLevel(level);
            } else if ("pref_key_seek_http_buffer".equals(key)) {
                int chunkSize;
                // Positions 1 to 5 double the size each step: 65536, 131072, 262144, 524288,
                // 1048576 bytes.
                switch (((Integer) newValue).intValue()) {
                    case 1:
                        chunkSize = 65536;
                        break;
                    case 2:
                        chunkSize = 131072;
                        break;
                    case 3:
                        chunkSize = 262144;
                        break;
                    case 4:
                        chunkSize = 524288;
                        break;
                    case 5:
                        chunkSize = 1048576;
                        break;
                    default:
                        // Rejecting an unknown position keeps the seek bar at its previous value.
                        return false;
                }
                // Updates the running value and the stored preference together.
                CapabilityChecker.setMaxChunkSize(chunkSize);
            }
        }
        // Accepts the change; a key not handled above is also accepted and changes nothing.
        return true;
    }

    @Override
    public void onResume() {
        int position;
        super.onResume();
        if (this.logMessagePreference != null) {
            this.logMessagePreference.setChecked(LogTags.isEnabled(LogTags.LogCategory.MESSAGE) && LogTags.isEnabled(LogTags.LogCategory.DRAG));
            this.logMessagePreference.setOnPreferenceChangeListener(this);
        }
        if (this.logResourcePreference != null) {
            this.logResourcePreference.setChecked(LogTags.isEnabled(LogTags.LogCategory.RESOURCE) && LogTags.isEnabled(LogTags.LogCategory.PROVIDER) && LogTags.isEnabled(LogTags.LogCategory.HTTP) && LogTags.isEnabled(LogTags.LogCategory.RENSAFEN));
            this.logResourcePreference.setOnPreferenceChangeListener(this);
        }
        if (this.logVerbosePreference != null) {
            boolean verbose = false;
            // Checked only when the level is exactly VERBOSE; any other level shows unchecked.
            if (LogTags.getLevel() == Log.VERBOSE) {
                verbose = true;
            }
            this.logVerbosePreference.setChecked(verbose);
            this.logVerbosePreference.setOnPreferenceChangeListener(this);
        }
        if (this.httpBufferPreference != null) {
            // The range 1 to 5 must match the switch cases in onPreferenceChange.
            this.httpBufferPreference.setMin(1);
            this.httpBufferPreference.setMax(5);
            this.httpBufferPreference.setValueLabels(getResources().getStringArray(R.array.value_label_http_buffer_size));
            int maxChunkSize = CapabilityChecker.getMaxChunkSize();
            // Rounds the current chunk size up to the nearest position: 200000 gives 3 (256 KiB),
            // anything up to 65536 gives 1, and anything above 524288 gives 5.
            if (maxChunkSize > 65536) {
                if (maxChunkSize <= 131072) {
                    position = 2;
                } else if (maxChunkSize <= 262144) {
                    position = 3;
                } else if (maxChunkSize <= 524288) {
                    position = 4;
                } else {
                    position = 5;
                }
            } else {
                position = 1;
            }
            this.httpBufferPreference.setValue(position);
            this.httpBufferPreference.setOnPreferenceChangeListener(this);
        }
        if (this.wifiInfoPreference != null && this.moveInfoPreference != null) {
            this.wifiInfoPreference.setTitle("\u5f53\u524dWi-Fi\u72b6\u6001\uff08\u6bcf\u79d2\u81ea\u52a8\u5237\u65b0\uff09");
            this.moveInfoPreference.setTitle("\u6bcf\u6b21\u6ed1\u52a8\u6700\u5927\u5ef6\u8fdf\uff08ms \u6beb\u79d2\uff09\uff1a");
            // 页面处于 resumed 状态时每秒刷新一次 Wi-Fi 状态与滑动延迟信息
            Mirror.runNamedTask(WIFI_INFO_TASK, () -> {
                // Starts a new named task on every onResume; the loop ends once the fragment stops
                // being resumed or the thread is interrupted.
                while (isResumed()) {
                    String wifiInfo = NetworkUtils.getWifiInfoSummary();
                    final String delayReport = MouseInjector.buildDelayReport();
                    // Summaries are set on the main thread because preferences are UI objects; the
                    // values are gathered on the task thread.
                    Mirror.runOnMainThread(() -> {
                        wifiInfoPreference.setSummary(wifiInfo);
                        moveInfoPreference.setSummary(delayReport);
                    });
                    MirrorLogger.info(TAG, "wifi_info : " + wifiInfo);
                    try {
                        // Refreshes once a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException unused) {
                        // Interruption ends the task without another refresh.
                        return;
                    }
                }
            });
        }
    }
}
