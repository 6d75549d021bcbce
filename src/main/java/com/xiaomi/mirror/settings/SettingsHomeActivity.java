package com.xiaomi.mirror.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.xiaomi.mirror.settings.helper.MirrorBaseActivity;
import com.xiaomi.mirror.utils.DeviceUtils;

/**
 * Settings home, started from the debug console, settings search and the disconnect notification.
 * A phone gets the PC/handoff home; a pad with the standard pad UI gets the PC handoff home, any
 * other pad the pad handoff home. The base activity hands mirror status changes to the fragment.
 */
public class SettingsHomeActivity extends MirrorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // A restored fragment is kept, so recreation adds no second copy.
        if (fm.findFragmentById(android.R.id.content) != null) {
            return;
        }
        Fragment fragment;
        if (!DeviceUtils.isPadDevice()) {
            fragment = SettingsHomeFragment.initialize();
        } else if (DeviceUtils.isSupportPad()) {
            fragment = SettingsHomePCFragment.initialize();
        } else {
            fragment = SettingsHomePhoneFragment.initialize();
        }
        fm.beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    public void onMirrorStatusChanged(boolean working) {
    }
}
