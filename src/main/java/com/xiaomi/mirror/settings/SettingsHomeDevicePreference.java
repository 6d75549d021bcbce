/*
 * A preference row showing a name text and an optional clickable action text. setBossName and
 * setAction store their values in fields, and onBindViewHolder applies them. When the views from a
 * previous bind are cached, the setters also update those views directly.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

public class SettingsHomeDevicePreference extends Preference {

    public static final String TAG = "HomeDevicePreference";

    public CharSequence mActionName;
    public CharSequence mBossName;
    public TextView mBossView;
    public TextView mActionView;
    public View.OnClickListener mActionClickListener;

    public SettingsHomeDevicePreference(Context context) {
        super(context);
    }

    public SettingsHomeDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SettingsHomeDevicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsHomeDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        // The row itself is transparent and disabled; only the action text gets a click listener.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setEnabled(false);
        mBossView = view.findViewById(R.id.pc_name);
        // An empty name leaves the layout's own text in place.
        if (!TextUtils.isEmpty(mBossName)) {
            mBossView.setText(mBossName);
        }
        mActionView = view.findViewById(R.id.action);
        // The listener is attached only when an action name is set, so a listener with no name is
        // not wired at bind time.
        if (!TextUtils.isEmpty(mActionName)) {
            mActionView.setText(mActionName);
            mActionView.setOnClickListener(mActionClickListener);
        }
    }

    public void setAction(CharSequence actionName, View.OnClickListener listener) {
        mActionName = actionName;
        mActionClickListener = listener;
        // Before the first bind the view is null, and the stored values are applied in
        // onBindViewHolder; unlike bind, this path sets the text even when it is empty.
        if (mActionView != null) {
            mActionView.setText(mActionName);
            mActionView.setOnClickListener(listener);
        }
    }

    public void setBossName(CharSequence bossName) {
        mBossName = bossName;
        // Updates the cached view only for a non-empty name, matching the check in
        // onBindViewHolder.
        if (mBossView != null && !TextUtils.isEmpty(mBossName)) {
            mBossView.setText(mBossName);
        }
    }
}
