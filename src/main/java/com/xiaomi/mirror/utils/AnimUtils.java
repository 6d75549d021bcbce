/*
 * Helpers that start view animations, mostly through the Folme library. Each Folme helper first
 * clears any running Folme animation on the target, builds a start and an end AnimState, and runs
 * fromTo with an AnimConfig that carries the optional listener. Other helpers drive a plain
 * ValueAnimator that moves a Rect along a quadratic curve, or an AnimatorSet for scale and alpha.
 * Most Folme helpers swallow exceptions, so a failure means no animation and possibly no listener
 * callback. MirrorTransitionListener routes cancellation to onComplete, so callers get one end
 * callback whether an animation finishes or is cut off.
 */
package com.xiaomi.mirror.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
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
 * target  动画作用view
 * cfg  动画config
 */
public class AnimUtils {
    /**
     * Pointer shape type codes, passed straight to the Folme hover pointer in
     * setFloatedWrappedType and setNormalPointerType.
     */
    public static final int POINTER_DEFAULT_TYPE = 3000;
    public static final int POINTER_TEXT_TYPE = 3004;

    public static final int POINTER_RIGHT_ACROSS_ARROW_TYPE = 3006;
    public static final int POINTER_LEFT_ACROSS_ARROW_TYPE = 3007;

    public static void alphaAnim(View target,float fromValue,float toValue,TransitionListener listener){
        try{
            // Clearing first stops an animation already running on the view so it does not compete
            // with this one.
            Folme.clean(target);
            // The state named alphaStart holds fromValue and is passed first to fromTo, so the
            // view goes from fromValue to toValue whatever the variable names say.
            AnimState endState = new AnimState("alphaStart").add(ViewProperty.ALPHA, fromValue);
            AnimState startState = new AnimState("alphaEnd").add(ViewProperty.ALPHA, toValue);
            IFolme iFolme = Folme.useAt(target);

            AnimConfig cfg = new AnimConfig();
            if(listener != null){
                cfg.addListeners(listener);
            }
            cfg.setEase(21);

            iFolme.state().fromTo(endState, startState, cfg);
        }catch (Exception ex){

        }
    }

    public static void setFloatedWrappedType(View view,int type){
        Folme.useAt(view).hover().setMagicView(true);
        Folme.useAt(view).hover().addMagicPoint(new Point());
        Folme.useAt(view).hover().setPointerShapeType(type);
        // Each line fetches the view's hover controller again through Folme.useAt. handleHoverOf
        // comes last so the magic view, the point at (0,0) and the pointer shape are set before
        // hover handling is attached.
        Folme.useAt(view).hover().setEffect(IHoverStyle.HoverEffect.FLOATED_WRAPPED).handleHoverOf(view);

    }

    public static void setNormalPointerType(View view,int type){
        Folme.useAt(view).hover().setMagicView(true);
        Folme.useAt(view).hover().setPointerShapeType(type);
        // This follows the floated variant but uses the normal effect and a tint of 0, and adds no
        // magic point.
        Folme.useAt(view).hover().setEffect(IHoverStyle.HoverEffect.NORMAL).setTint(0).handleHoverOf(view);
    }

