package com.xiaomi.mirror.sink;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.xiaomi.mirror.Logger;

import gesture.GestureHelper;

/**
 * Turns drag gestures into window moves, press scaling and snapping after a fling.
 */
class GestureCallback implements GestureHelper.GestureListener {

        private static final String TAG = "SinkWindow";

        private final MirrorSinkWindow window;

        private ValueAnimator snapAnimator;

        private int startX = 0;
        private int startY = 0;

        GestureCallback(MirrorSinkWindow window) {
            this.window = window;
            // Created up front so onDragStart can check isRunning before any snap has run.
            snapAnimator = ValueAnimator.ofFloat(0f, 1f);
        }

        @Override
        public void onDragStart() {
            if (snapAnimator.isRunning()) {
                // Ends rather than cancels the snap, so the window reaches its snap target before
                // the drag base is read.
                snapAnimator.end();
            }
            // Drags are applied relative to the position when the drag began.
            startX = window.getLastX();
            startY = window.getLastY();
            animateScale(true);
        }

        @Override
        public void onVerticalDrag(float distanceY) {
            int targetY = (int) (startY + distanceY);
            window.setWindowY(targetY);
        }

        @Override
        public void onHorizontalDrag(float distanceX) {
            int targetX = (int) (startX + distanceX);
            window.setWindowX(targetX);
        }

        @Override
        public void onFlingEnd() {
            snapToBoundary();
        }

        @Override
        public void onScrollCancel() {
        }

        @Override
        public void onPressRelease() {
            animateScale(false);
        }

        @Override
        public void onDismissRequested() {
            window.slideIn(null);
        }

        /**
         * Scales the container between 1 and 1.02 over 100 ms. The scale goes up on press and back
         * on release.
         */
        private void animateScale(boolean isScaleUp) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(100);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                if (!window.isVisible()) {
                    return;
                }
                float value = (float) animation.getAnimatedValue();
                float scale = isScaleUp ? 1f + value * (1.02f - 1f) : 1.02f + value * (1f - 1.02f);

                ((ViewGroup) window.getParent()).setScaleX(scale);
                ((ViewGroup) window.getParent()).setScaleY(scale);
            });
            animator.start();
        }


        /**
         * Takes the top from the stored ratio, then snaps it to the top bound, bottom bound or
         * center line when within edgeMargin. Checks run in that order and the first match wins.
         * Centered portrait always goes to the top bound.
         */
        private void snapToBoundary() {
            int topY = (int) (window.getPositionRatio() * (
                window.getDisplayHeight() - window.getWindowParams().height + window.getShadowWidth() * 2))
                - window.getShadowWidth();
            int bottomY = topY + window.getWindowParams().height;
            int middleY = topY + window.getWindowParams().height / 2;
            int edgeMargin = window.getEdgeMargin();
            if (window.isLandscape()) {
                if (topY <= (window.getTopBound() + edgeMargin) && topY >= window.getTopBound()) {
                    topY = window.getTopBound();
                    Logger.info(TAG, "snapToBoundary: 1 topY " + topY);
                } else if (bottomY <= window.getBottomBound() && bottomY >= (window.getBottomBound()
                    - edgeMargin)) {
                    topY = topY - (bottomY - window.getBottomBound());
                    Logger.info(TAG, "snapToBoundary: 2 topY " + topY);
                } else if ((middleY >= (window.getCenterY() - edgeMargin)) && (middleY <= (window.getCenterY()
                    + edgeMargin))) {
                    topY = topY - (middleY - window.getCenterY());
                    Logger.info(TAG, "snapToBoundary: 3 topY " + topY);
                }
            } else {
                if (window.isCentered()) {
                    topY = window.getTopBound();
                    Logger.info(TAG, "snapToBoundary: 4 topY " + topY);
                } else {
                    if (topY <= (window.getTopBound() + edgeMargin) && topY >= window.getTopBound()) {
                        topY = window.getTopBound();
                        Logger.info(TAG, "snapToBoundary: 5 topY " + topY);
                    } else if (bottomY <= window.getBottomBound() && bottomY >= (window.getBottomBound()
                        - edgeMargin)) {
                        topY = topY - (bottomY - window.getBottomBound());
                        Logger.info(TAG, "snapToBoundary: 6 topY " + topY);
                    } else if ((middleY >= (window.getCenterY() - edgeMargin)) && (middleY <= (window.getCenterY()
                        + edgeMargin))) {
                        topY = topY - (middleY - window.getCenterY());
                        Logger.info(TAG, "snapToBoundary: 7 topY " + topY);
                    }
                }
            }
            // A new animator replaces the previous one, so onDragStart ends the latest snap.
            snapAnimator = ValueAnimator.ofFloat(0f, 1f);
            snapAnimator.setDuration(200);
            snapAnimator.setInterpolator(new DecelerateInterpolator());
            snapAnimator.addUpdateListener(new SnapUpdateListener(window, topY));
            snapAnimator.start();
        }
    }
