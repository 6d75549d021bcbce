/*
 * Hosts LogOptionsFragment full screen under the log options title, and turns off action bar
 * resizing when DeviceUtils2 reports a freeform launch.
 */
package com.xiaomi.mirror.settings;

import settings.LogOptionsFragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.R;

public class PortraitSettingsLogOptionsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle(R.string.portrait_settings_log_options_activity_title);
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null && DeviceUtils2.isFreeformLaunch(this, this.getIntent())) {
            actionBar.setResizable(false);
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // On recreation the fragment manager restores the tagged fragment, so adding it only when
        // the tag is absent avoids a second copy.
        if (fragmentManager.findFragmentByTag("SettingsLogOptionsFragment") == null) {
            LogOptionsFragment fragment = new LogOptionsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // android.R.id.content is the activity's own content area, so no layout needs to be
            // set.
            fragmentTransaction.add(android.R.id.content, fragment, "SettingsLogOptionsFragment");
            fragmentTransaction.commit();
        }
    }
}
