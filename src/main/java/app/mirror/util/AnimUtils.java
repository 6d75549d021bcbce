/*
 * Static helpers that start view animations, mostly through the Folme library and in two cases
 * through the platform animator framework. The Folme helpers that animate first cancel what Folme
 * is running on the view, then build a start and an end AnimState of view properties and run
 * fromTo, or a visibility transition, with an AnimConfig that carries the caller's listener. The
 * try-wrapped helpers swallow any exception, so a failure during setup is dropped silently.
 * CompleteOnCancelListener lets callers treat an animation cancelled by the next call the same as
 * one that finishes.
 */
package app.mirror.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.IFolme;
import miuix.animation.IHoverStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

/**
 * 提供动画支持的工具类。
 */
public abstract class AnimUtils {
    /**
     * Routes onCancel to onComplete, so callers get one completion callback whether the animation
     * reached its end or was cancelled, for example by the Folme.clean at the start of the next
     * animateBounds, animateHeight or animateScale call on the same view.
     */
    public static abstract class CompleteOnCancelListener extends TransitionListener {
        @Override
        public void onCancel(Object toTag) {
            onComplete(toTag);
        }
    }

    public static void fadeAlpha(View win, float fromAlpha, float toAlpha, TransitionListener listener) {
        try {
            // Cancels Folme animations already running on the view so the new fade does not
            // compete with an earlier one.
            Folme.clean(win);
            final AnimState fromState = new AnimState("alphaStart").add(ViewProperty.ALPHA, fromAlpha);
            final AnimState toState = new AnimState("alphaEnd").add(ViewProperty.ALPHA, toAlpha);
            IFolme anim = Folme.useAt(win);
            AnimConfig config = new AnimConfig();
            if (listener != null) {
                config.addListeners(listener);
            }
            config.setEase(21);
            anim.state().fromTo(fromState, toState, config);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Enables Folme hover feedback on view. The three hover() lookups set the magic-view flag, the
     * pointer shape, and the normal effect with tint 0, and handleHoverOf comes last, after that
     * configuration.
     */
    public static void setupHover(View view, int shapeType) {
        Folme.useAt(view).hover().setMagicView(true);
        Folme.useAt(view).hover().setPointerShapeType(shapeType);
        Folme.useAt(view).hover()
                .setEffect(IHoverStyle.HoverEffect.NORMAL)
                .setTint(0)
                .handleHoverOf(view);
    }

    public interface RectAnimListener {
        void onRectChanged(Rect rect);

        void onEnd();
    }

    /**
     * Animates a rectangle over duration milliseconds with ValueAnimator; listener must be
     * non-null, since both callbacks call it without a check.
     */
    public static void animateRect(long duration, final Rect startRect, final Rect endRect, final RectAnimListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(duration);
        // One Rect is mutated and passed on every frame, so a listener that keeps it past
        // onRectChanged must copy it.
        final Rect rect = new Rect();
        animator.addUpdateListener(valueAnimator -> {
            float value = (Float) valueAnimator.getAnimatedValue();
            // Each edge is end + (start - end) * (1 - t)^2 for the linear fraction t, an ease-out
            // that lands exactly on the end edge at t = 1. For example, left 0 to 100 at t = 0.5
            // gives (0 - 100) * 0.25 + 100 = 75; the int cast truncates toward zero.
            rect.left = (int) ((startRect.left - endRect.left) * (value - 1f) * (value - 1f)) + endRect.left;
            rect.top = (int) ((startRect.top - endRect.top) * (value - 1f) * (value - 1f)) + endRect.top;
            rect.right = (int) ((startRect.right - endRect.right) * (value - 1f) * (value - 1f)) + endRect.right;
            rect.bottom = (int) ((startRect.bottom - endRect.bottom) * (value - 1f) * (value - 1f)) + endRect.bottom;
            listener.onRectChanged(rect);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after a cancel, so onEnd runs in both
                // cases.
                listener.onEnd();
            }
        });
        animator.start();
    }


    /**
     * Plays scale and alpha animators on contentView together. The scale pair drives both scaleX
     * and scaleY and is used only when exactly two values are given; alphaValues is read at
     * indices 0 and 1, so it needs at least two entries.
     */
    public static void animateAlphaScale(View contentView, float[] scaleXyValues, float[] alphaValues, float decelerateFactor,
                                         int durationMs, AnimatorListenerAdapter listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> list = new ArrayList<>();
        if (scaleXyValues != null && scaleXyValues.length == 2) {
            list.add(ObjectAnimator.ofFloat(contentView, "scaleX", scaleXyValues[0], scaleXyValues[1]));
            list.add(ObjectAnimator.ofFloat(contentView, "scaleY", scaleXyValues[0], scaleXyValues[1]));
        }
        if (alphaValues != null) {
            list.add(ObjectAnimator.ofFloat(contentView, "alpha", alphaValues[0], alphaValues[1]));
        }
        animatorSet.playTogether(list);
        animatorSet.setDuration(durationMs);
        animatorSet.setInterpolator(new DecelerateInterpolator(decelerateFactor));
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
    }

    public static void animateBounds(View win, int fromWidth, int fromHeight, int fromX, int fromY, int toWidth, int toHeight,
                                     int toX, int toY, float fromAlpha, float toAlpha, CompleteOnCancelListener listener) {
        try {
            // clearAnimation stops a view-system Animation and Folme.clean cancels Folme ones, so
            // neither kind fights the new bounds; a CompleteOnCancelListener on the cancelled run
            // still reports completion.
            win.clearAnimation();
            Folme.clean(win);

            final AnimState fromState = new AnimState("src").add(ViewProperty.WIDTH, fromWidth).add(ViewProperty.HEIGHT, fromHeight).add(ViewProperty.X, fromX).add(ViewProperty.Y, fromY).add(ViewProperty.ALPHA, fromAlpha);
            final AnimState toState = new AnimState("dst").add(ViewProperty.WIDTH, toWidth).add(ViewProperty.HEIGHT, toHeight).add(ViewProperty.X, toX).add(ViewProperty.Y, toY).add(ViewProperty.ALPHA, toAlpha);
            IFolme anim = Folme.useAt(win);
            AnimConfig config = new AnimConfig();
            config.setEase(-2, 1f, 0.3f); // 阻尼越大，震荡越小收敛越快，谐振频率越大速度越快

            if (listener != null) {
                config.addListeners(listener);
            }
            anim.state().fromTo(fromState, toState, config);

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Same move as animateBounds, with alpha held at 1.0 throughout.
     */
    public static void animateBoundsDefault(View win, int fromWidth, int fromHeight, int fromX, int fromY, int toWidth, int toHeight,
                                            int toX, int toY, CompleteOnCancelListener listener) {
        animateBounds(win, fromWidth, fromHeight, fromX, fromY, toWidth, toHeight, toX, toY, 1.0f, 1.0f, listener);
    }

    public static void animateHeight(View win, int fromHeight, int toHeight, CompleteOnCancelListener listener) {
        try {
            win.clearAnimation();
            Folme.clean(win);
            final AnimState fromState = new AnimState("src").add(ViewProperty.HEIGHT, fromHeight);
            final AnimState toState = new AnimState("dst").add(ViewProperty.HEIGHT, toHeight);
            IFolme anim = Folme.useAt(win);
            AnimConfig config = new AnimConfig();
            config.setEase(21);
            // Puts a floor of 200 under the duration of this height animation.
            config.setMinDuration(200);

            if (listener != null) {
                config.addListeners(listener);
            }
            anim.state().fromTo(fromState, toState, config);

        } catch (Exception e) {
            // do nothing
        }
    }

    public static void animateScale(View win, float fromScaleX, float fromScaleY, float toScaleX, float toScaleY, CompleteOnCancelListener listener) {
        try {
            win.clearAnimation();
            Folme.clean(win);
            final AnimState fromState = new AnimState("scaleStart").add(ViewProperty.SCALE_X, fromScaleX).add(ViewProperty.SCALE_Y, fromScaleY);
            final AnimState toState = new AnimState("scaleEnd").add(ViewProperty.SCALE_X, toScaleX).add(ViewProperty.SCALE_Y, toScaleY);
            IFolme anim = Folme.useAt(win);
            AnimConfig config = new AnimConfig();
            if (listener != null) {
                config.addListeners(listener);
            }
            anim.state().fromTo(fromState, toState, config);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Hides window through Folme's visibility controller after delay, with a spring ease. There is
     * no try block here, so exceptions reach the caller.
     */
    public static void hideWithDelay(View window, long delay, TransitionListener listener) {
        Folme.clean(window);
        AnimConfig config = new AnimConfig().setEase(-2, 1f, 0.2f);
        config.setDelay(delay);
        if (listener != null) {
            config.addListeners(listener);
        }
        Folme.useAt(window).visible().hide(config);
    }

    /**
     * setHide first puts the view into its hidden state, so the delayed show always starts from
     * hidden; the two branches differ only in whether a config carrying the listener is passed.
     */
    public static void showWithDelay(View window, long delay, TransitionListener listener) {
        Folme.clean(window);
        if (listener != null) {
            AnimConfig config = new AnimConfig();
            config.addListeners(listener);
            Folme.useAt(window).visible()
                    .setShowDelay(delay)
                    .setHide()
                    .show(config);
        } else {
            Folme.useAt(window).visible()
                    .setShowDelay(delay)
                    .setHide()
                    .show();
        }
    }

}
