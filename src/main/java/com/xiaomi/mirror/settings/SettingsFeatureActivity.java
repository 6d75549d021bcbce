/*
 * Hosts SettingsFeatureFragment in main_content of settings_connect_activity, with a scanner area
 * below whose button starts the barcode scanner through ScannerHelper. The scanner area follows a
 * working flag: onCreate() computes it once, and later changes arrive through
 * onMirrorStatusChanged(). On a configuration change, an existing fragment is swapped for a fresh
 * one so it is rebuilt for the new configuration.
 */
package com.xiaomi.mirror.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.settings.helper.MirrorBaseActivity;
import com.xiaomi.mirror.settings.helper.ScannerHelper;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;

public class SettingsFeatureActivity extends MirrorBaseActivity {

    public Button mActionButton;
    public View mContentView;
    public View mScannerView;

    @Override
    public void onMirrorStatusChanged(boolean working) {
        updateButtonVisibility(working);
    }

    /**
     * On pad devices the scanner is always hidden. Elsewhere it is hidden while working, and the
     * content's bottom margin drops to 0 to take the freed space. Casting to RelativeLayout
     * params assumes main_content sits in a RelativeLayout.
     */
    private void updateButtonVisibility(boolean working) {
        if (DeviceUtils.isPadDevice()) {
            mScannerView.setVisibility(View.GONE);
        } else if (mScannerView != null) {
            mScannerView.setVisibility(working ? View.GONE : View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContentView.getLayoutParams();
            layoutParams.bottomMargin = working ? 0 : getResources().getDimensionPixelSize(R.dimen.settings_content_scanner_bottom_margin);
            mContentView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = getSupportFragmentManager();
        SettingsFeatureFragment fragment = (SettingsFeatureFragment) fm.findFragmentByTag("SettingsFeatureFragment");
        // Only a fragment that is already there gets replaced. replace() removes the old instance,
        // so anything it kept only in fields is lost.
        if (fragment != null) {
            SettingsFeatureFragment instance = SettingsFeatureFragment.initialize();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.main_content, instance, "SettingsFeatureFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pad_settings_pc_use_tile);

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null && DeviceUtils.isStartFromSplitSettings(this, getIntent())) {
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }

        // The layout must be set before the findViewById calls below, which all look up views in
        // it.
        setContentView(R.layout.settings_connect_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingsFeatureFragment fragment =
            (SettingsFeatureFragment) fragmentManager.findFragmentByTag("SettingsFeatureFragment");
        if (fragment == null) {
            SettingsFeatureFragment instance = SettingsFeatureFragment.initialize();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.main_content, instance, "SettingsFeatureFragment");
            fragmentTransaction.commit();
        }

        // updateButtonVisibility() reads these fields, so its first call below comes after the
        // lookups.
        mContentView = findViewById(R.id.main_content);
        mScannerView = findViewById(R.id.ll_scanner);

        mActionButton = (Button) findViewById(R.id.scanner_btn);
        if (mActionButton != null) {
            // The lambda passes this activity, not the clicked view, to the scanner helper.
            mActionButton.setOnClickListener(view -> ScannerHelper.startBarcodeScanner(this));
        }

        // Chooses where the working flag comes from. When Mirror.getService() is non-null, the
        // flag is whether ConnectionHelper reports another connected device; otherwise it is
        // IMirrorManager.isWorking(). For example, a running service with no other device gives
        // false, so on a non-pad device the scanner shows and the content keeps its bottom margin.
        updateButtonVisibility(Mirror.getService() != null ? ConnectionHelper.getInstance().hasOtherConnectedDevice() : Mirror.getInstance().getIMirrorManager().isWorking());
    }

}
