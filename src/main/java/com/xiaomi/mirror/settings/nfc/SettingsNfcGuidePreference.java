/*
 * Builds an NFC guide row whose content depends on which device model DeviceUtils2 reports. Each
 * bind inflates R.layout.settings_nfc_guide_preference and gets a product page address from
 * getGuideUrl. That address is shown as an underlined, tappable link only if PAD_URLS contains it.
 * The bind then picks a landscape or portrait image with getGuideImageRes and swaps the new view
 * into the row. The image view is kept in guideImage so updateGuideImage can change the picture
 * later.
 */
package com.xiaomi.mirror.settings.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Arrays;
import java.util.List;

import miuix.preference.PreferenceStyle;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.R;

public class SettingsNfcGuidePreference
extends Preference
implements PreferenceStyle {
    /**
     * Every address getGuideUrl can return for a matched model is listed here, so the check in
     * onBindViewHolder passes for those six models.
     */
    public static final List PAD_URLS = Arrays.asList("https://store.example/tablet-6-max", "https://store.example/prod/tablet-6s-pro", "https://store.example/prod/tablet-7-pro", "https://store.example/prod/tablet-7", "https://store.example/prod/tablet-8-pro", "https://store.example/prod/tablet-8");
    /**
     * Set by onBindViewHolder; updateGuideImage must be called only after a bind has assigned it,
     * or it meets a null reference.
     */
    public ImageView guideImage;

    public SettingsNfcGuidePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.initLayout(context);
    }

    public SettingsNfcGuidePreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initLayout(context);
    }

    public SettingsNfcGuidePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initLayout(context);
    }

    public SettingsNfcGuidePreference(Context context) {
        super(context);
        this.initLayout(context);
    }

    /**
     * The checks run in order and the first match returns; a device that matches none of them
     * falls through to the final return.
     */
    public final String getGuideUrl() {
        if (DeviceUtils2.isShengDevice()) {
            return "https://store.example/prod/tablet-6s-pro";
        }
        if (DeviceUtils2.isYudiDevice()) {
            return "https://store.example/tablet-6-max";
        }
        if (DeviceUtils2.isMuyuDevice()) {
            return "https://store.example/prod/tablet-7-pro";
        }
        if (DeviceUtils2.isUkeDevice()) {
            return "https://store.example/prod/tablet-7";
        }
        if (DeviceUtils2.isPianoDevice()) {
            return "https://store.example/prod/tablet-8-pro";
        }
        if (DeviceUtils2.isYupeiDevice()) {
            return "https://store.example/prod/tablet-8";
        }
        return "";
    }

    /**
     * The first matching device check wins. Devices in none of the
     * groups fall back to the last pair of images.
     */
    public final int getGuideImageRes(Configuration configuration) {
        // Any orientation other than landscape, including undefined, takes the portrait image. For
        // example, a Muyu device returns icon_7 in landscape and icon_11 in portrait, while the
        // Jinghu, Piano and Yupei group gives icon in portrait and icon_3 in landscape.
        boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == configuration.orientation;
        if (DeviceUtils2.isShengDevice()) {
            if (isLandscape) return R.drawable.settings_nfc_guide_preference_icon_6;
            return R.drawable.settings_nfc_guide_preference_icon_10;
        }
        if (DeviceUtils2.isYudiDevice()) {
            if (isLandscape) return R.drawable.settings_nfc_guide_preference_icon_5;
            return R.drawable.settings_nfc_guide_preference_icon_9;
        }
        if (DeviceUtils2.isMuyuDevice()) {
            if (isLandscape) return R.drawable.settings_nfc_guide_preference_icon_7;
            return R.drawable.settings_nfc_guide_preference_icon_11;
        }
        if (DeviceUtils2.isUkeDevice()) {
            if (isLandscape) return R.drawable.settings_nfc_guide_preference_icon_8;
            return R.drawable.settings_nfc_guide_preference_icon_12;
        }
        if (DeviceUtils2.isJinghuDevice() || DeviceUtils2.isPianoDevice() || DeviceUtils2.isYupeiDevice()) {
            if (!isLandscape) return R.drawable.settings_nfc_guide_preference_icon;
            return R.drawable.settings_nfc_guide_preference_icon_3;
        }
        if (!isLandscape) return R.drawable.settings_nfc_guide_preference_icon_2;
        return R.drawable.settings_nfc_guide_preference_icon_4;
    }

    /**
     * This is the row layout the base class creates; onBindViewHolder replaces the row's children
     * with the guide layout inflated from a different resource.
     */
    public final void initLayout(Context context) {
        this.setLayoutResource(R.layout.settings_nfc_guide_preference_2);
    }

    public void updateGuideImage(Configuration configuration) {
        int resId = this.getGuideImageRes(configuration);
        this.guideImage.setImageResource(resId);
    }

    @Override
    public boolean enabledCardStyle() {
        return false;
    }

    @Override
    public boolean isTouchAnimationEnable() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        // The cast requires the row's root view to be a LinearLayout.
        ViewGroup viewGroup = (LinearLayout)preferenceViewHolder.itemView;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        // A fresh view is inflated on every bind, so the label, link and image set below start
        // from the layout's defaults each time.
        View view = View.inflate(this.getContext(), R.layout.settings_nfc_guide_preference, null);
        TextView labelView = (TextView)view.findViewById(R.id.settings_nfc_guide_preference_label_view);
        TextView linkView = (TextView)view.findViewById(R.id.settings_nfc_guide_preference_link_view);
        String url = this.getGuideUrl();
        // Only known devices get a product page link
        if (!PAD_URLS.contains(url)) {
            // The hidden label and link take up no space.
            labelView.setVisibility(View.GONE);
            linkView.setVisibility(View.GONE);
        } else {
            labelView.setText(this.getContext().getResources().getString(R.string.settings_nfc_guide_preference_text, ""));
            // The underline paint flag makes the text look like a link.
            linkView.setPaintFlags(labelView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            linkView.setText(url);
            // The listener captures this bind's url, so a tap opens the same address that linkView
            // shows.
            linkView.setOnClickListener(clickedView -> {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                // getContext() need not be an Activity, and starting an activity from another kind
                // of context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
            });
        }
        // Taken from the newly inflated view so that updateGuideImage targets the image about to
        // be shown.
        this.guideImage = (ImageView)view.findViewById(R.id.settings_nfc_guide_preference_guide_image);
        // Uses the current resource configuration, so the image matches the orientation at bind
        // time.
        this.updateGuideImage(this.getContext().getResources().getConfiguration());
        // Clearing first replaces the previous bind's guide view instead of stacking a second one
        // in a reused row.
        viewGroup.removeAllViews();
        viewGroup.addView(view, layoutParams);
    }
}
