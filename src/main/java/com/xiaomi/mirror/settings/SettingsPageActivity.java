/*
 * Hosts SettingsPageFragment inside R.layout.settings_page_activity. It keeps the layout UI mode
 * current by calling LayoutUiModeHelper.autoSetLayoutUiMode on create, on each configuration
 * change and on each resume.
 */
package com.xiaomi.mirror.settings;

import android.content.res.Configuration;
import android.os.Bundle;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.LayoutUiModeHelper;

import settings.SettingsPageFragment;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.R;

public class SettingsPageActivity extends AppCompatActivity {
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // This callback runs in place of recreation for changes the activity handles itself, so
        // onCreate does not run again to recompute the mode.
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DeviceUtils2.enableNotchMode(this);
        this.setContentView(R.layout.settings_page_activity);
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null && DeviceUtils2.isFreeformLaunch(this, this.getIntent())) {
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }
        // A null bundle means a first launch; after recreation the saved state restores the
        // fragment, and adding it again would stack a duplicate.
        if (bundle == null) {
            SettingsPageFragment fragment = new SettingsPageFragment();
            this.getSupportFragmentManager().beginTransaction().add(R.id.settings_page_activity_view, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }
}
