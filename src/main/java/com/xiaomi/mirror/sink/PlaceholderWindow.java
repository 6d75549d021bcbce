/*
 * Shows a captured bitmap in a full-screen overlay window that ignores touches and focus, with the
 * image placed at a given rectangle; updateBounds moves the image later and hide removes the
 * window. The attached flag pairs the add and remove calls, so show and hide never add the view
 * twice or remove it while absent.
 */
package com.xiaomi.mirror.sink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import app.mirror.util.SystemUtils;

public class PlaceholderWindow extends LinearLayout {
    public ImageView imageView;

    public boolean attached = false;

    /**
     * The root element of sink_overlay_placeholder must be a PlaceholderWindow, or the cast
     * throws.
     */
    public static PlaceholderWindow createFromLayout(Context context) {
        return (PlaceholderWindow) View.inflate(context, R.layout.sink_overlay_placeholder, null);
    }

    public PlaceholderWindow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowManager.LayoutParams windowParams;

    public void hide() {
        if (attached) {
            setAlpha(0);
            Mirror.getApp().getWindowManager().removeView(this);
            attached = false;
        }
    }

    /**
     * A call while attached is ignored, so new bounds or a new bitmap need updateBounds, or a hide
     * first. A null bitmap leaves whatever image the ImageView already had. Float bounds are
     * truncated, so a width of 100.7 becomes 100.
     */
    public void show(RectF bounds, Bitmap captureBitmap) {
        if (!attached) {
            attached = true;
            setAlpha(1);

            windowParams = new WindowManager.LayoutParams();
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowParams.format = PixelFormat.RGBA_8888;
            windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowParams.gravity = Gravity.START | Gravity.TOP;
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            windowParams.x = 0;
            windowParams.y = 0;

            imageView = (ImageView) findViewById(R.id.image);
            imageView.getLayoutParams().height = (int) bounds.height();
            imageView.getLayoutParams().width = (int) bounds.width();

            imageView.setY(bounds.top);
            imageView.setX(bounds.left);

            if (captureBitmap != null) {
                imageView.setImageBitmap(captureBitmap);
            }

            Mirror.getApp().getWindowManager().addView(this, windowParams);
            SystemUtils.setNoMoveAnimation(windowParams);
        }

    }

    /**
     * Relies on imageView, which is only assigned in show, so calling this before the first show
     * throws.
     */
    public void updateBounds(RectF bounds) {
        imageView.getLayoutParams().height = (int) bounds.height();
        imageView.getLayoutParams().width = (int) bounds.width();
        imageView.setY(bounds.top);
        imageView.setX(bounds.left);

        requestLayout();
    }
}
