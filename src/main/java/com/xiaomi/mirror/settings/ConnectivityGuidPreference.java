/*
 * Shows a static connectivity guide as a settings row. The preference uses
 * R.layout.connectivity_guid_preference as its row layout. Each time the row is bound,
 * onBindViewHolder empties the row and puts in a freshly inflated guide view that fills the width
 * at its natural height. It then passes the row to ShareSocketManager.setAccessibilityCallback
 * with a lambda that adjusts the accessibility node info it receives.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import miuix.preference.PreferenceStyle;

import app.mirror.util.ShareSocketManager;
import com.xiaomi.mirror.R;

public class ConnectivityGuidPreference extends Preference implements PreferenceStyle {
    public ConnectivityGuidPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.init();
    }

    public ConnectivityGuidPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.init();
    }

    public ConnectivityGuidPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init();
    }

    public ConnectivityGuidPreference(Context context) {
        super(context);
        this.init();
    }

    /**
     * Inflates with no parent, so the view stays unattached until onBindViewHolder adds it, and
     * every call returns a new view.
     */
    public final View createGuidView() {
        return View.inflate(this.getContext(), R.layout.connectivity_guid_preference_2, null);
    }

    public final void init() {
        this.setLayoutResource(R.layout.connectivity_guid_preference);
    }

    @Override
    public boolean enabledCardStyle() {
        return false;
    }

    @Override
    public boolean isTouchAnimationEnable() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        // The cast requires the bound row's root view to be a LinearLayout, or it throws
        // ClassCastException.
        ViewGroup viewGroup = (LinearLayout)preferenceViewHolder.itemView;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        // Clearing first keeps a reused row view from collecting one extra guide view per bind.
        viewGroup.removeAllViews();
        viewGroup.addView(this.createGuidView(), layoutParams);
        // The guide is static content: readable, but not announced as clickable
        ShareSocketManager.setAccessibilityCallback(viewGroup, accessibilityNodeInfo -> {
            accessibilityNodeInfo.setImportantForAccessibility(false);
            accessibilityNodeInfo.setEnabled(true);
            accessibilityNodeInfo.getActionList().remove(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            accessibilityNodeInfo.setClickable(false);
        });
    }
}
