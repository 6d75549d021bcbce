package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Mask shown on the sub screen while the mirrored app is in multi-window mode: its icon only. */
public class MultiWindowMaskView extends FrameLayout {
    public final ImageView iconView;

    public MultiWindowMaskView(Context context) {
        this(context, null);
    }

    public MultiWindowMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(48, 48, 48));
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
    }
}
