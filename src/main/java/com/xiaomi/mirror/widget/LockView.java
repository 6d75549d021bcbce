package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Cover shown on a sink view while the remote device is locked; its look follows dark mode and screen. */
public class LockView extends FrameLayout {
    public final TextView lockMark;

    public LockView(Context context) {
        this(context, null);
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lockMark = new TextView(context);
        lockMark.setText("\uD83D\uDD12");
        lockMark.setTextSize(48);
        addView(lockMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setDarkMode(false);
    }

    public void setDarkMode(boolean dark) {
        setBackgroundColor(dark ? Color.rgb(24, 24, 24) : Color.rgb(230, 230, 230));
        lockMark.setTextColor(dark ? Color.WHITE : Color.BLACK);
    }

    /** The main screen shows the mark large, a secondary screen smaller. */
    public void setScreenStyle(boolean isDefaultScreen) {
        lockMark.setTextSize(isDefaultScreen ? 48 : 32);
    }
}
