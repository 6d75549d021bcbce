package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-size status mask on a sink screen (loading, permission, disconnected): app icon, title,
 * message, an optional progress wheel and an optional action button. Children are built in code.
 */
public class MirrorUniMaskView extends LinearLayout {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final Button actionButton;

    public MirrorUniMaskView(Context context) {
        this(context, null);
    }

    public MirrorUniMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(32, 32, 32));
        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        messageView = new TextView(context);
        messageView.setTextColor(Color.LTGRAY);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        actionButton = new Button(context);
        actionButton.setVisibility(GONE);
        addView(iconView);
        addView(titleView);
        addView(messageView);
        addView(progressBar);
        addView(actionButton);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setAppIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    public void setButton(CharSequence text, View.OnClickListener listener) {
        actionButton.setText(text);
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(VISIBLE);
    }

    public void setActionButton(CharSequence text, View.OnClickListener listener) {
        setButton(text, listener);
    }

    public void hideButton() {
        actionButton.setVisibility(GONE);
    }

    public void hideActionButton() {
        hideButton();
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /** Loading look: progress shown, no button. */
    public void setLoadingStyle() {
        showProgress();
        hideButton();
        titleView.setTextColor(Color.WHITE);
    }

    /** Error look: no progress, title in a warning colour. */
    public void setErrorStyle() {
        hideProgress();
        titleView.setTextColor(Color.rgb(255, 120, 90));
    }
}
