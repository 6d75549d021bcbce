package com.xiaomi.mirror.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/** The handoff guide row for a pad with a PC; the PC home page shows it on pads only. */
public class SettingsHandoffGuidePadPCPreference extends Preference {
    public SettingsHandoffGuidePadPCPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
