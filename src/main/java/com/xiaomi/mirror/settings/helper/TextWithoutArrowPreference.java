/*
 * A settings row that uses R.layout.text_without_arrow_preference and, once bound, shows with a
 * transparent background in a disabled state.
 */
package com.xiaomi.mirror.settings.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import com.xiaomi.mirror.R;

public class TextWithoutArrowPreference extends Preference {
    public TextWithoutArrowPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setupLayout(context, attributeSet, 0, 0);
    }

    /**
     * All four parameters are ignored; only the row layout is set.
     */
    public final void setupLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        this.setLayoutResource(R.layout.text_without_arrow_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        View view = preferenceViewHolder.itemView;
        // These run after super.onBindViewHolder so they replace whatever the base binding
        // applied; color 0 is fully transparent.
        view.setBackgroundColor(0);
        view.setEnabled(false);
    }
}
