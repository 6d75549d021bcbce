/*
 * Shows the consent screen for mirroring and records the user's choice. onCreate reads the start
 * reason, target package and device id from the launching intent. It then lays out the permission
 * texts with margins mirrored for right-to-left locales and fills a scrollable text view with link
 * text built from the agreement and privacy URIs. Both buttons end the activity: with start reason
 * -1 they only hand a result code back to the caller, otherwise agreeing passes the reason and
 * package to PrivacyUtils.agree.
 */
package com.xiaomi.mirror.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.xiaomi.mirror.R;

import com.xiaomi.mirror.utils.PrivacyUtils;

import ui.LinkTextHelper;

import java.util.Locale;

import miui.os.Build;

public class CTAActivity extends FragmentActivity {
    /**
     * Computed once in onCreate from the default locale and read by every applyRtlMargins call.
     */
    public boolean isRtl;
    public String targetPkg;
    /**
     * Defaults to 0 when the extra or the intent is missing; -1 switches both buttons to
     * result-only mode via isStartReasonInvalid.
     */
    public int startReason;
    public String deviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cta);
        // Must run before the applyRtlMargins calls below, since they read isRtl.
        isRtl = (View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));

        Intent intent = getIntent();
        if (intent != null) {
            startReason = intent.getIntExtra("startMirrorReason", 0);
            targetPkg = intent.getStringExtra("targetPkg");
            deviceId = intent.getStringExtra("deviceId");
        } else {
            startReason = 0;
            targetPkg = null;
        }
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.agree).setOnClickListener(this::onAgreeClick);

        TextView permissionTitleTv = findViewById(R.id.permission_title);
        applyRtlMargins((TextView) findViewById(R.id.allowed_permission_title));
        applyRtlMargins(permissionTitleTv);
        applyRtlMargins((TextView) findViewById(R.id.allowed_permission_content_1));
        applyRtlMargins((TextView) findViewById(R.id.allowed_permission_content_2));

        TextView deniedPermissionTitleTv = findViewById(R.id.denied_permission_title);
        // Tablets swap in a different denied-permission title before the margins are applied.
        if (Build.IS_TABLET) {
            deniedPermissionTitleTv.setText(R.string.denied_permission_title_pad);
        }
        applyRtlMargins(deniedPermissionTitleTv);
        applyRtlMargins((TextView) findViewById(R.id.denied_permission_content));

        TextView ctaTextView = findViewById(R.id.cta);
        String ctaString = getString(R.string.mirror_cta, PrivacyUtils.getUserAgreement(), PrivacyUtils.getPrivacyUri());
        // The scrolling movement method lets long agreement text scroll inside the view;
        // LinkTextHelper then makes the links in the formatted string clickable.
        ctaTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinkTextHelper.setLinkText(ctaTextView, ctaString);
    }

    public final void onCancelClick(View v) {
        cancelAndFinish();
    }

    private void onAgreeClick(View v) {
        confirmAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back means the screen can only be left through the cancel or agree button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void confirmAndFinish() {
        // In result-only mode the caller gets RESULT_FIRST_USER and nothing is recorded; otherwise
        // agreement is recorded and no result is set.
        if (isStartReasonInvalid()) {
            setResult(Activity.RESULT_FIRST_USER);
        } else {
            PrivacyUtils.agree(this, startReason, targetPkg);
        }
        finish();
    }

    private void cancelAndFinish() {
        // Outside result-only mode cancel just finishes, leaving the caller with whatever result
        // the activity already had.
        if (isStartReasonInvalid()) {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The view must sit in a LinearLayout or the cast fails; RTL gives right margin
     * cta_normal_padding and left 0, LTR gives left margin cta_normal_margin_left and right 0.
     */
    public final void applyRtlMargins(TextView textView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.rightMargin = isRtl ? (int) getResources().getDimension(R.dimen.cta_normal_padding) : 0;
        params.leftMargin = isRtl ? 0 : (int) getResources().getDimension(R.dimen.cta_normal_margin_left);
        textView.setLayoutParams(params);
    }

    public final boolean isStartReasonInvalid() {
        return -1 == startReason;
    }
}
