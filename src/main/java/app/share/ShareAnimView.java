/*
 * Shows an untouchable overlay strip holding a shadow and a white spinning progress bar along one
 * screen edge, and slides it in and out. The constructor picks the edge from orientation and makes
 * the window twice slideDistance deep, with its outer half pushed past the edge. It then builds
 * the two matching 2-second animators and adds the window at once. playSlideOut brings the shadow
 * and spinner on screen. playSlideInThenDismiss moves them back and removes the window when that
 * animation stops.
 */
package app.share;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ShareAnimView {
    private final String tag = "ShareAnimView";
    /**
     * Sizes are dp values converted with the system density. At density 3.0, slideDistance is 34 ×
     * 3 = 102 px, iconSize is 60 px and iconMargin is 9 px, so a side strip is 204 px wide.
     */
    private final int slideDistance = (int) (34 * Resources.getSystem().getDisplayMetrics().density);
    private final int iconSize = (int) (20 * Resources.getSystem().getDisplayMetrics().density);
    private final int iconMargin = (int) (3 * Resources.getSystem().getDisplayMetrics().density);

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout container;

    private ObjectAnimator slideInAnimator = null;
    private ObjectAnimator slideOutAnimator = null;

    public ShareAnimView(Context context, int orientation) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        container = new FrameLayout(context);
        View shadowView = new View(context);
        FrameLayout.LayoutParams shadowLayoutParams = null;
        FrameLayout.LayoutParams progressBarLayoutParams = null;
        // Only orientation values 0 to 3 set the layout params and the animators.
        switch (orientation) {
            case 0:
                // strip on the right edge
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.width = slideDistance * 2;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                // With RIGHT gravity x counts inward from the right edge, so -slideDistance pushes
                // half of the window off screen. The shadow and spinner are aligned to the outer
                // side and start hidden there. At density 3.0 the window is 204 px wide, and its
                // outer 102 px lie past the edge.
                layoutParams.x = -slideDistance;
                layoutParams.y = 0;
                shadowLayoutParams = new FrameLayout.LayoutParams(slideDistance, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                progressBarLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                progressBarLayoutParams.setMarginEnd(iconMargin);
                shadowView.setBackgroundResource(R.drawable.share_anim_view_shadow_view_background_3);
                // Slide-out moves the content inward from 0 to -slideDistance (-102 px at density
                // 3.0), so the hidden outer half comes into view; slide-in reverses it.
                slideOutAnimator = ObjectAnimator.ofFloat(container, "translationX", 0, -slideDistance).setDuration(2000);
                slideInAnimator = ObjectAnimator.ofFloat(container, "translationX", -slideDistance, 0).setDuration(2000);
                break;
            case 2:
                // strip on the left edge
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.width = slideDistance * 2;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                // Mirrored layout: LEFT gravity with negative x puts the outer half past the left
                // edge, so the animators here move in the positive direction.
                layoutParams.x = -slideDistance;
                layoutParams.y = 0;
                shadowLayoutParams = new FrameLayout.LayoutParams(slideDistance, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
                progressBarLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_VERTICAL | Gravity.LEFT);
                progressBarLayoutParams.setMarginStart(iconMargin);
                shadowView.setBackgroundResource(R.drawable.share_anim_view_shadow_view_background_2);
                slideOutAnimator = ObjectAnimator.ofFloat(container, "translationX", 0, slideDistance).setDuration(2000);
                slideInAnimator = ObjectAnimator.ofFloat(container, "translationX", slideDistance, 0).setDuration(2000);
                break;
            case 1:
                // strip on the bottom edge
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = slideDistance * 2;
                layoutParams.x = 0;
                // For BOTTOM and TOP gravity y counts inward from that edge, so -slideDistance
                // again hides the outer half, and translationY does what translationX does for the
                // side strips.
                layoutParams.y = -slideDistance;
                shadowLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slideDistance, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                progressBarLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                progressBarLayoutParams.setMargins(0, 0, 0, iconMargin);
                shadowView.setBackgroundResource(R.drawable.share_anim_view_shadow_view_background);
                slideOutAnimator = ObjectAnimator.ofFloat(container, "translationY", 0, -slideDistance).setDuration(2000);
                slideInAnimator = ObjectAnimator.ofFloat(container, "translationY", -slideDistance, 0).setDuration(2000);
                break;
            case 3:
                // strip on the top edge
                layoutParams.gravity = Gravity.TOP;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = slideDistance * 2;
                layoutParams.x = 0;
                layoutParams.y = -slideDistance;
                shadowLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slideDistance, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                progressBarLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                progressBarLayoutParams.setMargins(0, iconMargin, 0, 0);
                shadowView.setBackgroundResource(R.drawable.share_anim_view_shadow_view_background_4);
                slideOutAnimator = ObjectAnimator.ofFloat(container, "translationY", 0, slideDistance).setDuration(2000);
                slideInAnimator = ObjectAnimator.ofFloat(container, "translationY", slideDistance, 0).setDuration(2000);
                break;
        }
        // FLAG_NOT_TOUCHABLE lets every touch pass through to the windows below, and
        // FLAG_LAYOUT_NO_LIMITS allows the part beyond the screen edge.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_DISPLAY_OVERLAY;
        layoutParams.setTitle("miui+_mirror_anim");
        Method method = null;
        try {
            // Without setTrustedOverlay the window is still added, just not marked as trusted.
            method = layoutParams.getClass().getMethod("setTrustedOverlay");
        } catch (NoSuchMethodException e) {
            MirrorLogger.error3(tag, "NoSuchMethodException:" + "setTrustedOverlay");
        }
        try {
            if (method != null) {
                method.invoke(layoutParams);
                MirrorLogger.info3(tag, "setTrustedOverlay, result:");
            }
        } catch (IllegalAccessException e) {
            MirrorLogger.error3(tag, "setTrustedOverlay, result:" + e.getMessage());
        } catch (InvocationTargetException e) {
            MirrorLogger.error3(tag, "setTrustedOverlay, result:" + e.getMessage());
        }
        // SRC_IN tints the indeterminate drawable white while keeping its shape.
        ProgressBar pb = new miuix.androidbasewidget.widget.ProgressBar(context);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        container.addView(shadowView, shadowLayoutParams);
        container.addView(pb, progressBarLayoutParams);
        // The window is attached here, before any animation runs, and its on-screen half stays
        // empty until playSlideOut moves the content in.
        windowManager.addView(container, layoutParams);
    }

    /**
     * No listener is attached, so the window stays after sliding out until playSlideInThenDismiss
     * removes it.
     */
    public void playSlideOut() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideOutAnimator);
        animatorSet.start();
    }

    /**
     * The listener goes on the shared slideInAnimator and removes the container both when the
     * animation ends and when it is cancelled.
     */
    public void playSlideInThenDismiss() {
        AnimatorSet animatorSet = new AnimatorSet();
        slideInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                windowManager.removeView(container);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                windowManager.removeView(container);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.playTogether(slideInAnimator);
        animatorSet.start();
    }
}
