/*
 * Shows log options on devices where DeviceUtils2.isPad() is true and sends all others to
 * PortraitSettingsLogOptionsActivity. On a pad it sets the title on the action bar, disables
 * resizing whether or not the launch is freeform, and adds LogOptionsFragment under the same tag
 * the portrait activity uses.
 */
package com.xiaomi.mirror.settings;

import settings.LogOptionsFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.R;

public class SettingsLogOptionsActivity
extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The early return stops this finishing activity from going on to add the fragment.
        if (!DeviceUtils2.isPad()) {
            this.startActivity(new Intent(this, PortraitSettingsLogOptionsActivity.class));
            this.finish();
            return;
        }
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.portrait_settings_log_options_activity_title);
            actionBar.setResizable(false);
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Skipped when the fragment manager has already restored the tagged fragment.
        if (fragmentManager.findFragmentByTag("SettingsLogOptionsFragment") == null) {
            LogOptionsFragment fragment = new LogOptionsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, fragment, "SettingsLogOptionsFragment");
            fragmentTransaction.commit();
        }
    }
}
