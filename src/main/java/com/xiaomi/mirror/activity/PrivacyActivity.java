/*
 * Hosts the privacy dialog that PrivacyUtils starts with request code 200. onCreate finishes at
 * once when consent is already stored; otherwise it keeps the start reason, target package and
 * device id and opens the dialog. onActivityResult logs each outcome, and only result 1 records
 * agreement through PrivacyUtils.agree with the saved reason and package. Result -3 reopens the
 * dialog while consent is still missing, and the other results finish.
 */
package com.xiaomi.mirror.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;

import com.xiaomi.mirror.utils.PrivacyUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import miuix.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    /**
     * Defaults to 0 when the extra or the intent is missing, and is passed to PrivacyUtils.agree
     * on result 1.
     */
    public int startReason;
    public String targetPkg;
    public String deviceId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode == 200) {
            switch (resultCode) {
                case -2:
                    MirrorLogger.info("PrivacyActivity", "PrivacyUtils.RESULT_DENIED");
                    finish();
                    break;
                case 1:
                    MirrorLogger.info("PrivacyActivity", "PrivacyUtils.RESULT_AGREE");
                    PrivacyUtils.agree(this, startReason, targetPkg);
                    finish();
                    break;
                case -1:
                    MirrorLogger.info("PrivacyActivity", "PrivacyUtils.RESULT_MISS_CONFIG");
                    finish();
                    break;
                case 0:
                    MirrorLogger.info("PrivacyActivity", "PrivacyUtils.RESULT_REFUSE");
                    finish();
                    break;
                // Reopens the dialog under the same request code without finishing, so the next
                // result is handled by this switch again.
                case -3:
                    MirrorLogger.info("PrivacyActivity", "PrivacyUtils.LOCAL_CHANGE");
                    if (!SharedPreferencesUtils.isCTAAgreed(this)) {
                        PrivacyUtils.startPrivacyDialog(this, 200);
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored consent means there is nothing to ask, so no dialog is shown.
        if (SharedPreferencesUtils.isCTAAgreed(this)) {
            finish();
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            startReason = intent.getIntExtra("startMirrorReason", 0);
            targetPkg = intent.getStringExtra("targetPkg");
            deviceId = intent.getStringExtra("deviceId");
        } else {
            startReason = 0;
            targetPkg = null;
        }
        // Set before the dialog opens so it shows over a translucent navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        PrivacyUtils.startPrivacyDialog(this, 200);
    }
}
