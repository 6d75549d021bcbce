/*
 * Shows SettingsHandoffFragment in the window's content area under the phone handoff title, and
 * ignores mirror status changes.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.settings.helper.MirrorBaseActivity;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;

public class PortraitSettingsHandoffActivity extends MirrorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pad_settings_phone_handoff_title);

        ActionBar actionBar = getAppCompatActionBar();
        // When the screen is opened from split settings, the action bar is set to expand state 0
        // and made non-resizable.
        if(actionBar != null && DeviceUtils.isStartFromSplitSettings(this, getIntent())){
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingsHandoffFragment storedSettingsMoreHelpFragment =
            (SettingsHandoffFragment) fragmentManager.findFragmentByTag("SettingsHandoffFragment");
        // After recreation the FragmentManager restores the tagged fragment itself, so a new one
        // is added only when none is found. Without this check the screen would hold two copies.
        if (storedSettingsMoreHelpFragment == null) {
            SettingsHandoffFragment instance = SettingsHandoffFragment.initialize();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, instance, "SettingsHandoffFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMirrorStatusChanged(boolean working) {

    }
}
