/*
 * Resizes a view by dragging regions inside it, moving its position and layout params while the
 * finger moves and animating it back or to new bounds afterwards. attachTouchEvent picks the drag
 * rect under ACTION_DOWN and, only then, feeds the gesture to a GestureDetector whose onScroll
 * calls handleViewRefresh. handleViewRefresh reshapes the view according to the half of the
 * baseline the rect lies in. A global layout listener records that baseline size and position
 * whenever no drag is under way, and the reset and switch calls animate from the current bounds.
 * Callers get onStart, onProgress, onDragEnd, onResetEnd and onSwitchEnd through the listener
 * interface.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.AnimUtils;
import com.xiaomi.mirror.utils.DeviceUtils;

import java.util.List;

import miuix.animation.Folme;

public class GestureDetectorHelper {

    public static final String TAG = "GestureDetectorHelper";
    public GestureDetector mGestureDetector;
    public final View mView;
    /**
     * Rects in the view's own coordinates, since they are tested against event.getX/getY; the
     * first one in list order that contains the touch wins.
     */
    public List<Rect> mDragAreaList;

    /**
     * Baseline bounds, refreshed by the layout listener while isScrolling is false; every drag
     * clamp and size derivation is measured from them.
     */
    public int mOriginalWidth;
    public int mOriginalHeight;
    public int mOriginalX;
    public int mOriginalY;

    /**
     * Layout params size captured at construction and written back by resetLayoutParams.
     */
    public final int mOldWith;
    public final int mOldHeight;

    /**
     * Set by the first onScroll inside a drag area and cleared after a reset, so the layout
     * listener leaves the baseline alone mid-drag.
     */
    public boolean isScrolling = false;

    public final OnViewGlobalLayoutListener mViewLayoutListener;
    /**
     * Raw pointer position saved while the size is at or above the minimum; friction is measured
     * from it once the size drops below.
     */
    public float mLastX;
    public float mLastY;

    /**
     * Offsets of the dragged edges from the baseline, returned by getEffectiveDistance.
     */
    public int mEffectiveDistanceX;
    public int mEffectiveDistanceY;

    /**
     * Divisor that splits the baseline into halves for isDragRight and isDragTop.
     */
    public static final int MULTIPLE_NUM = 2;
    /**
     * Latest bounds, reported through onProgress and used as the reset animation's start.
     */
    public int curX;
    public int curY;
    public int curW;
    public int curH;
    public int mMinWidth;
    public int mMinHeight;
    public int mMaxWidth;
    public int mMaxHeight;
    public OnGestureListener mOnGestureListener;
    /**
     * Rect chosen at ACTION_DOWN; while it is null the gesture is ignored.
     */
    public Rect mResponseDragArea;

    /**
     * The view must already have layout params, which are read here; the minimums default to 200dp
     * by 250dp, and release must be called to remove the layout listener.
     */
    public GestureDetectorHelper(@NonNull View view) {
        mView = view;
        mOldWith = mView.getLayoutParams().width;
        mOldHeight = mView.getLayoutParams().height;
        mViewLayoutListener = new OnViewGlobalLayoutListener();
        mView.getViewTreeObserver().addOnGlobalLayoutListener(mViewLayoutListener);
        mMinWidth = DeviceUtils.dip2px(view.getContext(), 200.0F);
        mMinHeight = DeviceUtils.dip2px(view.getContext(), 250.0F);
        init();
    }

    public boolean attachTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            checkEventResponse(event);
        }
        // A gesture whose DOWN missed every drag area is rejected for all its later events too,
        // since nothing sets the rect until the next DOWN.
        if (mResponseDragArea == null) return false;
        mGestureDetector.onTouchEvent(event);
        // onDragEnd runs after the detector has seen the final event, and the rect is then cleared
        // so the next gesture must start in a drag area again.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mOnGestureListener != null) {
                mOnGestureListener.onDragEnd(event);
            }
            mResponseDragArea = null;
        }
        return true;
    }

    /**
     * Leaves mResponseDragArea unchanged when no rect contains the point.
     */
    private boolean checkEventResponse(MotionEvent event) {
        if (mDragAreaList != null && event != null) {
            for (Rect dragArea : mDragAreaList) {
                if (dragArea.contains((int) event.getX(), (int) event.getY())) {
                    mResponseDragArea = dragArea;
                    return true;
                }
            }
        }
        return false;
    }

    private void init() {
        GestureDetector.SimpleOnGestureListener onGestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        Logs.d(TAG, "onDown: e.getX()" + e.getX() + "--"
                                + "e.getY()" + e.getY());
                        // Writes the measured baseline into the params, so the size arithmetic in
                        // handleViewRefresh starts from pixel values rather than whatever the
                        // params held.
                        mView.getLayoutParams().width = mOriginalWidth;
                        mView.getLayoutParams().height = mOriginalHeight;
                        if (mOnGestureListener != null) {
                            mOnGestureListener.onStart(e);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(
                            MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (mResponseDragArea == null) {
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                        isScrolling = true;
                        GestureDetectorHelper.this.handleViewRefresh(e2, distanceX, distanceY);
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                };
        mGestureDetector = new GestureDetector(mView.getContext(), onGestureListener);
    }

    /**
     * distanceX is previous minus current position, so a 10 px drag to the right gives distanceX =
     * -10, turning width 800 into 810 and x into x + 10.
     */
    private void handleViewRefresh(MotionEvent e2, float distanceX, float distanceY) {
        int w = (int) (mView.getLayoutParams().width - distanceX);
        int h = (int) (mView.getLayoutParams().height - distanceY);
        int x = (int) (mView.getX() - distanceX);
        int y = (int) (mView.getY() - distanceY);
        // The check uses the params width before this step; below the minimum, width becomes the
        // minimum plus 0.3 times Folme's friction-damped travel since mLastX, which stops updating
        // so the travel accumulates.
        if (mView.getLayoutParams().width >= mMinWidth) {
            mLastX = e2.getRawX();
        } else {
            // below the minimum width the drag is damped by friction
            double frictionWidth =
                    Folme.afterFrictionValue(e2.getRawX() - mLastX,
                            DeviceUtils.getNowRealScreenWidth(Mirror.getInstance())) * 0.3;
            w = (int) frictionWidth + mMinWidth;
        }
        if (mView.getLayoutParams().height >= mMinHeight) {
            mLastY = e2.getRawY();
        } else {
            double frictionHeight =
                    Folme.afterFrictionValue(e2.getRawY() - mLastY,
                            DeviceUtils.getNowRealScreenHeight(Mirror.getInstance())) * 0.3;
            h = mMinHeight + (int) frictionHeight;
        }
        // Only the maximum is clamped; shrinking below the minimum is damped by friction instead.
        w = w > mMaxWidth ? mMaxWidth : w;
        h = h > mMaxHeight ? mMaxHeight : h;
        // For left-side drags x stays between the baseline's left edge and the point leaving
        // mMinWidth to its right edge; with originalX 100, width 800 and min 600, x lies in [100,
        // 300].
        if (!isDragRight()) {
            if (x > mOriginalWidth + mOriginalX - mMinWidth) {
                x = mOriginalWidth + mOriginalX - mMinWidth;
            } else if (x < mOriginalX) {
                x = mOriginalX;
            }
        }
        // y is capped at the baseline's bottom edge and has no lower bound.
        if (y > mOriginalHeight + mOriginalY) {
            y = mOriginalHeight + mOriginalY;
        }
        if (isDragRight()) {
            // Right-top: width follows the drag, while the top edge moves with y and height
            // shrinks by the same offset, keeping the bottom edge fixed.
            if (isDragTop()) {
                mView.getLayoutParams().width = w;
                curW = w;
                curY = y;
                mView.setY(y);
                mEffectiveDistanceX = w - mOriginalWidth;
                mEffectiveDistanceY = curY - mOriginalY;
                mView.getLayoutParams().height = mOriginalHeight - mEffectiveDistanceY;
                curH = mOriginalHeight - mEffectiveDistanceY;
            } else {
                // Right-bottom: both sizes follow the drag and the top-left corner stays put.
                mView.getLayoutParams().width = w;
                curW = w;

                mView.getLayoutParams().height = h;
                curH = h;

                mEffectiveDistanceX = w - mOriginalWidth;
                mEffectiveDistanceY = curH - mOriginalHeight;
            }
        } else {
            // Left-top: both edges move and the size is derived from their offsets, keeping the
            // right and bottom edges fixed.
            if (isDragTop()) {
                curX = x;
                curY = y;

                mView.setX(x);
                mView.setY(y);
                mEffectiveDistanceX = curX - mOriginalX;
                mEffectiveDistanceY = curY - mOriginalY;

                mView.getLayoutParams().width = mOriginalWidth - mEffectiveDistanceX;
                mView.getLayoutParams().height = mOriginalHeight - mEffectiveDistanceY;

                curW = mOriginalWidth - mEffectiveDistanceX;
                curH = mOriginalHeight - mEffectiveDistanceY;
            } else {
                // Left-bottom: the left edge moves and width is derived from its offset, while
                // height follows the drag directly.
                curX = x;
                mView.setX(curX);

                mView.getLayoutParams().height = h;
                curH = h;

                mEffectiveDistanceX = curX - mOriginalX;
                mEffectiveDistanceY = curH - mOriginalHeight;

                mView.getLayoutParams().width = mOriginalWidth - mEffectiveDistanceX;
                curW = mOriginalWidth - mEffectiveDistanceX;
            }
        }
        if (mOnGestureListener != null) {
            mOnGestureListener.onProgress(curW, curH);
        }
        // The params were mutated in place, so a layout pass must be requested for them to apply.
        mView.requestLayout();
    }

    /**
     * True when the rect's left edge lies right of the baseline's midpoint; with width 800, left
     * must exceed 400.
     */
    private boolean isDragRight() {
        return mResponseDragArea != null && mResponseDragArea.left > mOriginalWidth / MULTIPLE_NUM;
    }

    /**
     * True when the rect's top edge lies above the baseline's vertical midpoint.
     */
    private boolean isDragTop() {
        return mResponseDragArea != null && mResponseDragArea.top < mOriginalHeight / MULTIPLE_NUM;
    }

    /**
     * Builds the current top-left corner: coordinates the drag moved come from curX/curY, the
     * fixed ones from the baseline.
     */
    private Point getResetStartPoint() {
        Point startPoint;
        if (isDragRight()) {
            if (isDragTop()) {
                startPoint = new Point(mOriginalX, curY);
            } else {
                startPoint = new Point(mOriginalX, mOriginalY);
            }
        } else {
            if (isDragTop()) {
                startPoint = new Point(curX, curY);
            } else {
                startPoint = new Point(curX, mOriginalY);
            }
        }
        return startPoint;
    }


    public void setDragArea(List<Rect> dragArea) {
        mDragAreaList = dragArea;
    }

    /**
     * Removes the layout listener added in the constructor.
     */
    public void release() {
        if (mView != null) {
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(mViewLayoutListener);
        }
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public void setOnGestureListener(OnGestureListener onGestureListener) {
        mOnGestureListener = onGestureListener;
    }

    public int[] getCurrentWidthAndHeight() {
        return new int[]{curW, curH};
    }

    public int[] getEffectiveDistance() {
        return new int[]{mEffectiveDistanceX, mEffectiveDistanceY};
    }

    /**
     * After a drag, animates from the current bounds to the baseline and restores the params on
     * completion; otherwise onResetEnd fires first and the params are restored at once.
     */
    public void resetLayoutByAnim() {
        if (isScrolling) {
            startAnimUpdateView(getResetStartPoint(), new Point(mOriginalX, mOriginalY),
                    new WH(curW, curH), new WH(mOriginalWidth, mOriginalHeight),
                    new AnimUtils.MirrorTransitionListener() {
                @Override
                public void onComplete(Object obj) {
                    resetLayoutParams();
                    isScrolling = false;
                    if (mOnGestureListener != null) {
                        mOnGestureListener.onResetEnd();
                    }
                    curW = mOriginalWidth;
                    curH = mOriginalHeight;
                }
            });
        } else {
            if (mOnGestureListener != null) {
                mOnGestureListener.onResetEnd();
            }
            resetLayoutParams();
            isScrolling = false;
        }
    }

    /**
     * Starts from the view's actual position and the cur size; the baseline and cur fields are
     * left as they are, and the layout listener refreshes them on the next pass while isScrolling
     * is false.
     */
    public void switchNewLayout(int newX, int newY, int newW, int newH) {
        startAnimUpdateView(
                new Point((int) mView.getX(), (int) mView.getY()),
                new Point(newX, newY),
                new WH(curW
                        , curH),
                new WH(newW,
                        newH),
                new AnimUtils.MirrorTransitionListener() {
                    @Override
                    public void onComplete(Object obj) {
                        if (mOnGestureListener != null) {
                            mOnGestureListener.onSwitchEnd();
                        }
                    }
                });
    }

    /**
     * Restores the constructor-time params, which can differ from the measured baseline.
     */
    private void resetLayoutParams() {
        mView.getLayoutParams().width = mOldWith;
        mView.getLayoutParams().height = mOldHeight;
        mView.requestLayout();
    }

    /**
     * Unpacks points and sizes into stateChangeAnim's order: start size, start position, end size,
     * end position.
     */
    private void startAnimUpdateView(Point start, Point end, WH startWh, WH endWh,
                                     AnimUtils.MirrorTransitionListener listener) {
        AnimUtils.stateChangeAnim(mView, startWh.width, startWh.height, start.x, start.y,
                endWh.width, endWh.height, end.x, end.y, listener);
    }

    public class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private OnViewGlobalLayoutListener() {
        }

        @Override
        public void onGlobalLayout() {
            if (isScrolling) return;
            mOriginalWidth = mView.getMeasuredWidth();
            mOriginalHeight = mView.getMeasuredHeight();
            // Each layout pass resets the maximums to the baseline size, replacing any value given
            // to setMaxWidth or setMaxHeight.
            mMaxWidth = mOriginalWidth;
            mMaxHeight = mOriginalHeight;
            curW = mOriginalWidth;
            curH = mOriginalHeight;
            mOriginalX = (int) mView.getX();
            mOriginalY = (int) mView.getY();
        }
    }

    /**
     * onProgress receives curW and curH after every drag step.
     */
    public interface OnGestureListener {

        void onStart(MotionEvent e2);

        void onDragEnd(MotionEvent event);

        void onResetEnd();

        void onSwitchEnd();

        void onProgress(float width, float height);
    }

    public static class WH {
        public int width;
        public int height;

        public WH(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

}
