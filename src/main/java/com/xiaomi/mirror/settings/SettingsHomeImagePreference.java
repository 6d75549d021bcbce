/*
 * Renders the home illustration row as a transparent, disabled item whose tip text depends on
 * whether the build is international.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

import miuix.os.Build;

public class SettingsHomeImagePreference extends Preference {

    public SettingsHomeImagePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public SettingsHomeImagePreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public SettingsHomeImagePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setEnabled(false);
        TextView tips = view.findViewById(R.id.home_image_text);
        // The tip view is optional in the row layout; when present, international builds get the
        // general tip and others the China-specific tip.
        if (tips != null) {
            tips.setText(Build.IS_INTERNATIONAL_BUILD ? R.string.settings_trusted_tips : R.string.settings_trusted_tips_china);
        }
    }
}
