/*
 * Shows NFCGuideFragment full screen under the NFC guide title. Notch mode is enabled, and for
 * freeform launches the action bar expand state is fixed and resizing is turned off.
 */
package com.xiaomi.mirror.settings.nfc;


import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.R;

public class NFCGuideActivity extends AppCompatActivity {
    /**
     * Holds the fragment on screen, whether it was restored by the fragment manager or created in
     * onCreate; it stays null until onCreate runs.
     */
    public NFCGuideFragment guideFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DeviceUtils2.enableNotchMode(this);
        this.setTitle(R.string.nfcguide_activity_title);
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null && DeviceUtils2.isFreeformLaunch(this, this.getIntent())) {
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The tag lookup finds a fragment restored after recreation, so a new one is created and
        // added only when none is found.
        this.guideFragment = (NFCGuideFragment)fragmentManager.findFragmentByTag("NFC_GUIDE");
        if (this.guideFragment == null) {
            this.guideFragment = new NFCGuideFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, this.guideFragment, "NFC_GUIDE");
            fragmentTransaction.commit();
        }
    }
}
