/*
 * Receives ViewResizer callbacks for the card and turns them into the shrink-to-window gesture on
 * SinkActivity. A touch down clears the spacer, refreshes minimum sizes, rounds the card and hides
 * the sink view, then uses the captured screen bitmap as the mask background and scales the card
 * down. A touch end shows the sink view again and lets autoSwitchWindow choose between window
 * bounds and finishing the resize. onReset scales the card back and hides the mask; onAnimationEnd
 * detaches the sink view and fades the card, after which FinishAnimationListener finishes the
 * activity.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.mirror.R;

import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;

public class SinkGestureHandler implements ViewResizer.ResizeCallback {
    /**
     * Package-private so the animation listeners can reach the activity through this handler.
     */
    final SinkActivity activity;

    public SinkGestureHandler(SinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTouchEnd(MotionEvent ev) {
        activity.sinkView.setVisibility(View.VISIBLE);
        // A plain color replaces the bitmap background set on touch down.
        activity.maskView.setBackgroundColor(activity.getColor(R.color.mirror_maskViewColor));
        activity.autoSwitchWindow();
    }


    @Override
    public void onTouchDown(MotionEvent ev) {
        boolean shouldDismissGuide = activity.gestureGuideLayout != null && activity.gestureGuideLayout.isGuideShowing();
        if (shouldDismissGuide) {
            activity.gestureGuideLayout.dismissGuide();
        }

        activity.applySinkHeight(0);
        activity.updateDeviceSizeValues();
        activity.applyOutlineRadius(activity.cardView, activity.cardMargin);
        activity.sinkView.setVisibility(View.GONE);
        activity.sinkView.captureScreenBitmap((bitmap) -> {
            activity.setBackgroundBitmap(bitmap);
            activity.animateMaskViewVisibility(true, null);
            // Removes 70 px from a card as wide as the screen: on a 1080 px screen scaleX is about
            // 0.935.
            float scaleX = 1.0f - 70.0f / DeviceUtils2.getScreenWidthReal(activity);
            float scaleY = 1.0f - 70.0f / DeviceUtils2.getScreenHeightReal(activity);
            activity.cardView.setScaleX(scaleX);
            activity.cardView.setScaleY(scaleY);
        });
    }

    @Override
    public void onReset() {
        boolean isScaled = activity.cardView.getScaleX() < 1.0f || activity.cardView.getScaleY() < 1.0f;
        if (isScaled) {
            AnimUtils.animateScale(activity.cardView,
                    activity.cardView.getScaleX(), activity.cardView.getScaleY(),
                    1.0f, 1.0f, new ScaleEndListener(this));
        }
        activity.applyOutlineRadius(activity.cardView, 0);
        activity.animateMaskViewVisibility(false, null);
    }

    @Override
    public void onAnimationEnd() {
        activity.container.removeAllViewsInLayout();
        activity.sinkView.onConfigChanged(false);
        AnimUtils.fadeAlpha(activity.cardView, 1.0f, 0.0f, new FinishAnimationListener(this));
    }

    @Override
    public void onSizeChanged(float width, float height) {
        if (activity.maskView != null) {
            // Largest window side over the smaller screen side: 600x1200 on a 1080x2400 screen
            // gives about 1.11.
            float ratio = Math.max(width, height) /
                    Math.min(DeviceUtils2.getScreenWidth(), DeviceUtils2.getScreenHeight());
            activity.maskView.setScaleRatio(ratio);
        }
    }
}
