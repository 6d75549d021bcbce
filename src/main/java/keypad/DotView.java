/*
 * Draws a single white circle at a fixed size of 12 dp. The circle is outlined or filled depending
 * on setFilled. playAnimation uses the view's property animator to lift the dot by its own height
 * and then bring it back.
 */
package keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One dot of the PIN field: an outlined circle, filled once its digit is entered; playAnimation
 * makes it hop after delayIndex * 100 ms.
 */
public class DotView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean filled;

    public DotView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
        // Converts 12 dp to pixels, so at density 2.0 the size is 24 px.
        int size = (int) (12 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes the minimum size set in the
        // constructor.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
        invalidate();
    }

    public void playAnimation(int delayIndex) {
        // A delayIndex of 3 starts the hop after 300 ms. The return leg resets the start delay to
        // 0 so that it follows immediately.
        animate().translationY(-getHeight()).setStartDelay(delayIndex * 100L).setDuration(100)
                .withEndAction(() -> animate().translationY(0f).setStartDelay(0).setDuration(100).start()).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the stroke width keeps the outline inside the view: a 24 px view gives a
        // radius of 9.
        float r = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
