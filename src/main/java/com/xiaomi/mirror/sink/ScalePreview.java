/*
 * Runs a full-screen overlay that animates a background view between a capture rectangle and the
 * real screen size. show adds the window, hides the system bars and starts the target hidden.
 * expandFromRect fades the target in and grows it, and shrinkToRect shrinks it back. The scaled
 * flag makes expand and shrink alternate, and hide removes the window and resets both flags so the
 * cycle can start again.
 */
package com.xiaomi.mirror.sink;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;

public class ScalePreview extends FrameLayout {
    public final RectF bounds = new RectF();

    public boolean shown;
    public boolean scaled;

    public View targetView;

    public ScalePreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public static ScalePreview createFromLayout(Context context) {
        return (ScalePreview) View.inflate(context, R.layout.sink_mirror_scale_preview, null);
    }

    /**
     * Any pending layoutRunnable post is dropped even when the window is not shown.
     */
    public void hide() {
        removeCallbacks(layoutRunnable);
        if (shown) {
            Mirror.getApp().getWindowManager().removeView(this);
            shown = false;
            scaled = false;
        }
    }

    public final void hideSystemUi() {
        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * A second call while shown does nothing. The window ignores touch and focus, so input passes
     * to whatever lies below it.
     */
    public void show() {
        if (!shown) {
            shown = true;

            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowParams.format = PixelFormat.RGBA_8888;
            windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            windowParams.x = 0;
            windowParams.y = 0;

            Mirror.getApp().getWindowManager().addView(this, windowParams);

            hideSystemUi();
            targetView = findViewById(R.id.desktop_background);
            targetView.setVisibility(GONE);
        }
    }

    /**
     * Does nothing unless an earlier expand left scaled set, and targetView is only found in show.
     * The full-screen rect at 0,0 is passed ahead of the capture rect, the reverse of the order in
     * the expand call.
     */
    public void shrinkToRect(RectF captureBounds) {
        if (scaled && targetView != null) {
            scaled = false;

            bounds.set(captureBounds);

            View tv = targetView;

            int screenWidth = DeviceUtils2.getScreenWidthReal(getContext());
            int screenHeight = DeviceUtils2.getScreenHeightReal(getContext());

            int captureWidth = (int) bounds.width();
            int captureHeight = (int) bounds.height();

            int captureX = (int) bounds.left;
            int captureY = (int) bounds.top;

            AnimUtils.animateBounds(tv,
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    captureWidth,
                    captureHeight, captureX, captureY, 1, 0, null);

        }
    }

    /**
     * The bounds animation starts only when the fade listener's onComplete fires. It reads the
     * shared bounds field at that moment, so another call in between changes where the target ends
     * up.
     */
    public void expandFromRect(RectF captureBounds) {
        if (!scaled && targetView != null) {
            scaled = true;

            bounds.set(captureBounds);

            targetView.setVisibility(VISIBLE);
            AnimUtils.fadeAlpha(targetView, 0, 1, new AnimUtils.CompleteOnCancelListener() {
                @Override
                public void onComplete(Object target) {
                    AnimUtils.animateBoundsDefault(targetView, (int) bounds.width(), (int) bounds.height(), (int) bounds.left, (int) bounds.top, DeviceUtils2.getScreenWidthReal(getContext()), DeviceUtils2.getScreenHeightReal(getContext()), 0, 0, null);
                }
            });
        }
    }

    /**
     * Lays the target out at the rect last stored in bounds.
     */
    public final Runnable layoutRunnable = () -> targetView.layout((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);

}
