/*
 * Lottie animation view whose every frame is drawn flipped left to right.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class ReverseLottieView extends LottieAnimationView {

    public ReverseLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Mirrors the animation horizontally around the view's center.
    @Override
    public void onDraw(Canvas canvas) {
        // Integer halves are used, so width 101 flips about x=50; the scale has to come before
        // super.onDraw for the drawing to come out flipped.
        canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

}
