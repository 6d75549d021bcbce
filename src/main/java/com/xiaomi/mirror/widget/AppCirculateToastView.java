/*
 * A toast-style view that drops in from above while showing a loading ball. onFinishInflate caches
 * the child views. Attaching to a window starts the ball and plays the in animation, which runs
 * animEndAction when it completes; detaching stops the ball. Folme animates from an "in" state
 * (raised by four toast sizes, half scale) to "normal", and playOutAnimation animates from
 * "normal" to "out" (raised, full scale). setToState switches the content into its loading look.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

public class AppCirculateToastView extends RelativeLayout {
    public ViewGroup contentGroup;
    public LoadingBallView loadingBall;
    public ImageView iconView;
    public TextView messageView;
    /**
     * Read when the view attaches, so it must be set before then to run after the in animation. A
     * null value is skipped.
     */
    public Runnable animEndAction;

    public AppCirculateToastView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private AnimState getInState() {
        return new AnimState("in").add(ViewProperty.TRANSLATION_Y, getStartTranslationY())
                .add(ViewProperty.SCALE_X, 0.5).add(ViewProperty.SCALE_Y, 0.5);
    }

    private AnimState getNormalState() {
        return new AnimState("normal").add(ViewProperty.TRANSLATION_Y, 0.0)
                .add(ViewProperty.SCALE_X, 1.0).add(ViewProperty.SCALE_Y, 1.0);
    }

    private AnimState getOutState() {
        return new AnimState("out").add(ViewProperty.TRANSLATION_Y, getStartTranslationY())
                .add(ViewProperty.SCALE_X, 1.0).add(ViewProperty.SCALE_Y, 1.0);
    }

    private float getStartTranslationY() {
        // Negative, so the view starts above its resting place. For example, if the dimension
        // resolves to 48 px, the offset is -192 px.
        return -getResources().getDimension(R.dimen.app_circulate_toast_view_size) * 4.0f;
    }

    /**
     * parma is passed as the single ease parameter for EaseManager style mode. The completion
     * listener runs endAction only when it is non-null.
     */
    public final AnimConfig createAnimConfig(float parma, int mode, final Runnable endAction) {
        return new AnimConfig().setEase(EaseManager.getStyle(mode, new float[]{parma}))
                .addListeners(new TransitionListener() {
                    @Override
                    public void onComplete(Object obj) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });
    }

    public final AnimConfig createDefaultAnimConfig(float playSpeed, Runnable runnable) {
        return createAnimConfig(playSpeed, 1, runnable);
    }

    public final void initViews() {
        contentGroup = findViewById(R.id.app_circulate_content);
        loadingBall = contentGroup.findViewById(R.id.app_circulate_loading);
        iconView = contentGroup.findViewById(R.id.app_circulate_icon);
        messageView = contentGroup.findViewById(R.id.app_circulate_tips);
    }

    public final void playInAnimation(Runnable runnable) {
        // setTo jumps to the in state immediately, so the transition always starts from the
        // raised, half-size pose wherever the view was. Each call builds fresh state objects.
        Folme.useAt(this).state().setTo(getInState()).fromTo(getInState(),
                getNormalState(), createDefaultAnimConfig(500.0f, runnable));
    }

    public void playOutAnimation(Runnable runnable) {
        // Both the setTo and fromTo calls start from normal, so the view reaches out from its
        // resting pose even if an in animation was still running.
        Folme.useAt(this).state().setTo(getNormalState()).fromTo(getNormalState(),
                getOutState(), createDefaultAnimConfig(500.0f, runnable));
    }

    /**
     * Changes the view's existing params in place and reapplies them so the new width triggers
     * layout. The view must already have layout params.
     */
    public final void setViewWidth(ViewGroup viewGroup, int width) {
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        layoutParams.width = width;
        viewGroup.setLayoutParams(layoutParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadingBall.startLoading();
        playInAnimation(animEndAction);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LoadingBallView loadingBallView = loadingBall;
        if (loadingBallView != null) {
            loadingBallView.stopLoading();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Only mode 0 changes anything. It widens the content to the second size, shows the ball,
     * hides the icon and sets the loading text from the app's resources. Any other mode leaves the
     * view as it is.
     */
    public void setToState(int mode) {
        if (mode == 0) {
            setViewWidth(contentGroup, (int) getResources().getDimension(R.dimen.app_circulate_toast_view_size_2));
            loadingBall.setVisibility(VISIBLE);
            iconView.setVisibility(GONE);
            messageView.setText(Mirror.getApp().getResources().getString(R.string.app_circulate_toast_view_text));
        }
    }
}
