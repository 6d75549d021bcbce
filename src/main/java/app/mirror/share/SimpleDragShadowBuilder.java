/*
 * Builds a drag shadow from a fixed bitmap: the shadow is the bitmap at its own size, touched at
 * its centre.
 */
package app.mirror.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.xiaomi.mirror.MirrorLogger;

public class SimpleDragShadowBuilder extends View.DragShadowBuilder {
    private final String TAG = "SimpleDragShadowBuilder";
    private final Bitmap bitmap;

    public SimpleDragShadowBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (bitmap != null) {
            Rect rect = new Rect();
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, null, rect, null);
        } else {
            MirrorLogger.warn3(TAG, "onDrawShadow bitmap is null!");
        }

    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        // Uses integer halves: a 301x200 bitmap gives a 301x200 shadow touched at (150, 100). With
        // no bitmap, the output points are left as they are and a warning is logged.
        if (bitmap != null) {
            outShadowSize.set(bitmap.getWidth(), bitmap.getHeight());
            outShadowTouchPoint.set(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        } else {
            MirrorLogger.warn3(TAG, "onProvideShadowMetrics bitmap is null!");
        }
    }

}
