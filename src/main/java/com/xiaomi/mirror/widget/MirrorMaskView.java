package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Mask laid over a mirrored app while its picture is not ready: the app icon and name on a light
 * or dark background. Children are built in code.
 */
public class MirrorMaskView extends LinearLayout {
    public final ImageView iconView;
    public final TextView titleView;
    public boolean darkMode;

    public MirrorMaskView(Context context) {
        this(context, null);
    }

    public MirrorMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        addView(iconView);
        addView(titleView);
        setDarkMode(false);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
    }

    public void setDarkMode(boolean dark) {
        darkMode = dark;
        setBackgroundColor(dark ? Color.rgb(32, 32, 32) : Color.rgb(240, 240, 240));
        titleView.setTextColor(dark ? Color.WHITE : Color.BLACK);
    }

    public void setNightMode(boolean night) {
        setDarkMode(night);
    }

    public void updateDarkMode(boolean dark) {
        if (dark != darkMode) {
            setDarkMode(dark);
        }
    }

    /** Scales the icon and title while the window is resized by a gesture. */
    public void setScaleRatio(float ratio) {
        iconView.setScaleX(ratio);
        iconView.setScaleY(ratio);
        titleView.setScaleX(ratio);
        titleView.setScaleY(ratio);
    }
}
