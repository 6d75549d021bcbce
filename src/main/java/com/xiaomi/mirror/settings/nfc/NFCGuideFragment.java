/*
 * Shows the NFC guide screen from an XML preference layout and keeps its guide preference, so the
 * guide image follows configuration changes.
 */
package com.xiaomi.mirror.settings.nfc;

import android.content.res.Configuration;
import android.os.Bundle;

import com.xiaomi.mirror.R;

import miuix.preference.PreferenceFragment;

public class NFCGuideFragment extends PreferenceFragment {
	public static final String TAG = "NFC_GUIDE";

	/**
	 * Stays null until onCreatePreferences runs, or when the layout has no pref_key_item_nfc_guide
	 * entry, hence the check before use.
	 */
	public SettingsNfcGuidePreference mNfcPreference;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mNfcPreference != null) {
			mNfcPreference.updateGuideImage(newConfig);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.settings_nfc_guide, rootKey);
		mNfcPreference = findPreference("pref_key_item_nfc_guide");
	}
}
