/*
 * Activity that sets its title, collapses and locks the action bar when started from split
 * settings, and hosts SettingsMoreHelpFragment in the content view.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class SettingsMoreHelpActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_more_help);

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null && DeviceUtils.isStartFromSplitSettings(this, getIntent())) {
            // 0 keeps the action bar collapsed
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }

        FragmentManager fm = getSupportFragmentManager();

        SettingsMoreHelpFragment fragment = (SettingsMoreHelpFragment) fm.
                findFragmentByTag("SettingsMoreHelpFragment");

        // Looking up the tag first means that after recreation, when the fragment manager has
        // already restored the fragment, a second copy is not added on top.
        if (fragment == null) {
            fragment = SettingsMoreHelpFragment.initialize();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(android.R.id.content, fragment, "SettingsMoreHelpFragment");
            transaction.commit();
        }
    }
}
