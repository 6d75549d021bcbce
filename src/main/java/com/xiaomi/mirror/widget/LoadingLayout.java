package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading panel of a sink window: a progress wheel and the remote device's name; visible while
 * loading, gone when the picture is ready. Children are built in code.
 */
public class LoadingLayout extends LinearLayout {
    public final ProgressBar progressBar;
    public final TextView nameView;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(32, 32, 32));
        progressBar = new ProgressBar(context);
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        addView(progressBar);
        addView(nameView);
    }

    public void setDisPlayName(String name) {
        nameView.setText(name);
    }

    public void setLoading(boolean loading, String name) {
        if (name != null && !name.isEmpty()) {
            setDisPlayName(name);
        }
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        setVisibility(loading ? VISIBLE : GONE);
    }

    public void showLoading(boolean loading, String name) {
        setLoading(loading, name);
    }

    public void setLoadingState(boolean loading, String name) {
        setLoading(loading, name);
    }

    public void setup(boolean loading, String name) {
        setLoading(loading, name);
    }
}
