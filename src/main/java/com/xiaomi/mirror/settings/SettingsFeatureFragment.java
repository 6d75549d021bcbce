/*
 * Builds its preference screen in code rather than from XML: a new screen holding one
 * SettingsFeatureImagePreference.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import miuix.preference.PreferenceFragment;

/** "PC use" page: the feature picture preference. */
public class SettingsFeatureFragment extends PreferenceFragment {

    /**
     * Returns a fresh fragment on each call, with no arguments set.
     */
    public static SettingsFeatureFragment initialize() {
        return new SettingsFeatureFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // requireContext throws if the fragment is not attached to a context.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        screen.addPreference(new SettingsFeatureImagePreference(requireContext()));
        setPreferenceScreen(screen);
    }
}
