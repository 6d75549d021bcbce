/*
 * A preference row that is itself inert and offers one working control, the more_help view, which
 * opens SettingsMoreHelpActivity.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

public class SettingsConnectPreference extends Preference {

    public SettingsConnectPreference(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SettingsConnectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsConnectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View view = holder.itemView;
        view.setBackgroundColor(Color.TRANSPARENT);
        // This must follow super.onBindViewHolder(), which sets the enabled state of the row and
        // its children from the preference. Disabling only itemView leaves the more_help child
        // enabled and clickable.
        view.setEnabled(false);

        // The bound layout must contain R.id.more_help, or this call throws NullPointerException.
        view.findViewById(R.id.more_help).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SettingsMoreHelpActivity.class);
            getContext().startActivity(intent);
        });
    }
}
