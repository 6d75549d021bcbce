/*
 * Draws a filled circle that gives press feedback for touches. A touch-down runs animatePress,
 * which shrinks the circle to 95% of the largest radius that fits and fades it to the pressed
 * colour. A touch-up or cancel runs animateRelease, which grows an overlay of the normal colour
 * from the centre while the circle grows back, then stops drawing. Both animations write to the
 * shared radius, colour and flag fields that onDraw reads. onMeasure must have run first, since
 * every radius is a fraction of maxRadius.
 */
package com.xiaomi.trustservice.ui.numeric;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Draws nothing unless active is true, and active is true only from a press until the release set
 * ends or is cancelled.
 */
public class CircleView extends View {
    private Paint paint;
    private int normalColor;
    private int pressedColor;
    private int currentColor;
    private int overlayColor;
    /**
     * Radius of the main circle in pixels, set only by animation updates as a fraction of
     * maxRadius.
     */
    private float radius;
    private float maxRadius;
    private float overlayRadius;
    /**
     * Whether the release overlay is painted over the main circle; a press turns it off and a
     * release turns it on.
     */
    private boolean overlayActive = false;
    private boolean active = false;
    private float centerX;
    private float centerY;
    private AnimatorSet pressAnimator;
    private AnimatorSet releaseAnimator;

    private OnClickListener clickListener;


    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }


    private void initPaint(Context context) {
        // The opaque base colour the press fades from; the release overlay is also painted in it.
        normalColor = 0xFF000000;
        pressedColor = Color.parseColor("#66808080");

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        radius = 0;
        overlayRadius = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipping the draw here is what hides the circle before the first press and after a
        // release finishes.
        if (!active) {
            return;
        }

        paint.setColor(currentColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // The overlay is drawn second so that it covers the main circle while it grows.
        if (overlayActive) {
            paint.setColor(overlayColor);
            canvas.drawCircle(centerX, centerY, overlayRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 计算中心点
        centerX = getMeasuredWidth() / 2f;
        centerY = getMeasuredHeight() / 2f;
        // Uses half the shorter side so the circle always fits; for a 120×100 view, maxRadius is
        // 50.
        maxRadius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        Log.e("CircleView", "onTouchEvent: " + event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animatePress();
                break;
            case MotionEvent.ACTION_CANCEL:
                animateRelease();
                break;
            case MotionEvent.ACTION_UP:
                animateRelease();
                if (clickListener != null) {
                    // The click is sent here by hand because this method handles every event
                    // itself and never calls super.onTouchEvent, so View's own click handling
                    // never runs.
                    clickListener.onClick(this);
                }
                break;
        }
        // Returning true for all events, even ones no case handles, keeps the rest of the gesture
        // coming to this view so the UP or CANCEL arrives.
        return true;
    }

    private void animatePress() {
        // Hides any overlay left over from an earlier release so the pressed circle shows alone.
        overlayActive = false;
        // Stops a running release so that its updates no longer change radius or overlayRadius.
        // Cancelling runs its end listener, which clears active, so active is set after it.
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
        }
        active = true;

        // With maxRadius 50 the radius goes linearly from 50 to 47.5 over 150 ms.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1f, 0.95f);
        scaleAnimator.setDuration(150);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(animation -> {
            radius = (float) animation.getAnimatedValue() * maxRadius;
            invalidate();
        });

        ValueAnimator colorAnimator = ValueAnimator.ofObject(
                new ArgbEvaluator(), normalColor, pressedColor);
        // The colour fade finishes in 50 ms, well before the 150 ms shrink ends.
        colorAnimator.setDuration(50);
        colorAnimator.setInterpolator(new LinearInterpolator());
        colorAnimator.addUpdateListener(animation -> {
            currentColor = (int) animation.getAnimatedValue();
            invalidate();
        });


        // Stored so a release can cancel it and stop its updates from overwriting radius and
        // currentColor.
        pressAnimator = new AnimatorSet();
        pressAnimator.playTogether(scaleAnimator, colorAnimator);
        pressAnimator.start();
    }


    private void animateRelease() {
        overlayActive = true;
        // Cancelling first keeps the press updates from competing with the release updates on
        // radius.
        if (pressAnimator != null) {
            pressAnimator.cancel();
        }

        overlayColor = normalColor;

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.95f, 1f);
        scaleAnimator.setDuration(150);
        // With the 100 ms delay the regrow runs from 100 to 250 ms, while the overlay reaches full
        // size at 200 ms; the set ends at 250 ms.
        scaleAnimator.setStartDelay(100);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(animation -> {
            radius = (float) animation.getAnimatedValue() * maxRadius;
            invalidate();
        });

        ValueAnimator overlayAnimator = ValueAnimator.ofFloat(0f, 1f);
        overlayAnimator.setDuration(200);
        overlayAnimator.setInterpolator(new LinearInterpolator());
        overlayAnimator.addUpdateListener(animation -> {
            // The overlay grows from a point to maxRadius, so by 200 ms it covers the whole circle
            // in the normal colour.
            overlayRadius = (float) animation.getAnimatedValue() * maxRadius;
            invalidate();
        });

        releaseAnimator = new AnimatorSet();
        releaseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing active here hides the circle once both release animators are done.
                active = false;
                invalidate();
            }
        });
        releaseAnimator.playTogether(scaleAnimator, overlayAnimator);
        releaseAnimator.start();
    }

    /**
     * Keeps its own copy of the listener because onTouchEvent delivers the click itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }
}