    public static void startParabolicRectTransformer(long duration, Rect start, Rect end, AnimationListener listener) {
        ValueAnimator farAnim =  ValueAnimator.ofFloat(0, 1).setDuration(duration);
        Rect resultRect = new Rect();
        // resultRect is one object reused for every frame, so a listener that keeps the rect must
        // copy it.
        farAnim.addUpdateListener(animation ->{
            float value = (float) animation.getAnimatedValue();
            // Each edge is end + (start - end) * (1 - v)^2. It equals start at v = 0 and end at v
            // = 1, moving fast first and slowing toward the end. Example: start.left 100, end.left
            // 300 and v = 0.5 give (100 - 300) * 0.25 + 300 = 250, three quarters of the way.
            resultRect.left = (int) ((start.left - end.left) * (value - 1) * (value - 1)) + end.left;
            resultRect.top = (int) ((start.top - end.top) * (value - 1) * (value - 1)) + end.top;
            resultRect.right = (int) ((start.right - end.right) * (value - 1) * (value - 1)) + end.right;
            resultRect.bottom = (int) ((start.bottom - end.bottom) * (value - 1) * (value - 1)) + end.bottom;
            listener.onUpdate(resultRect);
        });
        farAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onEnd also fires when the animator is cancelled, because Animator reports an end
                // after a cancel.
                listener.onEnd();
            }
        });
        farAnim.start();
    }

    public interface AnimationListener {
        void onUpdate(Rect rect);

        void onEnd();
    }

    public static void startScaleAnim(View target,float[] scale,float[] alpha,float ease,int duration,AnimatorListenerAdapter listenerAdapter){
        AnimatorSet as = new AnimatorSet();

        List<Animator> animatorList = new ArrayList<>();
        // Scale runs only for a two-element array, and the same from and to values drive both
        // axes, so the view scales evenly.
        if(scale != null && scale.length == 2){
            ObjectAnimator animatorX= ObjectAnimator.ofFloat(target, "scaleX", new float[]{scale[0],scale[1]});
            ObjectAnimator animatorY= ObjectAnimator.ofFloat(target, "scaleY", new float[]{scale[0],scale[1]});
            animatorList.add(animatorX);
            animatorList.add(animatorY);
        }
        // Alpha is used whenever it is non-null, so it must hold at least two values; the first
        // two are read without a length check.
        if(alpha != null){
            ObjectAnimator animatorAlpha= ObjectAnimator.ofFloat(target, "alpha", new float[]{alpha[0],alpha[1]});
            animatorList.add(animatorAlpha);
        }
        as.playTogether(animatorList);
        as.setDuration(duration);
        // ease is the DecelerateInterpolator factor: 1 gives a standard slowdown, and larger
        // values slow the end more sharply.
        as.setInterpolator(new DecelerateInterpolator(ease));
        if(listenerAdapter != null){
            as.addListener(listenerAdapter);
        }
        as.start();
    }

    public static void stateChangeAndAlphaAnim(View target, int widthSrc, int heightSrc, int xSrc, int ySrc, int widthDst, int heightDst, int xDst, int yDst, float alphaSrc,float alphaDst,MirrorTransitionListener listener){
        try{
            // Both a classic View animation and any Folme animation are cleared so neither keeps
            // writing size, position or alpha during this transition.
            target.clearAnimation();
            Folme.clean(target);
            AnimState startState = new AnimState("src")
                    .add(ViewProperty.WIDTH, widthSrc)
                    .add(ViewProperty.HEIGHT, heightSrc)
                    .add(ViewProperty.X, xSrc)
                    .add(ViewProperty.Y, ySrc)
                    .add(ViewProperty.ALPHA, alphaSrc);

            AnimState endState = new AnimState("dst")
                    .add(ViewProperty.WIDTH, widthDst)
                    .add(ViewProperty.HEIGHT, heightDst)
                    .add(ViewProperty.X, xDst)
                    .add(ViewProperty.Y, yDst)
                    .add(ViewProperty.ALPHA, alphaDst);

            IFolme iFolme = Folme.useAt(target);

            AnimConfig config = new AnimConfig();
            config.setEase(-2, 1, 0.3f);
            if(listener != null){
                config.addListeners(listener);
            }

            // Width, height, X, Y and alpha move together under one config, so the listener gets a
            // single completion for the whole change.
            iFolme.state().fromTo(startState, endState, config);
        }catch (Exception ex){

        }
    }

    public static void stateChangeAnim(View target,int widthSrc,int heightSrc,int xSrc,int ySrc,int widthDst,int heightDst,int xDst,int yDst,MirrorTransitionListener listener){
        // Alpha is fixed at 1 in both states, so only size and position change.
        stateChangeAndAlphaAnim( target,widthSrc, heightSrc, xSrc, ySrc,widthDst, heightDst, xDst, yDst,1f,1f,listener);
    }

    public static class MirrorTransitionListener extends TransitionListener{
        /**
         * A Folme animation can be cancelled, for example by a later Folme.clean on the same view.
         * Forwarding to onComplete lets subclasses keep all their end-of-animation work in one
         * method.
         */
        @Override
        public void onCancel(Object cause) {
            onComplete(cause);
        }
    }

    public static void stateHeightChangeAnim(View target,int heightSrc, int heightDst,MirrorTransitionListener listener){
        try{
            target.clearAnimation();
            Folme.clean(target);

            AnimState startState = new AnimState("src")
                    .add(ViewProperty.HEIGHT, heightSrc);


            AnimState endState = new AnimState("dst")
                    .add(ViewProperty.HEIGHT, heightDst);

            IFolme iFolme = Folme.useAt(target);

            AnimConfig config = new AnimConfig();
            config.setEase(21);
            // A floor of 200 on the duration keeps even a tiny height change visible.
            config.setMinDuration(200);

            if(listener != null){
                config.addListeners(listener);
            }
            iFolme.state().fromTo(startState, endState, config);
        }catch (Exception ex){

        }
    }

    public static void stateScaleChangeAnim(View target,float scaleXSrc,float scaleYSrc,float scaleXDst,float scaleYDst, MirrorTransitionListener listener){
        try{
            target.clearAnimation();
            Folme.clean(target);

            AnimState startState = new AnimState("scaleStart")
                    .add(ViewProperty.SCALE_X, scaleXSrc)
                    .add(ViewProperty.SCALE_Y, scaleYSrc);


            AnimState endState = new AnimState("scaleEnd")
                    .add(ViewProperty.SCALE_X, scaleXDst)
                    .add(ViewProperty.SCALE_Y, scaleYDst);

            IFolme iFolme = Folme.useAt(target);

            // No easing is set here, so the library default applies, unlike the other state
            // helpers.
            AnimConfig config = new AnimConfig();

            if(listener != null){
                config.addListeners(listener);
            }
            iFolme.state().fromTo(startState, endState, config);
        }catch (Exception ex){

        }
    }

    public static void visibleHide(View target,long delay,TransitionListener listener){
        Folme.clean(target);
        // The delay postpones the start of the hide, and listener callbacks arrive through this
        // config.
        AnimConfig cfg = new AnimConfig().setEase(-2, 1, 0.2f);
        cfg.setDelay(delay);
        if(listener != null){
            cfg.addListeners(listener);
        }

        Folme.useAt(target).visible().hide(cfg);
    }


    public static void visibleShow(View target, long delay, TransitionListener listener){
        Folme.clean(target);
        if (listener != null) {
            AnimConfig cfg = new AnimConfig();
            cfg.addListeners(listener);
            // setHide puts the view in its hidden state first, so show always animates in from
            // hidden even if the view was already visible. The two branches differ only in whether
            // a config with the listener is passed.
            Folme.useAt(target).visible().setShowDelay(delay).setHide().show(cfg);
        }else {
            Folme.useAt(target).visible().setShowDelay(delay).setHide().show();
        }
    }
}
