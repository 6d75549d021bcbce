/*
 * Shows the system privacy-consent dialog over an invisible, non-touchable window and passes the
 * user's answer to a continuity channel. Both onCreate and onNewIntent read the channel id from
 * the intent and then call requestCtaDialog, which starts the security center's permission-declare
 * activity for a result. onActivityResult records consent and confirms the channel with code 0, or
 * confirms it with 1000 on refusal, and in both cases ends the task. Result -3 asks again.
 * channelId is the state carried between these calls.
 */
package com.xiaomi.mirror.sharepc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import b2.CtaHelper;
import b2.CtaIntentHelper;

import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import miuix.appcompat.app.AppCompatActivity;

public class CtaActivity extends AppCompatActivity {
    public static final int REQUEST_SECURITY_CODE = 200;
    private static final String TAG = "CtaActivity";

    public int channelId;

    /**
     * If no security center activity resolves the intent, nothing is started and this activity
     * stays open with no dialog.
     */
    public void requestCtaDialog() {
        MirrorLogger.info(TAG, "requestCtaDialog");
        Intent intent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        intent.putExtra("all_purpose", this.getResources().getString(R.string.cta_dialog_content));
        intent.putExtra("privacy_policy", CtaHelper.getPrivacyPolicyUri().toString());
        intent.putExtra("runtime_perm", CtaIntentHelper.getRuntimePermissions());
        intent.putExtra("app_name", this.getResources().getString(R.string.cta_dialog_title));
        intent.putExtra("user_agreement", CtaHelper.getUserAgreementUri().toString());
        intent.putExtra("runtime_perm_desc", CtaIntentHelper.getRuntimePermissionDescriptions(this));
        Uri uri = CtaIntentHelper.getCtaUri(this);
        // Lets the activity that receives the intent read the data URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(uri);
        // This first query runs before a package is set. If no activity handles the intent
        // together with this URI, the intent is sent without data.
        if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            intent.setData(null);
        }
        intent.setPackage("com.miui.securitycenter");
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivityForResult(intent, REQUEST_SECURITY_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MirrorLogger.info(TAG, requestCode + " , result : " + resultCode);
        if (requestCode == REQUEST_SECURITY_CODE) {
            switch (resultCode) {
                case Activity.RESULT_FIRST_USER:
                    //同意隐私协议
                    CtaHelper.onCtaAgreed(this);
                    MirrorLogger.info(TAG, "mChannelId= " + channelId);
                    CtaHelper.setCtaAgreed(this, Boolean.TRUE);
                    // Only a positive id is confirmed, so the default of -1 from a missing
                    // channel_id extra skips this step.
                    if (channelId > 0) {
                        ChannelManagerProxy.getInstance(Mirror.getInstance().getApplicationContext()).confirmChannel(channelId, 0);
                    }
                    finishAndRemoveTask();
                    break;

                case Activity.RESULT_CANCELED:
                    //不同意隐私政策
                    ChannelManagerProxy.getInstance(Mirror.getInstance().getApplicationContext()).confirmChannel(channelId, 1000);
                    finishAndRemoveTask();
                    break;

                // Result -3 shows the dialog again instead of finishing. Any other result code
                // leaves the activity open.
                case -3:
                    requestCtaDialog();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With touches passed through and no dimming, this activity neither blocks input nor
        // darkens the screen under the dialog.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().setDimAmount(0.0f);
        channelId = getIntent().getIntExtra("channel_id", -1);
        // When the activity is recreated, savedInstanceState is non-null, so the earlier request
        // is not repeated.
        if (savedInstanceState == null) {
            requestCtaDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.info(TAG, "onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MirrorLogger.info(TAG, "onNewIntent");
        // The answer goes to the channel of the latest request; -1 when the extra is absent.
        channelId = intent.getIntExtra("channel_id", -1);
        requestCtaDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        MirrorLogger.info(TAG, "onPause");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MirrorLogger.info(TAG, "onRestart");
    }
}
