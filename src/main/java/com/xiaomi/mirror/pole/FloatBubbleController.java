/*
 * Shows a draggable bubble in an overlay window fixed to the left or right screen edge. The
 * constructor inflates the FloatBubbleView, converts sizes to pixels and builds one shared
 * layoutParams. showBubble attaches the window and places it from the stored seat and axisRatio,
 * then animates the visible side in. A drag moves the window vertically within minY and maxY and
 * reapplies the cutout offset on every move; on release it stores a new axisRatio and notifies the
 * listener. Configuration changes that the view forwards run the same placement again, and a
 * settings observer tracks desktop mode, which changes maxY.
 */
package com.xiaomi.mirror.pole;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.List;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

/**
 * Controls the floating bubble window shown at the screen edge.
 */
public class FloatBubbleController implements View.OnTouchListener, FloatBubbleView.ConfigurationListener {

    /**
     * Called on ACTION_UP: onPositionChanged on every release with the window y and height, then
     * onBubbleClicked only when the touch never became a drag.
     */
    public interface BubbleListener {
        void onBubbleClicked();
        void onPositionChanged(int y, int height);
    }

    public final Context context;
    public final WindowManager windowManager;
    /**
     * One params object reused for every add and update; with TOP|START gravity, x and y are
     * screen pixels from the top-left.
     */
    public WindowManager.LayoutParams layoutParams;

    public final FloatBubbleView bubbleView;

    public final View leftBubble;
    public final View rightBubble;

    public BubbleListener listener;

    /**
     * Pixel sizes converted from dp; edgeMargin is how far the bubble extends past the screen
     * edge, and half of it is the tolerance in adjustForCutout.
     */
    public final int edgeMargin;
    public final int bubbleSize;
    public final int bubblePadding;

    /**
     * Edge-aligned x before any cutout offset; adjustForCutout always offsets from it, so offsets
     * never pile up across moves.
     */
    public int bubbleX;

    // left or right
    public boolean onLeftSeat;
    /**
     * Read when the window is added and kept current by SettingsObserver; it selects the bottom
     * limit that updateScreenMetrics uses for maxY.
     */
    public boolean desktopModeOn;

    // whether the bubble view is attached
    public boolean bubbleAdded;

    public boolean dragging;
    /**
     * Window y and raw finger y at ACTION_DOWN; each move adds the raw-y delta to dragStartY.
     */
    public float dragStartY;
    public int dragStartRawY;

    // available height
    public int availableHeight;
    /**
     * availableHeight excludes both bars, so availableHeight + statusBarHeight + navBarHeight is
     * the full real screen height used as the axisRatio denominator.
     */
    public int statusBarHeight;
    public int navBarHeight;

    public int screenWidth;

    /**
     * Limits on window y, recomputed by updateScreenMetrics and applied by clampY.
     */
    public int minY;
    public int maxY;

    public int bottomMargin;

    public SettingsObserver observer;

    /**
     * Bubble y as a fraction of full height, so the position survives rotation: y 600 on a 2400 px
     * screen gives 0.25, which becomes y 270 on a 1080 px one.
     */
    public float axisRatio;

    /**
     * Held in a field so onConfigurationChanged can cancel an earlier delayed run.
     */
    public Runnable mOrientationRunnable = this::handleOrientationChange;

    /**
     * onTouch returns false for down, move and up, so the view's own click handling still runs and
     * calls toggleSinkWindowFold(false), separately from the BubbleListener callbacks.
     */
    public FloatBubbleController() {
        context = Mirror.getApp();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int layoutId = R.layout.layout_float_bubble;
        bubbleView = (FloatBubbleView) LayoutInflater.from(context).inflate(layoutId, null);
        bubbleView.setConfigurationListener(this);
        leftBubble = bubbleView.findViewById(R.id.bubble_left);
        rightBubble = bubbleView.findViewById(R.id.bubble_right);

        bubbleView.setOnTouchListener(this);

        edgeMargin = DeviceUtils2.dpToPx(context, 40F);
        bubbleSize = DeviceUtils2.dpToPx(context,64F);
        bubblePadding = DeviceUtils2.dpToPx(context,25F);
        bottomMargin = DeviceUtils2.dpToPx(context, 78F);
        // Must come after the sizes above, since the window size is built from bubbleSize and
        // bubblePadding.
        initLayoutParams();
        bubbleView.setOnClickListener(bubble -> {
            boolean foldSink = false;
            SinkViewController.getInstance().toggleSinkWindowFold(foldSink);
        });
    }

    public void setBubbleListener(BubbleListener listener) {
        this.listener = listener;
    }

