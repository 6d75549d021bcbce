package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import miuix.preference.PreferenceFragment;

/** Help page: one help preference with the tips. */
public class SettingsMoreHelpFragment extends PreferenceFragment {

    public static SettingsMoreHelpFragment initialize() {
        return new SettingsMoreHelpFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        screen.addPreference(new SettingsMoreHelpPreference(requireContext(), null));
        setPreferenceScreen(screen);
    }
}
