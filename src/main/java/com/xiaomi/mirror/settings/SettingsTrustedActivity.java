/*
 * Hosts SettingsTrustedFragment in main_content, under the settings_trusted title. The fragment
 * manager is searched by the fragment's TAG first, and a new fragment is added only when none is
 * found. This way a recreated activity reuses the restored fragment instead of stacking a second
 * one.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class SettingsTrustedActivity extends AppCompatActivity {
    public SettingsTrustedFragment mSettingsTrustedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_trusted);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null && DeviceUtils.isStartFromSplitSettings(this, getIntent())){
            // Keep the action bar collapsed when opened from split settings
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }
        // Sets the content view before the transaction, so the main_content container exists when
        // the fragment is attached.
        setContentView(R.layout.settings_trusted_activity);
        FragmentManager fm = getSupportFragmentManager();
        // Non-null when the activity is recreated and the fragment manager has restored the
        // earlier fragment.
        mSettingsTrustedFragment = (SettingsTrustedFragment)fm.findFragmentByTag(
                SettingsTrustedFragment.TAG);
        if (mSettingsTrustedFragment == null) {
            mSettingsTrustedFragment = SettingsTrustedFragment.initialize();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_content, mSettingsTrustedFragment, SettingsTrustedFragment.TAG);
            ft.commit();
        }
    }
}