    /**
     * If already attached, the window is removed and the observer unregistered first, so the view
     * is never added twice; desktop mode is read again on each add.
     */
    public final void addBubbleView() {
        if (bubbleAdded) {
            windowManager.removeView(bubbleView);
            observer.unregister();
        }
        bubbleView.setVisibility(View.VISIBLE);
        windowManager.addView(bubbleView, layoutParams);
        bubbleAdded = true;
        this.desktopModeOn = queryDesktopMode();
        MirrorLogger.debug3("FloatBubbleViewController", "mIsDesktopModeOn:" + desktopModeOn);
        observer.register();
    }

    /**
     * Example: with minY 55 and maxY 2311, y -10 becomes 55 and y 2500 becomes 2311.
     */
    public final int clampY(int y) {
        return Math.max(minY, Math.min(maxY, y));
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Recomputes metrics for the new screen. Only while attached does it snap x to the current
     * edge and rebuild y from axisRatio against the new full height, clamped; bubbleX is stored
     * before the cutout offset.
     */
    public void handleOrientationChange() {
        MirrorLogger.debug3("FloatBubbleViewController", "handleOrientationChange.");
        updateScreenMetrics();
        if (bubbleAdded) {
            if (onLeftSeat) {
                layoutParams.x = 0 - bubblePadding - edgeMargin;
            } else {
                layoutParams.x = screenWidth - bubblePadding - bubbleSize + edgeMargin;
            }
            layoutParams.y = clampY((int) ((availableHeight + statusBarHeight + navBarHeight) * axisRatio));
            bubbleX = layoutParams.x;
            // need to update cutout offset after updating the bubble view position
            applyCutoutOffset(context.getDisplay().getCutout());
            windowManager.updateViewLayout(bubbleView, layoutParams);
        }
    }

    public void hideBubble() {
        removeBubbleView();
    }

    /**
     * Builds a translucent, non-focusable overlay that may extend off screen and into the cutout,
     * so x can be negative. It also creates the SettingsObserver, which addBubbleView and
     * removeBubbleView use.
     */
    public final void initLayoutParams() {
        updateScreenMetrics();
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Replaces the TYPE_PHONE passed to the constructor; a fit-insets mask of 0 stops system
        // bars from insetting the window.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.setFitInsetsTypes(0);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;

        // Example: a 64 dp bubble with 25 dp padding on each side gives a 114 dp square window.
        layoutParams.width = bubbleSize + bubblePadding * 2;
        layoutParams.height = bubbleSize + bubblePadding * 2;
        // observer for the desktop mode setting
        observer = new SettingsObserver(Mirror.getApp());
    }

    public boolean isBubbleAdded() {
        return bubbleAdded;
    }

    /**
     * Any nonzero value means on; a missing setting or a failed read counts as off.
     */
    public final boolean queryDesktopMode() {
        try {
            return Settings.System.getInt(Mirror.getApp().getContentResolver(), "miui_dkt_mode") != 0;
        } catch (Exception e) {
            MirrorLogger.debug3("FloatBubbleViewController", "Failed to read MIUI_DKT_MODE settings " + e);
        }
        return false;
    }

    /**
     * The view is removed only if attached, but the observer is unregistered in every case.
     */
    public final void removeBubbleView() {
        MirrorLogger.debug3("FloatBubbleViewController", "removeBubbleView bubbleAdded:" + bubbleAdded);
        if (bubbleAdded) {
            windowManager.removeView(bubbleView);
            bubbleAdded = false;
        }
        observer.unregister();
    }

    /**
     * The seat is always recorded for a later showBubble, but the window moves only while
     * attached, and no cutout offset is applied here.
     */
    public void setBubbleSeat(boolean isLeft) {
        MirrorLogger.debug3("FloatBubbleViewController", "updateBubbleSeat.");
        onLeftSeat = isLeft;
        if (!bubbleAdded) {
            return;
        }
        if (isLeft) {
            leftBubble.setVisibility(View.VISIBLE);
            rightBubble.setVisibility(View.INVISIBLE);
            layoutParams.x = 0 - bubblePadding - edgeMargin;
        } else {
            leftBubble.setVisibility(View.INVISIBLE);
            rightBubble.setVisibility(View.VISIBLE);
            layoutParams.x = screenWidth - bubblePadding - bubbleSize + edgeMargin;
        }
        windowManager.updateViewLayout(bubbleView, layoutParams);
    }

    /**
     * Example: real height 2400, status 80, nav 0, padding 25, size 64 gives availableHeight 2320,
     * minY 55 (the bubble itself starts at the status bar's bottom) and, outside desktop mode,
     * maxY 2320+80-0-25-64 = 2311.
     */
    public final void updateScreenMetrics() {
        screenWidth = DeviceUtils2.getScreenWidthReal(context);
        availableHeight = DeviceUtils2.getScreenHeightReal(context);

        statusBarHeight = DeviceUtils2.getStatusBarHeight(Mirror.getApp(), 0);

        navBarHeight = 0;
        if (DeviceUtils2.hasNavigationBar(Mirror.getApp())) {
            navBarHeight = DeviceUtils2.getNavigationBarHeight(Mirror.getApp());
        }
        availableHeight = availableHeight - statusBarHeight - navBarHeight;
        minY = statusBarHeight - bubblePadding;
        if (desktopModeOn) {
            maxY = availableHeight + statusBarHeight - bottomMargin - bubblePadding - bubbleSize;
        } else {
            maxY = availableHeight + statusBarHeight - navBarHeight - bubblePadding - bubbleSize;
        }
    }

    /**
     * Uses only the first bounding rect; a null cutout or an empty list leaves x as it is.
     */
    public final void applyCutoutOffset(DisplayCutout cutout) {
        if (cutout == null) {
            return;
        }
        List<Rect> rect = cutout.getBoundingRects();
        if (rect.isEmpty()) {
            return;
        }
        int top = rect.get(0).top;
        int bottom = rect.get(0).bottom;
        int left = rect.get(0).left;
        int right = rect.get(0).right;
        int cutoutWidth = rect.get(0).width();
        // only when the cutout touches the edge the bubble sits on
        if ((!onLeftSeat && screenWidth == right) || (onLeftSeat && left == 0)) {
            adjustForCutout(top, bottom, cutoutWidth);
        }
    }

    /**
     * Order matters: addBubbleView reads desktop mode before updateScreenMetrics sets maxY, and
     * the window must be attached before updateViewLayout. axisRatio starts at 0, so before any
     * updateAxisRatio or drag the window is at y 0.
     */
    public void showBubble() {
        MirrorLogger.debug3("FloatBubbleViewController", "showBubble.");
        addBubbleView();
        updateScreenMetrics();
        if (onLeftSeat) {
            leftBubble.setVisibility(View.VISIBLE);
            rightBubble.setVisibility(View.INVISIBLE);
            // The bubble sits edgeMargin past the edge: with padding 25, size 64 and margin 40,
            // left x = -65 puts the bubble at -40..24, and right x = 1080-25-64+40 = 1031 puts it
            // at 1056..1120 on a 1080 px screen.
            layoutParams.x = 0 - bubblePadding - edgeMargin;
        } else {
            leftBubble.setVisibility(View.INVISIBLE);
            rightBubble.setVisibility(View.VISIBLE);
            layoutParams.x = screenWidth - bubblePadding - bubbleSize + edgeMargin;
        }
        bubbleX = layoutParams.x;
        layoutParams.y = (int)((availableHeight + statusBarHeight + navBarHeight) * axisRatio);
        applyCutoutOffset(context.getDisplay().getCutout());
        MirrorLogger.debug3("FloatBubbleViewController", "hasCutout " + context.getDisplay().getCutout());

        windowManager.updateViewLayout(bubbleView, layoutParams);
        View showBubble = onLeftSeat ? leftBubble : rightBubble;
        Folme.useAt(showBubble).visible().show();
    }

    /**
     * Runs on the main handler and refreshes only desktopModeOn; maxY picks up the change at the
     * next updateScreenMetrics.
     */
    public class SettingsObserver extends ContentObserver {
        public Context context;
        public final Uri dktModeUri = Settings.System.getUriFor("miui_dkt_mode");

        public SettingsObserver(Context context) {
            super(Mirror.getApp().getMainHandler());
            this.context = context;
        }

        public void register() {
            context.getContentResolver().registerContentObserver(dktModeUri, false, this);
        }

        public void unregister() {
            context.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (dktModeUri.equals(uri)) {
                desktopModeOn = queryDesktopMode();
                MirrorLogger.debug3("FloatBubbleViewController", "status has changed. mIsDesktopModeOn:" + desktopModeOn);
            }
        }
    }

    /**
     * Takes the bubble position from a window's vertical center, and only while the bubble is not
     * attached. Example: windowPosY 400, height 1000, padding 25, size 64 gives y = 400+500-25-32
     * = 843, which centers the bubble at 900; against a full height of 2400, axisRatio is about
     * 0.351.
     */
    public void updateAxisRatio(int windowPosY, int windowHeight) {
        MirrorLogger.debug3("FloatBubbleViewController", "updateBubbleAxisRatio.");
        if (bubbleAdded) {
            return;
        }
        updateScreenMetrics();
        layoutParams.y = windowPosY + (windowHeight/2) - bubblePadding - bubbleSize / 2;
        if (onLeftSeat) {
            layoutParams.x = 0 - bubblePadding - edgeMargin;
        } else {
            layoutParams.x = screenWidth - bubblePadding - bubbleSize + edgeMargin;
        }
        axisRatio = layoutParams.y * 1.0F / (availableHeight + statusBarHeight + navBarHeight);
    }

    /**
     * Moves x toward the screen center by a share of the cutout width: 0 to 1 while nearing the
     * cutout top, 1 inside it, 1 down to 0 while leaving its bottom, 0 elsewhere. Example: width
     * 100, size 64, margin 40, top 200, y 164 gives 1 - (200-164-20)/64 = 0.75, an offset of 75
     * px.
     */
    public final void adjustForCutout(int cutoutYStart, int cutoutYEnd, int cutoutWidth) {
        int offset;
        int y = layoutParams.y;
        float offsetPercent = 0;
        // bubble on the top of the cutout
        if (y >= cutoutYStart - bubbleSize - edgeMargin / 2 && (y <= cutoutYStart - edgeMargin / 2)) {
            offsetPercent = 1.0F - (cutoutYStart - y - edgeMargin/2) * 1.0F / bubbleSize;
        } else if (y > cutoutYStart - edgeMargin / 2 && y + bubbleSize < cutoutYEnd - edgeMargin / 2) {
            // bubble inside the cutout
            offsetPercent = 1;
        } else if (y + bubbleSize >= cutoutYEnd - edgeMargin / 2 && y <= cutoutYEnd - edgeMargin / 2) {
            // bubble on the bottom of the cutout
            offsetPercent = (cutoutYEnd - y - edgeMargin/2) * 1.0F / bubbleSize;
        }

        offset = (int) (offsetPercent * cutoutWidth);
        if (onLeftSeat) {
            layoutParams.x = bubbleX + offset;
        } else{
            layoutParams.x = bubbleX - offset;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Cancels any delayed run still pending, so only the latest change moves the bubble; a
        // device that is not a pad always updates at once.
        bubbleView.removeCallbacks(mOrientationRunnable);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || !DeviceUtils2.isPad()) {
            // directly update position for landscape
            mOrientationRunnable.run();
        } else {
            // delay to update position for portrait
            bubbleView.postDelayed(mOrientationRunnable, 1000);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false for down, move, up and cancel so the view's click handling still runs; all
        // other actions are consumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = layoutParams.y;
                dragStartRawY = (int) motionEvent.getRawY();
                dragging = false;
                Folme.useAt(onLeftSeat ? leftBubble : rightBubble).touch()
                        .setScale(1.1F, ITouchStyle.TouchType.DOWN).setAlpha(0.99F, ITouchStyle.TouchType.DOWN)
                        .setTintMode(1).touchDown();
                break;
            case MotionEvent.ACTION_MOVE:
                int dragOffsetY = (int) motionEvent.getRawY() - dragStartRawY;
                // The square root of the square is the absolute value: a 12 px move starts a drag
                // and a 10 px one does not; the drag lasts until the next down.
                if (!dragging && Math.sqrt(dragOffsetY * dragOffsetY) > 10.0) {
                    dragging = true;
                }
                if (dragging) {
                    // Rebuilt from the down-time values on each move rather than added up, so
                    // clamping at a limit does not shift the finger offset.
                    int y = (int) (dragStartY + (int) (motionEvent.getRawY() - dragStartRawY));
                    layoutParams.y = clampY(y);
                    // need to update cutout offset after updating the bubble view position
                    applyCutoutOffset(context.getDisplay().getCutout());
                    windowManager.updateViewLayout(bubbleView, layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                View targetView = onLeftSeat ? leftBubble : rightBubble;
                Folme.useAt(targetView).touch().setTintMode(1).touchUp();
                if (listener != null) {
                    listener.onPositionChanged(layoutParams.y, layoutParams.height);
                }
                if (!dragging) {
                    if (listener != null) {
                        listener.onBubbleClicked();
                    }
                } else {
                    // Only a drag updates axisRatio, so later rotations and showBubble keep the
                    // dropped height.
                    axisRatio = layoutParams.y * 1.0F / (availableHeight + statusBarHeight + navBarHeight);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                return true;
        }
        return false;
    }
}
