/*
 * Resizes a view while the user drags from one of a set of touch regions, then animates it back.
 * The layout listener records the measured size and position as a baseline whenever no drag is in
 * progress. onTouch picks the touched region on ACTION_DOWN and feeds the gesture detector, whose
 * scroll events drive resizeWithDrag. Each step changes the layout params and x/y so the dragged
 * corner follows the finger while the opposite sides stay put, and reports the new size through
 * ResizeCallback. finishResize animates back to the baseline and then restores the layout params
 * the view started with.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.List;

import miuix.animation.Folme;

import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;

public class ViewResizer {

    private final View view;
    /**
     * Layout param values taken at construction, which may be MATCH_PARENT or WRAP_CONTENT
     * constants rather than pixels; restoreLayout puts these back.
     */
    private final int initialWidth;
    private final int initialHeight;
    private GestureDetector gestureDetector;
    private final LayoutListener layoutListener;

    /**
     * Rects in the view's own coordinates, compared with event.getX/getY and cast to Rect when
     * searched.
     */
    private List touchRects;
    // 当前触摸的区域
    private Rect activeRect;
    /**
     * Measured size captured by LayoutListener: the baseline each drag step is computed from and
     * the size finishResize returns to.
     */
    private int viewWidth;
    private int viewHeight;
    private int maxWidth;
    private int maxHeight;
    private int minWidth;
    private int minHeight;
    // view的原始坐标
    private int originalX;
    private int originalY;
    // 当前宽高
    private int currentWidth;
    private int currentHeight;
    // view的当前坐标
    private int currentX;
    private int currentY;
    /**
     * The sign depends on the corner. For a moving left or top edge, it is how far the edge moved
     * inward (positive means smaller); for a moving right or bottom edge, it is the size change
     * (negative means smaller).
     */
    private int deltaWidth;
    private int deltaHeight;
    private ResizeCallback callback;
    /**
     * Raw screen position from the last drag step where that dimension was still at or above its
     * minimum; the rubber-band overshoot is measured from here.
     */
    private float startRawX;
    private float startRawY;

    /**
     * True from the first scroll until finishResize completes, which keeps LayoutListener from
     * turning dragged sizes into the baseline.
     */
    private boolean resizing = false;

    public static class IntSize {
        int width;
        int height;

        public IntSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The minimums default to 200dp by 250dp in pixels. The baseline fields stay zero until the
     * first global layout after construction.
     */
    public ViewResizer(View view) {
        this.view = view;
        initialWidth = view.getLayoutParams().width;
        initialHeight = view.getLayoutParams().height;
        layoutListener = new LayoutListener();
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        minWidth = DeviceUtils2.dpToPx(view.getContext(), 200.0f);
        minHeight = DeviceUtils2.dpToPx(view.getContext(), 250.0f);
        setupGestureDetector();
    }

    /**
     * After a drag, animates from the anchor point and current size back to the baseline; only on
     * completion does it restore the params and report onReset. Without a drag, both happen at
     * once.
     */
    public void finishResize() {
        if (resizing) {
            animateTo(getAnchorPoint(), new Point(originalX, originalY),
                    new IntSize(currentWidth, currentHeight), new IntSize(viewWidth, viewHeight),
                    new AnimUtils.CompleteOnCancelListener() {
                        @Override
                        public void onComplete(Object obj) {
                            restoreLayout();
                            resizing = false;
                            if (callback != null) {
                                callback.onReset();
                            }
                            // Keeps the current size at the baseline so a later animateToBounds
                            // starts from the full size.
                            currentWidth = viewWidth;
                            currentHeight = viewHeight;
                        }
                    });
        } else {
            if (callback != null) {
                callback.onReset();
            }
            restoreLayout();
            resizing = false;
        }
    }

    private void restoreLayout() {
        view.getLayoutParams().width = initialWidth;
        view.getLayoutParams().height = initialHeight;
        view.requestLayout();
    }

    public void setTouchRects(List touchRects) {
        this.touchRects = touchRects;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setCallback(ResizeCallback callback) {
        this.callback = callback;
    }

    private void animateTo(Point fromPos, Point toPos, IntSize fromSize, IntSize toSize, AnimUtils.CompleteOnCancelListener listener) {
        AnimUtils.animateBoundsDefault(view, fromSize.width, fromSize.height, fromPos.x, fromPos.y,
                toSize.width, toSize.height, toPos.x, toPos.y, listener);
    }

    /**
     * The parameters shadow the fields of the same name. The animation starts from the view's
     * present x/y and current size, and the baseline fields are left unchanged.
     */
    public void animateToBounds(int originalX, int originalY, int width, int height) {
        animateTo(new Point((int) view.getX(), (int) view.getY()), new Point(originalX, originalY),
                new IntSize(currentWidth, currentHeight), new IntSize(width, height),
                new AnimUtils.CompleteOnCancelListener() {
                    @Override
                    public void onComplete(Object obj) {
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                    }
                });
    }

    /**
     * 处理触摸事件，按下点落在拖拽区域内时交给GestureDetector处理
     *
     * @param event 触摸事件
     */
    public boolean onTouch(MotionEvent event) {
        // Only ACTION_DOWN chooses the region; the later events of that gesture keep using it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            findTouchedRect(event);
        }

        // Returning false when the down landed outside every region leaves the whole gesture to
        // other handlers.
        if (activeRect == null) {
            return false;
        }

        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (callback != null) {
                callback.onTouchEnd(event);
            }
            // Cleared after the detector and onTouchEnd have seen the event, so the next gesture
            // must start inside a region again.
            activeRect = null;
        }
        return true;
    }

    /**
     * Takes the first rect in list order that contains the point, so overlapping rects resolve to
     * the earlier one; activeRect is left as it was when nothing matches.
     */
    private boolean findTouchedRect(MotionEvent event) {
        if (touchRects == null || event == null) {
            return false;
        }
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        for (Rect rect : (List<Rect>) touchRects) {
            if (rect.contains(x, y)) {
                activeRect = rect;
                return true;
            }
        }
        return false;
    }

    public int[] getDelta() {
        return new int[]{deltaWidth, deltaHeight};
    }

    /**
     * 获取在当前状态下扩大或缩小view时不少改变的那个锚点
     */
    private Point getAnchorPoint() {
        // Builds the view's current top-left from whichever coordinates that corner's drag moves.
        // For a right-bottom drag neither x nor y moves, so the result is the original position.
        if (isOnRightSide()) {
            if (isOnTopSide()) {
                return new Point(originalX, currentY);
            } else {
                return new Point(originalX, originalY);
            }
        } else {
            if (isOnTopSide()) {
                return new Point(currentX, currentY);
            } else {
                return new Point(currentX, originalY);
            }
        }
    }

    /**
     * view往那个方向拖动view都不动，view边的那个触摸点往外运动才能增加view的尺寸
     *
     * @param event 触摸事件
     * @param dx    x轴方向的移动距离
     * @param dy    y轴方向的移动距离
     */
    private void resizeWithDrag(MotionEvent event, float dx, float dy) {
        // GestureDetector distances are previous minus current position, so a finger moving right
        // by 10px gives dx = -10 and nextWidth grows by 10. The branch below decides whether size
        // or position uses the value.
        int nextWidth = (int) (view.getLayoutParams().width - dx);
        int nextHeight = (int) (view.getLayoutParams().height - dy);
        int nextX = (int) (view.getX() - dx);
        int nextY = (int) (view.getY() - dy);

        // 橡皮筋效果
        if (view.getLayoutParams().width >= minWidth) {
            startRawX = event.getRawX();
        } else {
            nextWidth = minWidth + (int) (Folme.afterFrictionValue(event.getRawX() - startRawX,
                    DeviceUtils2.getScreenWidthReal(Mirror.getApp())) * 0.3);
        }

        if (view.getLayoutParams().height >= minHeight) {
            startRawY = event.getRawY();
        } else {
            nextHeight = minHeight + (int) (Folme.afterFrictionValue(event.getRawY() - startRawY,
                    DeviceUtils2.getScreenHeightReal(Mirror.getApp())) * 0.3);
        }

        // 限制范围，不能大于最大值
        nextWidth = nextWidth > maxWidth ? maxWidth : nextWidth;
        nextHeight = nextHeight > maxHeight ? maxHeight : nextHeight;
        if (!isOnRightSide()) {
            // A moving left edge stays between the original x and the point where the width would
            // reach minWidth. Example: originalX 100, viewWidth 600 and minWidth 400 clamp nextX
            // to 100..300, so the width stays within 400..600.
            nextX = nextX > (viewWidth + originalX - minWidth) ? (viewWidth + originalX - minWidth) : (nextX < originalX ? originalX : nextX);
        }
        // Y has only an upper bound, the original bottom edge.
        nextY = nextY > (viewHeight + originalY) ? (viewHeight + originalY) : nextY;

        // 以左下(底部靠右），右上（顶部靠右），左上（顶部靠左）缩放的逻辑是原样的，以右下（底部靠左）缩放的逻辑是底部依然在原位置，所以要特定处理
        if (isOnRightSide()) {
            if (isOnTopSide()) {
                view.getLayoutParams().width = currentWidth = nextWidth;
                view.setY(currentY = nextY);
                deltaWidth = currentWidth - viewWidth;
                deltaHeight = currentY - originalY;
                view.getLayoutParams().height = currentHeight = viewHeight - deltaHeight;
            } else {
                view.getLayoutParams().width = currentWidth = nextWidth;
                view.getLayoutParams().height = currentHeight = nextHeight;
                deltaWidth = currentWidth - viewWidth;
                deltaHeight = currentHeight - viewHeight;
            }
        } else {
            if (isOnTopSide()) {
                view.setX(currentX = nextX);
                view.setY(currentY = nextY);
                deltaWidth = currentX - originalX;
                deltaHeight = currentY - originalY;
                view.getLayoutParams().width = currentWidth = viewWidth - deltaWidth;
                view.getLayoutParams().height = currentHeight = viewHeight - deltaHeight;
            } else {
                view.setX(currentX = nextX);
                view.getLayoutParams().height = currentHeight = nextHeight;
                deltaWidth = currentX - originalX;
                deltaHeight = currentHeight - viewHeight;
                view.getLayoutParams().width = currentWidth = viewWidth - deltaWidth;
            }
        }
        if (callback != null) {
            callback.onSizeChanged(currentWidth, currentHeight);
        }
        view.requestLayout();
    }

    /**
     * 设置GestureDetector
     */
    private void setupGestureDetector() {
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                MirrorLogger.debug3("GestureDetectorHelper", "onDown: e.getX()" + e.getX() + "--e.getY()" + e.getY());
                // Puts measured pixel sizes into the params, which may hold constants, because
                // resizeWithDrag subtracts from the param values.
                view.getLayoutParams().width = viewWidth;
                view.getLayoutParams().height = viewHeight;
                if (callback != null) {
                    callback.onTouchDown(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (activeRect == null) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                // Marked before the first resize step so layouts triggered by that step are
                // ignored by LayoutListener.
                resizing = true;
                resizeWithDrag(e2, distanceX, distanceY);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        };
        gestureDetector = new GestureDetector(view.getContext(), simpleOnGestureListener);
    }

    // 判断触摸点在右侧
    private boolean isOnRightSide() {
        // Example: with viewWidth 600, a rect whose left is 400 counts as the right side. With no
        // active rect, both checks return false, which selects the left-bottom branches.
        return activeRect != null && activeRect.left > viewWidth / 2;
    }

    private boolean isOnTopSide() {
        return activeRect != null && activeRect.top < viewHeight / 2;
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Skipped during a drag so the layouts requested by resizeWithDrag do not replace the
            // baseline.
            if (resizing) {
                return;
            }
            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();
            maxWidth = viewWidth;
            maxHeight = viewHeight;
            currentWidth = viewWidth;
            currentHeight = viewHeight;
            originalX = (int) view.getX();
            originalY = (int) view.getY();
        }
    }

    public interface ResizeCallback {
        void onSizeChanged(float width, float height);

        void onTouchEnd(MotionEvent e);

        void onTouchDown(MotionEvent e);

        void onAnimationEnd();

        void onReset();
    }

    /**
     * After removal, the baseline fields stop following layout changes.
     */
    public void release() {
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
