package com.xiaomi.trustservice.ui.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern pad of the gesture input panel: a drag across the cells collects them in order
 * (each cell once) and lifting the finger reports the pattern. Wrong mode draws it in red.
 */
public class MiuiLockPatternView extends View {
    public enum DisplayMode { Correct, Wrong }

    public static class Cell {
        public final int index;

        public Cell(int index) {
            this.index = index;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[] used = new boolean[9];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;

    public MiuiLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8f);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        java.util.Arrays.fill(used, false);
        displayMode = DisplayMode.Correct;
        inputEnabled = true;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    /** Keeps the drawn pattern on screen and takes no more input until clearPattern. */
    public void finishPattern() {
        inputEnabled = false;
    }

    private int cellAt(float x, float y) {
        int col = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return -1;
        }
        return row * 3 + col;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            clearPattern();
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int index = cellAt(event.getX(), event.getY());
            if (index >= 0 && !used[index]) {
                used[index] = true;
                pattern.add(new Cell(index));
                invalidate();
                if (listener != null) {
                    listener.onPatternCellAdded(new ArrayList<>(pattern));
                }
            }
        } else if (action == MotionEvent.ACTION_UP && listener != null && !pattern.isEmpty()) {
            listener.onPatternDetected(new ArrayList<>(pattern));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 3f;
        float ch = getHeight() / 3f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            paint.setColor(used[i] ? (displayMode == DisplayMode.Wrong ? Color.RED : Color.WHITE) : Color.GRAY);
            canvas.drawCircle((i % 3 + 0.5f) * cw, (i / 3 + 0.5f) * ch, Math.min(cw, ch) / 8f, paint);
        }
        paint.setColor(displayMode == DisplayMode.Wrong ? Color.RED : Color.WHITE);
        for (int i = 1; i < pattern.size(); i++) {
            int a = pattern.get(i - 1).index;
            int b = pattern.get(i).index;
            canvas.drawLine((a % 3 + 0.5f) * cw, (a / 3 + 0.5f) * ch, (b % 3 + 0.5f) * cw, (b / 3 + 0.5f) * ch, paint);
        }
    }
}
