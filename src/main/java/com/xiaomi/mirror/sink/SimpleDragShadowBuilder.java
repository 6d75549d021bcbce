/*
 * Builds a drag shadow from a bitmap alone, drawing it at its own pixel size and placing the touch
 * point at its centre, so the shadow's look does not depend on any view.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class SimpleDragShadowBuilder extends View.DragShadowBuilder {

    public final Bitmap bitmap;

    public SimpleDragShadowBuilder(Bitmap bitmap) {
        // The no-argument super constructor attaches no view, so onDrawShadow must draw everything
        // itself.
        super();
        this.bitmap = bitmap;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        Rect rect = new Rect();
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, rect, null);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(bitmap.getWidth(), bitmap.getHeight());
        // Integer division centres the touch point; a 101 by 51 bitmap gives (50, 25).
        outShadowTouchPoint.set(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
