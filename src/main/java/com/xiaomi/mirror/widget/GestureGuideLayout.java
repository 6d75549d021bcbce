package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * First-use guide over a sink window that shows the scale gesture; shown by startGuide and
 * dismissed at the first touch.
 */
public class GestureGuideLayout extends FrameLayout {
    public final TextView hintView;
    public boolean guideShowing;

    public GestureGuideLayout(Context context) {
        this(context, null);
    }

    public GestureGuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setText("\u2195");
        hintView.setTextSize(48);
        addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void startGuide() {
        guideShowing = true;
        hintView.animate().translationY(-40f).setDuration(600).withEndAction(() -> hintView.setTranslationY(0f)).start();
    }

    public void dismissGuide() {
        guideShowing = false;
        hintView.animate().cancel();
        setVisibility(GONE);
    }

    public boolean isGuideShowing() {
        return guideShowing;
    }
}
