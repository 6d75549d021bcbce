package com.xiaomi.mirror.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/** The handoff guide row for a phone with a PC; the PC home page shows it on phones only. */
public class SettingsHandoffGuidePhonePCPreference extends Preference {
    public SettingsHandoffGuidePhonePCPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
