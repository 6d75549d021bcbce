package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import com.xiaomi.mirror.R;

import miuix.preference.PreferenceFragment;

/** Help page: one help preference with the tips. */
public class SettingsMoreHelpFragment extends PreferenceFragment {

    public static SettingsMoreHelpFragment initialize() {
        return new SettingsMoreHelpFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        SettingsMoreHelpPreference tips = new SettingsMoreHelpPreference(requireContext(), null);
        // The tips block: a vertical container the preference fills with one row per tip.
        tips.setLayoutResource(R.layout.settings_help_preference);
        screen.addPreference(tips);
        setPreferenceScreen(screen);
    }
}
