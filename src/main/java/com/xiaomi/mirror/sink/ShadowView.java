/*
 * Draws a shadow around its content in one of two ways, chosen from a system property when the
 * view is built. Without platform support, it paints a blurred rectangle inset by shadowWidth
 * beneath its children. With support, it adds a rounded SmoothFrameLayout2 child inset by the same
 * width and asks the surface layer, through reflection, to cast a shadow for that child's bounds.
 * XML attribute values override the dimension-resource width and the field defaults for color and
 * radius.
 */
package com.xiaomi.mirror.sink;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.StyleableIds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import miuix.core.util.SystemProperties;
import miuix.smooth.SmoothFrameLayout2;

import app.mirror.util.DeviceUtils2;

/**
 * draw shadow
 */
public class ShadowView extends RelativeLayout {
    public final String tag = "ShadowView";
    public final RectF shadowBounds = new RectF();
    public Paint shadowPaint;
    public int shadowColor = Color.parseColor("#80000000");
    public float shadowRadius = 30f;
    public int shadowWidth;
    public boolean supportsSystemShadow;

    public SmoothFrameLayout2 smoothFrame;

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.shadowWidth = this.getResources().getDimensionPixelOffset(R.dimen.mirror_shadow_width);
        supportsSystemShadow = false;
        readAttributes(context, attrs, 0);
    }

    /**
     * Indices 0, 1 and 2 of the styled array are read as color, radius and width, so they must
     * match the order of ids in StyleableIds.attrIdsLoD3. Missing attributes keep the current
     * values.
     */
    public final void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        supportsSystemShadow = isMiuiShadowSupported();
        MirrorLogger.debug3(tag, "isSupportMiui15Shadow " + supportsSystemShadow);
        if (attrs != null) {
            TypedArray dim = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsLoD3);
            this.shadowWidth = dim.getDimensionPixelOffset(2, this.shadowWidth);
            this.shadowRadius = dim.getFloat(1, this.shadowRadius);
            this.shadowColor = dim.getColor(0, this.shadowColor);
            dim.recycle();
        }
    }

    /**
     * The shadow is painted before the children so they cover its center, and with radius 0 its
     * corners are square. shadowPaint is only created in onAttachedToWindow, which normally runs
     * before drawing.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        MirrorLogger.debug3(tag, "dispatchDraw: ");
        if (supportsSystemShadow) {
            super.dispatchDraw(canvas);
            return;
        }
        float radius = 0f;
        canvas.drawRoundRect(shadowBounds, radius, radius, shadowPaint);
        super.dispatchDraw(canvas);
    }


    public boolean isMiuiShadowSupported() {
        return SystemProperties.getBoolean("persist.sys.mi_shadow_supported", false);
    }


    public int getShadowWidth() {
        return shadowWidth;
    }

    /**
     * smoothFrame is created once and reused on later attachments, but each attach adds a new
     * one-shot pre-draw listener. That listener removes itself and applies the shadow on the first
     * frame, once the child is laid out and has a view root. Returning true lets that frame draw.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MirrorLogger.debug3(tag, "onAttachedToWindow: ");
        if (supportsSystemShadow) {
            if (smoothFrame == null) {
                smoothFrame = new SmoothFrameLayout2(getContext());
                smoothFrame.setCornerRadius(DeviceUtils2.dpToPx(Mirror.getApp(), 20f));

                LayoutParams lp = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                lp.addRule(CENTER_IN_PARENT);
                lp.setMargins(shadowWidth, shadowWidth, shadowWidth, shadowWidth);
                addView(smoothFrame, lp);
            }

            smoothFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    MirrorLogger.debug3(tag, "onPreDraw: ");
                    smoothFrame.getViewTreeObserver().removeOnPreDrawListener(this);
                    applyWindowShadow(smoothFrame);
                    return true;
                }
            });
            return;
        }

        // The blur radius is the literal 30, independent of shadowRadius, and the color comes from
        // the attribute-resolved shadowColor.
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(this.shadowColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        BlurMaskFilter filter = new BlurMaskFilter(30, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(filter);
    }


    /**
     * Example: a measured size of 400x300 with shadowWidth 20 gives shadowBounds (20, 20, 380,
     * 280), the same inset the system path applies as margins on smoothFrame.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (supportsSystemShadow) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        this.shadowBounds.left = this.shadowWidth;
        this.shadowBounds.top = this.shadowWidth;
        this.shadowBounds.right = width - this.shadowWidth;
        this.shadowBounds.bottom = height - this.shadowWidth;
    }


    /**
     * A size change moves the child's bounds, so the system shadow is sent again. The painted path
     * needs nothing here because onMeasure recomputes its rect.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MirrorLogger.debug3(tag, "onSizeChanged: w " + w + " oldw = " + oldw);
        if (!supportsSystemShadow) {
            return;
        }

        applyWindowShadow(smoothFrame);
    }


    /**
     * getViewRootImpl is reached by reflection. While the target has no view root nothing is
     * applied, and any lookup or invocation failure is only logged, leaving the view without a
     * system shadow.
     */
    public final void applyWindowShadow(View target) {
        try {
            Method getViewRootImpl = target.getClass().getMethod("getViewRootImpl");
            Object viewRootImpl = getViewRootImpl.invoke(target);
            if (viewRootImpl != null) {
                Method getSurfaceControl = viewRootImpl.getClass().getMethod("getSurfaceControl");
                SurfaceControl surfaceControl = (SurfaceControl) getSurfaceControl.invoke(viewRootImpl);
                applyShadowTo(target, surfaceControl);
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            MirrorLogger.debug3(tag, "applyWindowShadow " + e);

        }
    }

    /**
     * Bounds are in window coordinates: a child located at (20, 20) and measuring 360x260 gives
     * (20, 20, 380, 280). The corner radius matches the 20 dp given to smoothFrame, so the shadow
     * follows its rounded outline. Each call builds and applies its own transaction.
     */
    private void applyShadowTo(View target, SurfaceControl surfaceControl) {
        try {
            SurfaceControl.Transaction surfaceControlTransaction = new SurfaceControl.Transaction();
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            RectF bounds = new RectF();
            bounds.left = loc[0];
            bounds.top = loc[1];
            bounds.right = loc[0] + target.getMeasuredWidth();
            bounds.bottom = loc[1] + target.getMeasuredHeight();

            MirrorLogger.error3(tag, " " + bounds);
            // The method is looked up by exact parameter types. A platform without this signature
            // throws NoSuchMethodException, which is caught and logged.
            Method setMiShadowMethod = surfaceControlTransaction.getClass()
                    .getMethod("setMiShadow", SurfaceControl.class, int.class,
                            float.class,
                            float.class, float.class,
                            float.class, float.class, RectF.class);

            int shadowColor = this.shadowColor;
            // 阴影半径（扩散范围）
            float shadowRadius = 60f;
            // 阴影水平偏移
            float shadowOffsetHorizontal = 0f;
            // 阴影垂直偏移
            float shadowOffsetVertical = 0f;
            // 圆角指数
            float roundFactor = 1;
            // 视图圆角半径
            float cornerRadius = DeviceUtils2.dpToPx(Mirror.getApp(), 20f);
            setMiShadowMethod.invoke(surfaceControlTransaction, surfaceControl, shadowColor, shadowOffsetHorizontal,
                    shadowOffsetVertical,
                    shadowRadius, roundFactor, cornerRadius, bounds);
            surfaceControlTransaction.apply();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            MirrorLogger.debug3(tag, "applyWindowShadow " + e);
        }
    }

}
