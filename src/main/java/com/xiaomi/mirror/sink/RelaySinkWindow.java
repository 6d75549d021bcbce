/*
 * Floating overlay that shows a SinkView mirroring a remote display, added to the WindowManager as
 * an application overlay whose LayoutParams (windowParams) hold the window's position and size.
 * create() inflates the layout and init() wires up the sink view and touch listeners; show() must
 * then build and add windowParams before any drag, resize or config callback pushes layout
 * updates. Dragging the touch strip moves the window and slides it back inside the screen. The
 * edge handles and the bottom strip resize it over a ScalePreview, and growing it past the
 * full-screen threshold hands its bounds to SinkViewController and dismisses it. Remote config
 * changes arrive through configListener and drive the size, navigation bar and secure-flag
 * updates, with a temporary larger window plus card margins animating between the old and new
 * rects.
 */
package com.xiaomi.mirror.sink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.widget.LoadingLayout;
import com.xiaomi.mirror.widget.MirrorMaskView;

import app.common.SdkCompatUtils;
import app.mirror.share.DeviceDisplay;
import app.mirror.share.SinkConfig;
import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.KeyboardCompatUtils;
import app.mirror.util.ResourceUtils;
import app.mirror.util.SystemUtils;

/**
 * Also acts as the loading callback for the SinkView it obtains, so the controller can stop the 15
 * s loading timeout started in showLoadingTimeout.
 */
public class RelaySinkWindow extends CardView  implements  SinkViewController.LoadingCallback{
    private static final String TAG = "RelaySinkWindow";
    public WindowManager.LayoutParams windowParams;
    /**
     * Shared scratch rect in screen pixels: edge resize, pull-to-expand and reportBoundsAndDismiss
     * each fill it from windowParams before use, and restoreWindowBounds copies it back into
     * windowParams.
     */
    public final RectF bounds = new RectF();
    /**
     * Default inset used for both the starting y and, through initialX, the left or right x offset
     * in placeWindow and the animated reset on rotation.
     */
    public static final int initialY = DeviceUtils2.getStatusBarHeight(Mirror.getApp().getApplicationContext(), 70);
    public static final int initialX = initialY;
    /**
     * Scale reached by animateScale while a drag is held, animated from the top edge because
     * pivotY is 0.
     */
    public static float scaleFactor = 1.02f;
    public static float pivotY = 0f;
    public static int animDuration = 200;
    public static int resizeDuration = 300;
    public static float interpolatorFactor = 1.0f;
    public ScalePreview scalePreview;
    public ImageView resizeHandleLeft, resizeHandleRight;
    public RelativeLayout layout;
    public FrameLayout contentFrame;
    public CardView cardView;
    public SinkView sinkView;
    public MirrorMaskView maskView;
    public LoadingLayout loadingLayout;
    public Runnable hideLoadingTask;

    public ImageView actionButton;
    public ImageView closeButton;
    public Guideline headerGuideline;
    public ImageView flagIcon;
    public ImageView flagIconOverlay;
    public ImageView navButtonFirst;
    public ImageView navButtonMiddle;
    public ImageView navButtonLast;
    public Group navGroup;
    public Guideline bottomGuideline;
    public Guideline footerGuideline;
    public View bottomView;
    public View touchView;
    public Configuration lastConfig;
    public boolean isDarkMode;
    public SinkConfig windowConfig;

    public boolean isPortrait;
    public boolean footerVisible = true;
    public boolean headerVisible = true;
    public boolean isShowing;
    public boolean isSinkActive = true;

    public boolean showNavButtons = true;
    /**
     * Card width captured when an edge resize starts; updateSize uses it to turn screen bounds
     * into margins inside the enlarged window.
     */
    public int dragStartWidth = 0;
    /**
     * Remembers whether motion-event splitting was on before beginPreview turned it off, so
     * releasePreview restores only what it changed.
     */
    public boolean motionSplitWasEnabled;
    /**
     * -1 means no remembered x. onRemoteDeviceScreenSizeChanged stores the x from before clamping
     * here so a later, narrower size can move the window back; dragTo and restoreWindowBounds
     * reset it because the user chose a new position.
     */
    public int savedX = -1;

    public final WindowDragListener windowDragListener = new WindowDragListener();
    public ScaleGestureListener scaleGestureListener = null;
    public final EdgeResizeListener edgeTouchListener = new EdgeResizeListener();
    public final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    /**
     * Snap targets written by dragTo or onConfigurationChanged and read by animatePosition;
     * xChanged and yChanged say which axis needs the slide.
     */
    public int targetX;
    public int targetY;

    public boolean xChanged;
    public boolean yChanged;

    /**
     * Compares each incoming config with windowConfig, the previous one, and reacts per change;
     * windowConfig is updated only at the end so every check sees the old values.
     */
    public final SinkView.ConfigListener configListener = (config, animate) -> {
        boolean footerVisible = config.hasNavBar;
        boolean isActive = config.isWideAspect();
        boolean showNavButtons = config.hasNavBar;
        // A change in nav-bar presence counts as a screen-type change: controls are rebuilt and
        // the size animation runs once from here.
        if (this.showNavButtons != showNavButtons) {
            this.showNavButtons = showNavButtons;
            this.footerVisible = footerVisible;
            this.isSinkActive = isActive;
            this.handleScreenTypeChanged();
        }
        // isSinkActive was already updated above when the screen type changed, so this branch then
        // fires only if the width or height also differ.
        if (this.isSinkActive != isActive
                || windowConfig.width != config.width
                || windowConfig.height != config.height) {
            this.isSinkActive = isActive;
            onRemoteDeviceScreenSizeChanged(animate);
        }
        // navigation bar shown or hidden
        if (this.footerVisible != footerVisible) {
            this.footerVisible = footerVisible;
            handleNavBarChanged(animate);
        }
        // secure content flag
        boolean isSecurity = windowConfig.secure;
        boolean isSecurityConfig = config.secure;
        if (isSecurity != isSecurityConfig) {
            // Compares the flags before and after so the window is relaid out only when
            // FLAG_SECURE actually flips.
            int oldFlag = windowParams.flags;
            if (isSecurityConfig) {
                windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            } else {
                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
            }
            if (oldFlag != windowParams.flags) {
                WindowManager wm = Mirror.getApp().getWindowManager();
                wm.updateViewLayout(layout, windowParams);
            }
        }
        windowConfig.copyFrom(config);
    };

    @Override
    public void onLoadingStart() {
        cancelHideLoading();
        Mirror.runOnMainThread(() -> {
            loadingLayout.setVisibility(GONE);
            if (sinkView != null) {
                sinkView.showAbort();
            }
        });

    }

    @Override
    public void onLoadingEnd() {
        cancelHideLoading();
        Mirror.runOnMainThread(() -> {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(GONE);
            }
        });

    }

    /**
     * Hides the window when the broadcast says recents is being entered and shows it again
     * otherwise; any other action is ignored.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        public String enterExtraKey = "isEnter";
        public String recentTaskAction = "com.miui.powerkeeper.RECENT_TASK";

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(recentTaskAction);
            // Registered as exported with no permission, so the broadcast can come from another
            // app's process.
            SdkCompatUtils.registerReceiverCompat(Mirror.getApp(),
                    this, intentFilter, null, null, Context.RECEIVER_EXPORTED);
        }

        /**
         * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
         * must pair with one register call from show().
         */
        public void unregister() {
            Mirror.getApp().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), recentTaskAction)) {
                boolean isEnterRecents = intent.getBooleanExtra(enterExtraKey, false);
                if (isEnterRecents) {
                    hideWithAnimation();
                } else {
                    showWithAnimation();
                }
            }
        }
    }

    public RelaySinkWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the whole window with the sink window theme, finds this card inside it and stores
     * the root in layout before init(), because init() installs listeners on layout. Returns null
     * if init() throws IllegalStateException, logging only the exception's cause.
     */
    public static RelaySinkWindow create(String deviceId, int displayId) {
        RelativeLayout layout = (RelativeLayout) View.inflate(
                new ContextThemeWrapper(Mirror.getApp(), R.style.sink_window_theme), R.layout.relay_sink_window, null);
        RelaySinkWindow window = (RelaySinkWindow) layout.findViewById(R.id.relay_sink_window_window);
        window.layout = layout;
        try {
            window.init(deviceId, displayId);
            return window;
        } catch (IllegalStateException e) {
            MirrorLogger.error(TAG, "RelaySinkWindow inflate", e.getCause());
            return null;
        }
    }

    /**
     * Binds every child view, attaches the SinkView obtained from SinkViewController under
     * contentFrame, and seeds the visibility flags from the sink's current config. windowParams
     * does not exist yet, so nothing here may touch the window until show() runs.
     */
    private void init(String deviceId, int displayId) {
        lastConfig = new Configuration(getResources().getConfiguration());
        contentFrame = (FrameLayout) findViewById(R.id.relay_sink_window_content_frame);
        cardView = (CardView) findViewById(R.id.relay_sink_window_card_view);
        sinkView = SinkViewController.getInstance().obtainSinkView(getContext(), deviceId, displayId, this);
        sinkView.setSubScreen(true);
        isSinkActive = sinkView.isMirrorRunning();
        contentFrame.addView(sinkView);
        sinkView.setConfigListener(configListener);
        sinkView.setColorGmtLister(this::updateColorMode);
        sinkView.setSmallWindow(true);
        maskView = (MirrorMaskView) findViewById(R.id.relay_sink_window_mask_view);
        loadingLayout = (LoadingLayout) findViewById(R.id.relay_sink_window_loading_layout);
        actionButton = (ImageView) findViewById(R.id.relay_sink_window_action_button);
        closeButton = (ImageView) findViewById(R.id.relay_sink_window_close_button);
        actionButton.setOnClickListener(v -> reportBoundsAndDismiss(deviceId));
        closeButton.setOnClickListener(v -> dismiss());
        touchView = findViewById(R.id.relay_sink_window_touch_view);
        flagIcon = (ImageView) findViewById(R.id.relay_sink_window_flag_icon);
        bottomView = findViewById(R.id.relay_sink_window_bottom_view);
        flagIconOverlay = (ImageView) findViewById(R.id.relay_sink_window_flag_icon_overlay);
        isDarkMode = DeviceUtils2.isDarkMode();
        touchView.setOnTouchListener(windowDragListener);
        scaleGestureListener = new ScaleGestureListener(getContext());
        bottomView.setOnTouchListener(scaleGestureListener);
        footerGuideline = (Guideline) findViewById(R.id.relay_sink_window_footer_guideline);
        bottomGuideline = (Guideline) findViewById(R.id.relay_sink_window_bottom_guideline);
        headerGuideline = (Guideline) findViewById(R.id.relay_sink_window_header_guideline);
        resizeHandleLeft = (ImageView) findViewById(R.id.relay_sink_window_resize_handle_left);
        resizeHandleLeft.setOnTouchListener(edgeTouchListener);
        resizeHandleRight = (ImageView) findViewById(R.id.relay_sink_window_resize_handle_right);
        resizeHandleRight.setOnTouchListener(edgeTouchListener);
        navGroup = (Group) findViewById(R.id.relay_sink_window_nav_group);
        // All three flags start from hasNavBar; configListener later moves footerVisible and
        // showNavButtons separately.
        footerVisible = sinkView.getConfig().hasNavBar;
        headerVisible = sinkView.getConfig().hasNavBar;
        showNavButtons = sinkView.getConfig().hasNavBar;
        actionButton.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        navGroup.setVisibility(isNavVisible() ? View.VISIBLE : View.GONE);
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        navButtonFirst = (ImageView) findViewById(R.id.relay_sink_window_nav_button_first);
        navButtonMiddle = (ImageView) findViewById(R.id.relay_sink_window_nav_button_middle);
        navButtonLast = (ImageView) findViewById(R.id.relay_sink_window_nav_button_last);
        // Each nav button gets its own id, which ButtonTouchListener forwards to sendDisplayState
        // on press and release.
        navButtonFirst.setOnTouchListener(new ButtonTouchListener(82));
        navButtonMiddle.setOnTouchListener(new ButtonTouchListener(3));
        navButtonLast.setOnTouchListener(new ButtonTouchListener(4));
        // bottomView, the pull strip, is shown only when there is a footer without nav buttons;
        // the same rule is applied in refreshControls.
        if (isNavVisible() || !footerVisible) {
            bottomView.setVisibility(View.GONE);
        }
        updateGuidelines(showNavButtons);
        // Copied rather than shared so that configListener can compare later configs with this
        // snapshot.
        windowConfig = new SinkConfig(sinkView.getConfig());
        // Because && binds tighter than ||, loading shows when there is no sink activity, or when
        // the device lacks always support and the sink is neither connected nor running.
        if (!SinkViewController.getInstance().hasSinkActivity()
                || !DeviceUtils2.alwaysSupported()
                && !SinkViewController.getInstance().isSinkViewConnected()
                && !sinkView.isMirrorRunning()) {
            // deviceId is passed as the loading title.
            showLoadingTimeout(deviceId);
        }
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getApp(), true, 1);
        // a touch outside the window gives up input focus
        layout.setOnTouchListener((v, event) -> {
            updateFocusable(event.getAction() != MotionEvent.ACTION_OUTSIDE);
            return false;
        });
        // Refreshes the mask title and icon whenever the app icon changes; after dismiss()
        // sinkView is null, so a late callback returns early.
        sinkView.setAppIconListener(new SinkView.AppIconListener() {
            @Override
            public void onIconChanged(int iconId) {
                if (sinkView == null) {
                    return;
                }
                updateTitleWithIcon(deviceId, sinkView.getScreenId());
            }
        });
        updateTitleWithIcon(deviceId, sinkView.getScreenId());
    }

    /**
     * Order matters: listeners are detached and sinkView is nulled before the view is removed, so
     * animations and callbacks that test isDetachedFromWindow() or sinkView stop touching
     * windowParams.
     */
    public void dismiss() {
        MirrorLogger.debug3(TAG, "RelaySinkWindow dismiss.");
        // A second dismiss, or one before the window is shown, returns here: sinkView is null or
        // the layout is not attached. A window hidden by hideWithAnimation is still removed.
        if (sinkView == null || !layout.isAttachedToWindow()) {
            return;
        }
        touchView.setOnTouchListener(null);
        bottomView.setOnTouchListener(null);
        resizeHandleLeft.setOnTouchListener(null);
        resizeHandleRight.setOnTouchListener(null);
        sinkView.setConfigListener(null);
        cancelHideLoading();
        sinkView = null;
        contentFrame.removeAllViewsInLayout();
        // Alpha is set to 0 before removeViewImmediate so no frame of the half-torn-down card is
        // drawn.
        layout.setAlpha(0);
        WindowManager wm = Mirror.getApp().getWindowManager();
        wm.removeViewImmediate(layout);
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getApp(), false, 1);
        screenReceiver.unregister();
        isShowing = false;
    }

    /**
     * Posted to the main thread because the color-mode callback may arrive on another thread; the
     * window is updated only while the sink view is attached, otherwise the mode waits in
     * windowParams for the next update.
     */
    public void updateColorMode() {
        Mirror.runOnMainThread(() -> {
            windowParams.setColorMode(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT);
            if (sinkView != null && sinkView.getAttached()) {
                WindowManager wm = Mirror.getApp().getWindowManager();
                wm.updateViewLayout(layout, windowParams);
            }
        });
    }

    /**
     * Plays a 1 to scaleFactor pop when a drag starts and the reverse when it ends, pivoting on
     * the top edge through pivotY.
     */
    private void animateScale(boolean up) {
        AnimatorSet set = new AnimatorSet();
        if (up) {
            set.playTogether(
                    ObjectAnimator.ofFloat(layout, View.SCALE_X, 1f, scaleFactor),
                    ObjectAnimator.ofFloat(layout, View.SCALE_Y, 1f, scaleFactor)
            );
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(layout, View.SCALE_X, scaleFactor, 1f),
                    ObjectAnimator.ofFloat(layout, View.SCALE_Y, scaleFactor, 1f)
            );
        }
        layout.setPivotY(pivotY);
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator(interpolatorFactor));
        set.start();
    }

    /**
     * Splitting is turned off while the preview is up, so another pointer cannot start a separate
     * gesture on a sibling view in the middle of a resize.
     */
    private void beginPreview() {
        motionSplitWasEnabled = isMotionEventSplittingEnabled();
        if (motionSplitWasEnabled) {
            setMotionEventSplittingEnabled(false);
        }
        scalePreview = ScalePreview.createFromLayout(getContext());
        scalePreview.show();
        setMaskVisible(true);
    }

    private void setMaskVisible(boolean visible) {
        if (visible) {
            if (maskView.getVisibility() != View.VISIBLE) maskView.setVisibility(View.VISIBLE);
        } else {
            if (maskView.getVisibility() != View.GONE) maskView.setVisibility(View.GONE);
        }
    }

    /**
     * At or beyond the full-screen threshold the preview expands and the card keeps its last size;
     * below it the preview follows bounds and the card is resized to match.
     */
    private void updatePreview(boolean left) {
        if (scalePreview == null) return;
        if (isFullScreenSize()) {
            scalePreview.expandFromRect(bounds);
        } else {
            scalePreview.shrinkToRect(bounds);
            updateSize(left);
        }
    }

    /**
     * Title and icon come from DeviceDisplay for the given device and screen; a null or recycled
     * bitmap leaves the previous icon in place.
     */
    private void updateTitleWithIcon(String deviceId, int displayId) {
        updateTitle(DeviceDisplay.loadPreview(deviceId, displayId),
                DeviceDisplay.getDisplayName(deviceId, displayId));
    }

    private void updateTitle(Bitmap bitmap, String title) {
        if (maskView != null){
            if (bitmap != null && !bitmap.isRecycled()) {
                maskView.setIcon(bitmap);
            }
            maskView.setTitle(title);
        }

    }

    /**
     * Toggles FLAG_NOT_FOCUSABLE so the overlay takes keys only after it is touched, and swaps the
     * lock icons to match. It is a no-op while not showing, which is why show() sets isShowing
     * before calling it, or when the state is already as requested.
     */
    private void updateFocusable(boolean focusable) {
        if (!isShowing || focusable == isWindowFocusable()) return;
        flagIcon.setImageResource(focusable ? R.drawable.sink_window_lock_icon_image : R.drawable.sink_window_lock_icon_image_2);
        flagIconOverlay.setImageResource(focusable
                ? R.drawable.sink_window_phone_lock_icon_image
                : R.drawable.sink_window_phone_lock_icon_image_2);
        if (focusable) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        WindowManager wm = Mirror.getApp().getWindowManager();
        wm.updateViewLayout(layout, windowParams);
    }

    /**
     * Ends any gesture in progress before the window is re-measured: a drag goes back to its start
     * position and a resize commits the current bounds and drops its preview.
     */
    private void applyPendingChanges() {
        if (windowDragListener.dragging) {
            windowDragListener.restoreLayoutPosition();
            windowDragListener.dragging = false;
        }
        if (edgeTouchListener.resizing) {
            restoreWindowBounds();
            releasePreview();
            edgeTouchListener.resizing = false;
        }
    }

    /**
     * Overlay window placed from the top-left corner, created not focusable and watching outside
     * touches so the layout listener receives ACTION_OUTSIDE. Without always support the size
     * comes from the device profile, with the window height being content plus header plus footer.
     */
    private void createLayoutParams(int windowWidth, int windowHeight) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.windowAnimations = android.R.style.Animation_Dialog;

        if (DeviceUtils2.alwaysSupported()) {
            windowParams.width = windowWidth;
            windowParams.height = windowHeight;
        }else {
            windowParams.width = sinkView.getDeviceProfile().windowWidth;
            windowParams.height = sinkView.getDeviceProfile().contentHeight + getFooterHeight() + getHeaderHeight();
        }
        windowParams.x = initialX;
        windowParams.y =  initialY;

        // Also turns off the system move animation, so the many per-frame updateViewLayout calls
        // during drags and animations are not animated again.
        SystemUtils.setNoMoveAnimation(windowParams);
    }

    /**
     * True once hidden, dismissed or removed; animation callbacks test it so they stop pushing
     * windowParams to a window that is gone.
     */
    private boolean isDetachedFromWindow() {
        return !isShowing || sinkView == null || !layout.isAttachedToWindow();
    }

    /**
     * Always false without always support. Otherwise true when bounds reach the bottom minus a nav
     * allowance (footer height in portrait, 60 in landscape) or span the screen width minus both
     * side insets; for a 1080 px screen and an inset of 80, any width of 920 or more counts.
     */
    private boolean isFullScreenSize() {
        if (!DeviceUtils2.alwaysSupported()) {
            return false;
        }
        float mirrorHeight = bounds.height();
        float mirrorWidth = bounds.width();
        float navHeight = isPortrait ? this.getFooterHeight() : 60;

        return mirrorHeight >= DeviceUtils2
                .getScreenHeight() - bounds.top - navHeight ||
                mirrorWidth >= DeviceUtils2.getScreenWidth() - 2 * initialX;
    }

    private boolean isNavVisible() {
        return footerVisible && sinkView.getConfig().hasNavBar;
    }

    private boolean isWindowFocusable() {
        return windowParams != null && (windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private void requestLayoutIfNeeded() {
        if (!isInLayout()) {
            requestLayout();
        }
    }

    private int getFooterHeight() {
        return sinkView.getDeviceProfile().footerHeight;
    }

    private int getHeaderHeight() {
        return sinkView.getDeviceProfile().headerHeight;
    }

    /**
     * Resizes the window to the new device profile and keeps it on screen. Without animation it
     * applies at once; with animation it grows the window to a temporary rect, keeps the card at
     * its old size through margins, and animates the card to the new rect.
     */
    private void onRemoteDeviceScreenSizeChanged(boolean animate) {
        MirrorLogger.debug3(TAG, "onRemoteDeviceScreenSizeChanged");
        int screenWidth = DeviceUtils2.getScreenWidth();
        int screenHeight =  DeviceUtils2.getScreenHeight();
        applyPendingChanges();

        int oldX = windowParams.x;
        int oldY = windowParams.y;

        int oldWidth = windowParams.width;
        int oldHeight = windowParams.height;

        int newWidth = sinkView.getDeviceProfile().windowWidth;
        int newHeight = sinkView.getDeviceProfile().contentHeight + getFooterHeight() + getHeaderHeight();

        windowParams.width = newWidth;
        windowParams.height = newHeight;

        // Example on a 1080 px screen: x 700 fits a 300 px window; a 500 px width stores savedX
        // 700 and clamps x to 580; a later 300 px width finds 700 within 780 and restores x to
        // 700.
        if (-1 == savedX) {
            savedX = windowParams.x;
            clampX(screenWidth);
        } else {
            if (savedX > screenWidth - windowParams.width) {
                clampX(screenWidth);
            } else {
                windowParams.x = savedX;
            }
        }

        // Only the bottom edge is clamped; y is never raised above 0 here.
        if (windowParams.y > screenHeight - windowParams.height) {
            windowParams.y = screenHeight - windowParams.height;
        }

        if (!animate) {
            WindowManager wm = Mirror.getApp().getWindowManager();
            wm.updateViewLayout(layout, windowParams);
            return;
        }

        setMaskVisible(true);

        // passParams is a throwaway copy so windowParams keeps the final target that onEnd
        // applies.
        WindowManager.LayoutParams passParams = new WindowManager.LayoutParams();
        passParams.copyFrom(windowParams);
        // 确保能覆盖掉旧的窗口
        if (windowParams.x > screenWidth / 2) {
            passParams.x = Math.max(oldX, windowParams.x);
        } else {
            passParams.x = Math.min(oldX, windowParams.x);
        }
        // The temporary window's top and height span both the old and new rects vertically; its
        // width reaches the further of the two right edges.
        passParams.y = Math.min(oldY, windowParams.y);
        passParams.width = Math.max(oldX + oldWidth, windowParams.x + windowParams.width) - passParams.x;
        passParams.height = Math.max(oldY + oldHeight, windowParams.y + windowParams.height) - passParams.y;

        // Margins place the card at the old rect inside the temporary window, so nothing visibly
        // moves when passParams is applied.
        MarginLayoutParams marginParams = (MarginLayoutParams) getLayoutParams();
        marginParams.leftMargin = oldX - passParams.x;
        marginParams.topMargin = oldY - passParams.y;
        marginParams.width = oldWidth;
        marginParams.height = oldHeight;

        MirrorLogger.debug3(TAG, "updateViewLayout of size Changed");
        WindowManager wm = Mirror.getApp().getWindowManager();
        wm.updateViewLayout(layout, passParams);

        MirrorLogger.debug3(TAG, "start size changed anim");
        AnimUtils.animateRect(500,
                new Rect(oldX, oldY, oldX + oldWidth, oldY + oldHeight),
                new Rect(windowParams.x,
                        windowParams.y,
                        windowParams.x + windowParams.width,
                        windowParams.y + windowParams.height),
                new AnimUtils.RectAnimListener() {
            @Override
            public void onRectChanged(Rect rect) {
                // Each frame converts the animated screen rect into margins relative to
                // passParams, which stays fixed for the whole animation.
                marginParams.leftMargin = rect.left - passParams.x;
                marginParams.topMargin = rect.top - passParams.y;
                marginParams.width = rect.width();
                marginParams.height = rect.height();
                requestLayout();
            }

            @Override
            public void onEnd() {
                MirrorLogger.debug3(TAG, "end size changed anim");
                // The card fills the window again; the final window is applied only if still
                // showing, and the mask stays for 1.5 s before it is hidden.
                marginParams.leftMargin = 0;
                marginParams.topMargin = 0;
                marginParams.width = LayoutParams.MATCH_PARENT;
                marginParams.height = LayoutParams.MATCH_PARENT;
                if (isShowing) {
                    WindowManager wm = Mirror.getApp().getWindowManager();
                    wm.updateViewLayout(layout, windowParams);

                    Mirror.getApp().getMainHandler().postDelayed(() ->
                                    setMaskVisible(false),
                            1500);
                }
            }
        });
    }

    /**
     * Moves the window left so its right edge stays on screen; a window wider than the screen gets
     * a negative x.
     */
    public final void clampX(int screenWidth) {
        if (windowParams.x > screenWidth - windowParams.width) {
            windowParams.x = screenWidth - windowParams.width;
        }
    }

    /**
     * Reapplies theme-dependent colors and drawables after a dark mode switch. The nav button
     * drawables are refreshed only while the nav group is visible, and the window ends up not
     * focusable.
     */
    private void updateTheme() {
        cardView.setCardBackgroundColor(ResourceUtils.getColor(R.color.sink_window_card_color));
        cardView.setForeground(ResourceUtils.getDrawable(R.drawable.sink_window_icon));
        resizeHandleLeft.setImageResource(R.drawable.sink_window_left_edge_handle_image);
        resizeHandleRight.setImageResource(R.drawable.sink_window_left_edge_handle_image);
        if (sinkView.getConfig().hasNavBar) {
            actionButton.setImageResource(R.drawable.sink_window_expand_button_image);
            closeButton.setImageResource(R.drawable.sink_window_close_button_image);
            if (isNavVisible()) {
                navButtonFirst.setImageResource(R.drawable.sink_window_menu_button_image);
                navButtonMiddle.setImageResource(R.drawable.sink_window_home_button_image);
                navButtonLast.setImageResource(R.drawable.sink_window_back_key_button_image);
                navButtonFirst.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
                navButtonMiddle.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
                navButtonLast.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
            }
        }
        if (maskView != null) {
            maskView.setDarkMode(isDarkMode);
        }
        sinkView.setLockViewEnabled(isDarkMode);
        updateFocusable(false);
        invalidate();
    }

    /**
     * Rebuilds the header and footer controls after a screen-type change: guidelines follow the
     * profile heights and visibility follows showNavButtons and isNavVisible.
     */
    private void refreshControls() {
        footerGuideline.setGuidelineEnd(getFooterHeight());
        headerGuideline.setGuidelineBegin(getHeaderHeight());
        closeButton.setVisibility(showNavButtons ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(showNavButtons ? View.VISIBLE : View.GONE);
        bottomView.setVisibility(!isNavVisible() && footerVisible ? View.VISIBLE : GONE);
        navGroup.setVisibility(isNavVisible() ? View.VISIBLE : GONE);

        if (showNavButtons) {
            // Rebound with the device id read from sinkView, since the deviceId parameter captured
            // in init() is not reachable here.
            actionButton.setOnClickListener(v -> reportBoundsAndDismiss(sinkView.getDeviceId()));
            closeButton.setOnClickListener(v -> dismiss());
        }
        updateGuidelines(showNavButtons);
    }


    /**
     * Moves the whole overlay by rewriting windowParams.x and windowParams.y on every move event.
     * Positions that leave the screen are allowed while the finger is down and slid back to
     * targetX or targetY on release.
     */
    public class WindowDragListener implements OnTouchListener {
        public int startX;
        public int startY;
        public float touchOffsetX;
        public float touchOffsetY;
        public boolean dragging;
        public int screenWidth;
        public int screenHeight;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    animateScale(true);
                    dragging = true;
                    screenWidth = DeviceUtils2.getScreenWidth();
                    screenHeight = DeviceUtils2.getScreenHeight();
                    // Brings a window that hangs past the right or bottom edge back in before
                    // recording the start, so a cancel restores an on-screen position.
                    if (windowParams.x > screenWidth - windowParams.width) {
                        windowParams.x = screenWidth - windowParams.width;
                    }
                    if (windowParams.y > screenHeight - windowParams.height) {
                        windowParams.y = screenHeight - windowParams.height;
                    }

                    startX = windowParams.x;
                    startY = windowParams.y;
                    // Offset between the window origin and the finger in raw screen coordinates;
                    // adding it to later raw points keeps the grab point under the finger.
                    touchOffsetX = windowParams.x - event.getRawX();
                    touchOffsetY = windowParams.y - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        dragTo(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragTo(event);
                        // Slides back only along the axes dragTo flagged, then shrinks from the
                        // drag pop.
                        animatePosition(false);
                        animateScale(false);
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        restoreLayoutPosition();
                        dragging = false;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Any drag forgets savedX, since the user picked a new position. Example on a 1080 px
         * screen with a 400 px window: dropping at x 750 (past 680) gives targetX 644, 36 px in
         * from the right edge; x below 0 targets 36.
         */
        public void dragTo(MotionEvent event) {
            savedX = -1;
            int navBottomMargin = SystemUtils.getForceFsgNavBar(Mirror.getApp().getContentResolver()) ? 24 : 0;
            windowParams.x = (int) (event.getRawX() + touchOffsetX);
            if (windowParams.x < 0) {
                targetX = 36;
                xChanged = true;
            } else if (windowParams.x > screenWidth - windowParams.width) {
                targetX = screenWidth - windowParams.width - 36;
                xChanged = true;
            } else {
                xChanged = false;
            }

            windowParams.y = (int) (event.getRawY() + touchOffsetY);
            // Above y 60 the window snaps straight to initialY and yChanged is cleared.
            // Below the bottom limit, the target also leaves 24 px when the forced gesture nav bar
            // setting is on.
            if (windowParams.y < 60) {
                windowParams.y = initialY;
                yChanged = false;
            } else if (windowParams.y > screenHeight - windowParams.height) {
                targetY = screenHeight - windowParams.height - navBottomMargin;
                yChanged = true;
            } else {
                yChanged = false;
            }

            WindowManager wm = Mirror.getApp().getWindowManager();
            wm.updateViewLayout(layout, windowParams);

        }

        /**
         * Puts the window back where ACTION_DOWN recorded it; applyPendingChanges also calls it to
         * abort a drag.
         */
        public void restoreLayoutPosition() {
            windowParams.x = startX;
            windowParams.y = startY;
            WindowManager wm = Mirror.getApp().getWindowManager();
            wm.updateViewLayout(layout, windowParams);
        }

    }

    /**
     * Resizes from either side handle using pointer 0 only. The first move that shifts X expands
     * the window to make room and shows the preview; later moves recompute bounds, and release
     * commits them or, past the full-screen threshold, hands them over and dismisses.
     */
    public class EdgeResizeListener implements OnTouchListener {
        public float edgeOffset;
        public int screenHeight;
        public boolean resizing;
        public float downRawX;
        public float lastRawX;
        public boolean longPressed = false;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Once dismissed, every touch is consumed and any resize state is dropped.
            if (sinkView == null) {
                resizing = false;
                return true;
            }
            if (event.getPointerId(event.getActionIndex()) != 0) {
                return true;
            }
            boolean left = view.getId() == R.id.relay_sink_window_resize_handle_left;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    if (left) {
                        longPressed = false;
                        // The left handle ignores moves until 50 ms after the press, so an
                        // immediate drag off the left handle does nothing.
                        postDelayed(() -> longPressed = true, 50);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastRawX = event.getRawX();
                    if (left && !longPressed) {
                        return true;
                    }
                    if (!resizing) {
                        // A move event at the same X as the down does not start a resize.
                        if (downRawX == lastRawX){
                            return true;
                        }
                        screenHeight = DeviceUtils2.getScreenHeight();
                        // Bounds are captured from the window before setWindowLayoutForDragStart
                        // enlarges it, so they still describe the card.
                        bounds.set(windowParams.x, windowParams.y,
                                windowParams.x + windowParams.width,
                                windowParams.y + windowParams.height);
                        // Distance from the finger to the dragged edge; adding it to later raw X
                        // keeps that edge in place under the finger.
                        edgeOffset = (left ? bounds.left : bounds.right) - event.getRawX();
                        beginPreview();
                        setWindowLayoutForDragStart(left);
                        resizing = true;
                    } else {
                        resizeFromEdge(left, event.getRawX() + edgeOffset, screenHeight);
                        updatePreview(left);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (resizing) {
                        resizeFromEdge(left, event.getRawX() + edgeOffset, screenHeight);
                        restoreWindowBounds();
                        resizing = false;
                        
                        // Checked after bounds are committed; reportBoundsAndDismiss nulls
                        // sinkView, and releasePreview below still runs.
                        if (isFullScreenSize()) {
                            reportBoundsAndDismiss(sinkView.getDeviceId());
                        }
                    }
                    releasePreview();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (resizing) {
                        restoreWindowBounds();
                        resizing = false;
                    }
                    releasePreview();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Hands the current window rect in screen pixels to SinkViewController so it can schedule the
     * sink window with those bounds, then removes this overlay.
     */
    private void reportBoundsAndDismiss(String deviceId) {
        bounds.set(windowParams.x, windowParams.y,
                windowParams.x + windowParams.width,
                windowParams.y + windowParams.height);
        SinkViewController.getInstance().scheduleSinkWindow(deviceId, bounds);
        dismiss();
    }

    /**
     * Enlarges the window so the card can grow without the window being resized on each move, and
     * pins the card at its current size. Left handle: the window starts at x = -width, full screen
     * height, and ends at the card's right edge; with x 100 and width 400 it spans -400 to 500.
     * Right handle: it reaches from the card's top-left to the screen's bottom-right.
     */
    private void setWindowLayoutForDragStart(boolean left) {
        int width = (int) bounds.width();
        int height = (int) bounds.height();

        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;

        dragStartWidth = width;

        requestLayoutIfNeeded();
        if (left) {
            int right = DeviceUtils2.getScreenWidth() - windowParams.x - width;
            windowParams.width = DeviceUtils2.getScreenWidth() - right + width;
            windowParams.height = DeviceUtils2.getScreenHeight();
            windowParams.x = -width;
            windowParams.y = 0;
        } else {
            windowParams.width = DeviceUtils2.getScreenWidth() - windowParams.x;
            windowParams.height = DeviceUtils2.getScreenHeight() - windowParams.y;
        }
        Mirror.getApp().getWindowManager().updateViewLayout(layout, windowParams);
    }

    /**
     * Moves the dragged edge to the given x, keeps at least the profile's minimum width, and
     * derives the height from the width plus header and footer. If the bottom would pass the
     * screen, the height is capped there and the width recomputed from the remaining content
     * height, so the aspect ratio holds.
     */
    private void resizeFromEdge(boolean left, float edge, int screenHeight) {
        int minWidth = sinkView.getDeviceProfile().minWidth;
        int headerHeight = getHeaderHeight();
        int footerHeight = getFooterHeight();
        float width;
        if (left) {
            bounds.left = edge;
            width = bounds.width();
            if (width < minWidth) {
                bounds.left = bounds.right - minWidth;
                width = bounds.width();
            }
        } else {
            bounds.right = edge;
            width = bounds.width();
            if (width < minWidth) {
                bounds.right = bounds.left + minWidth;
                width = bounds.width();
            }
        }
        bounds.bottom = bounds.top + sinkView.getDeviceProfile().heightForWidth(width)
                + (float) headerHeight + (float) footerHeight;
        // keep the aspect ratio when the bottom edge hits the screen
        if (bounds.bottom > screenHeight) {
            bounds.bottom = screenHeight;
            float contentHeight = bounds.height() - headerHeight - footerHeight;
            float fittedWidth = sinkView.getDeviceProfile().widthForHeight(contentHeight);
            if (left) {
                bounds.left = bounds.right - fittedWidth;
                return;
            }
            bounds.right = bounds.left + fittedWidth;
        }
    }

    /**
     * For the left handle the card is placed by margins inside the enlarged window, whose origin
     * is dragStartWidth left of the screen edge: leftMargin reduces to bounds.left +
     * dragStartWidth. For the right handle the top-left margins stay 0 and only the size changes.
     */
    private void updateSize(boolean left) {
        if (isFullScreenSize()) {
            return;
        }
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        if (left) {
            int widthChange = (int) bounds.width() - dragStartWidth;
            params.leftMargin = (int) bounds.left + (int) bounds.width() - widthChange;
            params.topMargin = (int) bounds.top;
        }
        params.width = (int) bounds.width();
        params.height = (int) bounds.height();
        requestLayoutIfNeeded();
    }

    /**
     * Sets the size as in createLayoutParams and puts the window initialX from the left edge, or
     * initialX from the right using the real screen width; y is left unchanged.
     */
    public final void placeWindow(boolean left, int width, int height) {
        if (DeviceUtils2.alwaysSupported()) {
            windowParams.width = width;
            windowParams.height = height;
        } else {
            windowParams.width = sinkView.getDeviceProfile().windowWidth;
            windowParams.height = sinkView.getDeviceProfile().contentHeight + getFooterHeight() + getHeaderHeight();
        }
        windowParams.x = left
                ? initialX
                : DeviceUtils2.getScreenWidthReal(getContext()) - initialX - windowParams.width;
    }

    /**
     * Hides and forgets the preview, restores motion-event splitting if beginPreview turned it
     * off, and hides the mask; it can run again without effect.
     */
    private void releasePreview() {
        ScalePreview preview = scalePreview;
        if (preview != null) {
            preview.hide();
            scalePreview = null;
        }
        if (motionSplitWasEnabled) {
            setMotionEventSplittingEnabled(true);
            motionSplitWasEnabled = false;
        }
        setMaskVisible(false);
    }

    /**
     * Commits bounds into windowParams, truncated to int (a left of 99.7 becomes 99), and makes
     * the card fill the window again, undoing the enlarged window used during a resize.
     */
    private void restoreWindowBounds() {
        savedX = -1;
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        requestLayoutIfNeeded();
        windowParams.x = (int) bounds.left;
        windowParams.y = (int) bounds.top;
        windowParams.width = (int) bounds.width();
        windowParams.height = (int) bounds.height();
        Mirror.getApp().getWindowManager().updateViewLayout(layout, windowParams);
    }

    /**
     * Recomputes the window height for the current width after the remote nav bar shows or hides.
     * Showing grows the window at once and animates the card and footer guideline open over 200
     * ms; hiding animates them closed and only then shrinks the window, so the card never
     * overflows it.
     */
    public final void handleNavBarChanged(boolean animate) {
        MirrorLogger.debug3(TAG, "handleNavBarChanged " + animate);
        final int oldHeight;
        int screenHeight = DeviceUtils2.getScreenHeight();
        applyPendingChanges();

        oldHeight = windowParams.height;
        windowParams.height = (int) sinkView.getDeviceProfile().heightForWidth(windowParams.width) + getHeaderHeight() + getFooterHeight();

        if (windowParams.y > screenHeight - windowParams.height) {
            windowParams.y = screenHeight - windowParams.height;
        }

        if (isNavVisible()) {
            navGroup.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            if (animate) {
                // The card is held at its old height inside the already taller window, and the
                // animator grows it by the footer height.
                getLayoutParams().height = oldHeight;
                WindowManager wm = Mirror.getApp().getWindowManager();
                wm.updateViewLayout(layout, windowParams);

                ValueAnimator animator = ValueAnimator.ofInt(0, getFooterHeight()).setDuration(200);
                animator.addUpdateListener(animation -> {
                    int value = (Integer) animation.getAnimatedValue();
                    getLayoutParams().height = oldHeight + value;
                    footerGuideline.setGuidelineEnd(value);
                    requestLayout();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getLayoutParams().height = LayoutParams.MATCH_PARENT;
                    }
                });
                animator.start();
            } else {
                WindowManager wm = Mirror.getApp().getWindowManager();
                wm.updateViewLayout(layout, windowParams);

                footerGuideline.setGuidelineEnd(getFooterHeight());
                requestLayout();
            }
        } else {
            // Hiding animates from wherever the footer guideline currently ends, which may be
            // partway through an earlier animation.
            int fromVal = ((ConstraintLayout.LayoutParams) footerGuideline.getLayoutParams()).guideEnd;
            if (animate) {
                ValueAnimator animator = ValueAnimator.ofInt(fromVal, 0).setDuration(200);
                animator.addUpdateListener(animation -> {
                    int value = (Integer) animation.getAnimatedValue();
                    getLayoutParams().height = oldHeight - fromVal + value;
                    footerGuideline.setGuidelineEnd(value);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        navGroup.setVisibility(View.GONE);
                        getLayoutParams().height = LayoutParams.MATCH_PARENT;

                        // The window shrinks only if still showing, since it may have been hidden
                        // or dismissed during the 200 ms.
                        if (isShowing) {
                            WindowManager wm = Mirror.getApp().getWindowManager();
                            wm.updateViewLayout(layout, windowParams);
                        }
                    }
                });
                animator.start();
            } else {
                footerGuideline.setGuidelineEnd(0);
                navGroup.setVisibility(View.GONE);

                WindowManager wm = Mirror.getApp().getWindowManager();
                wm.updateViewLayout(layout, windowParams);
            }
        }

        updateGuidelines(showNavButtons);
    }

    /**
     * Places the guidelines at the profile's header and footer heights; the argument is not read.
     */
    private void updateGuidelines(boolean animate) {
        footerGuideline.setGuidelineEnd(getFooterHeight());
        headerGuideline.setGuidelineBegin(getHeaderHeight());
        bottomGuideline.setGuidelineEnd(getFooterHeight());
    }

    /**
     * Removes the pending loading timeout from the main handler; safe to call when none is
     * pending.
     */
    private void cancelHideLoading() {
        if (hideLoadingTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(hideLoadingTask);
            hideLoadingTask = null;
        }
    }

    /**
     * Controls are rebuilt before the resize so its height calculation uses the new header and
     * footer heights.
     */
    private void handleScreenTypeChanged() {
        MirrorLogger.debug3(TAG, "handleScreenTypeChanged");
        refreshControls();
        onRemoteDeviceScreenSizeChanged(true);
    }

    /**
     * Params are created only once, so after the first call the y position is kept and only x and
     * the size are reapplied. addView throws if the layout is already added, so show must follow a
     * dismiss before it is called again.
     */
    public void show(boolean left, int width, int height) {
        MirrorLogger.debug3(TAG, "show relaySinkWindow.");
        if (windowParams == null) {
            createLayoutParams(width, height);
        }
        placeWindow(left, width, height);
        Mirror.getApp().getWindowManager().addView(layout, windowParams);
        screenReceiver.register();
        isShowing = true;
        updateFocusable(true);
    }

    /**
     * isShowing is cleared at once, while the 200 ms fade is still running, so focus changes and
     * animation callbacks stop immediately; the view stays added and only becomes GONE.
     */
    public void hideWithAnimation() {
        if (!isShowing) return;
        float[] scale = {1f, 0f};
        float[] alpha = {1f, 0f};
        AnimUtils.animateAlphaScale(layout, scale, alpha, 1.5f, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(GONE);
            }
        });
        isShowing = false;
    }

    /**
     * Makes the layout visible when the 350 ms animation starts, growing from 0.3 scale and alpha
     * to full.
     */
    public void showWithAnimation() {
        if (isShowing) return;
        float[] scale = {0.3f, 1f};
        float[] alpha = {0.3f, 1f};
        AnimUtils.animateAlphaScale(layout, scale, alpha, 1.0f, 350, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout.setVisibility(VISIBLE);
            }
        });
        isShowing = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new config is diffed against a saved copy because the view gets no old config; only
        // screen size or orientation changes refresh the device profile, and the copy is updated
        // every time.
        int diff = newConfig.diff(lastConfig);
        if ((diff & (
                        ActivityInfo.CONFIG_SCREEN_SIZE
                        | ActivityInfo.CONFIG_ORIENTATION)) != 0) {
            sinkView.updateDeviceProfile(sinkView.getDeviceProfile().displayInfo);
        }
        lastConfig.setTo(newConfig);

        boolean darkMode = DeviceUtils2.isDarkMode();
        boolean portrait;
        // An undefined orientation keeps the current value, so it never counts as a rotation.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                portrait = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                break;
            default:
                portrait = isPortrait;
        }
        boolean orientationChanged = isPortrait != portrait;

        if (orientationChanged) {
            isPortrait = portrait;
            int oldW = sinkView.getDeviceProfile().windowWidth;
            // After rotation a window wider than the new profile width is reset to the profile
            // size, then slid back to the initial top-left corner.
            if (windowParams.width > oldW) {
                windowParams.width = oldW;
                windowParams.height = sinkView.getDeviceProfile().contentHeight + getFooterHeight() + getHeaderHeight();
            }

            targetX = initialX;
            targetY = initialY;
            animatePosition(true);

            WindowManager wm = Mirror.getApp().getWindowManager();
            wm.updateViewLayout(layout, windowParams);
        }

        if (isDarkMode != darkMode) {
            isDarkMode = darkMode;
            updateTheme();
        }
    }

    /**
     * Animates the axes that dragTo flagged, or both when forced, from the current position to
     * targetX or targetY over resizeDuration. Each frame writes the value into windowParams and
     * relays out the window, skipping frames once the window is detached.
     */
    private void animatePosition(boolean force) {
        AnimatorSet set = new AnimatorSet();
        if (xChanged || force) {
            ValueAnimator animator = ValueAnimator.ofInt(windowParams.x, targetX);
            animator.addUpdateListener(animation -> {
                if (isDetachedFromWindow()) {
                    return;
                }
                windowParams.x = (Integer) animation.getAnimatedValue();
                Mirror.getApp().getWindowManager().updateViewLayout(layout, windowParams);
            });
            set.play(animator);
            xChanged = false;
        }
        if (yChanged || force) {
            ValueAnimator animator = ValueAnimator.ofInt(windowParams.y, targetY);
            animator.addUpdateListener(animation -> {
                if (isDetachedFromWindow()) {
                    return;
                }
                windowParams.y = (Integer) animation.getAnimatedValue();
                Mirror.getApp().getWindowManager().updateViewLayout(layout, windowParams);
            });
            set.play(animator);
            yChanged = false;
        }
        set.setDuration(resizeDuration);
        set.setInterpolator(new DecelerateInterpolator(interpolatorFactor));
        set.start();
    }

    /**
     * Turns one nav button into press and release calls to sendDisplayState with its id, releasing
     * once if the finger slides outside the view.
     */
    public class ButtonTouchListener implements OnTouchListener {
        public boolean pressed;
        public final Rect hitRect = new Rect();
        public final int buttonId;

        public ButtonTouchListener(int buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // hitRect is in the view's own coordinates, matching event.getX and getY on
                    // later moves.
                    hitRect.set(0, 0, v.getWidth(), v.getHeight());
                    sinkView.sendDisplayState(buttonId, true);
                    v.setPressed(pressed = true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pressed && !hitRect.contains(
                            (int) event.getX(), (int) event.getY())) {
                        sinkView.sendDisplayState(buttonId, false);
                        v.setPressed(pressed = false);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pressed) {
                        sinkView.sendDisplayState(buttonId, false);
                        v.setPressed(pressed = false);

                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        updateFocusable(true);
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Handles the bottom pull strip: pulling down scales the window with resistance past maxScale
     * and, once past, shows the expand preview; a fast upward fling animates the window away and
     * dismisses it.
     */
    public class ScaleGestureListener extends GestureDetector.SimpleOnGestureListener
            implements OnTouchListener {
        public float downX;
        public float downY;
        public boolean scrolling;
        public boolean scalingBack;
        public float lastScale;
        public float flingThreshold = 300f;
        public float minScale = 1.0f;
        public float currentScale = 1.0f;
        public float scaleLimit = 0.9f;
        public GestureDetector detector;
        public float maxScale;

        public ScaleGestureListener(Context context) {
            this.detector = new GestureDetector(context, this);
            this.maxScale = 1.05f;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            RelaySinkWindow.this.setCardElevation(0);
            downX = RelaySinkWindow.this.layout.getX();
            downY = RelaySinkWindow.this.layout.getY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only an upward fling faster than 300 px per second dismisses; the window moves a
            // quarter of its height while it shrinks to 0.5 scale and fades.
            if (velocityY < 0 && Math.abs(velocityY) > flingThreshold) {
                scrolling = true;
                scalingBack = false;
                float[] scale = {layout.getScaleY(), 0.5f};
                float[] alpha = {layout.getAlpha(), 0.f};
                layout.animate().setDuration(300).translationY(
                        layout.getY() + (layout.getHeight() >> 2));
                AnimUtils.animateAlphaScale(layout, scale, alpha, 1.0f, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dismiss();
                    }
                });
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scale is the window height plus the vertical drag, divided by the height: a 1000 px
            // window pulled 80 px down gives 1.08, and pulled 150 px up gives 0.85.
            currentScale = (layout.getHeight() + (e2.getY() - e1.getY()))
                    / layout.getHeight();

            // The first pull past maxScale only starts the preview from the current window rect;
            // later events stretch with 2% resistance, so 1.08 gives 1.0506, with X capped near
            // 1.19 and Y near 1.06.
            if (currentScale > maxScale) {
                if (!scalingBack) {
                    scalingBack = true;
                    beginPreview();
                    bounds.set(windowParams.x, windowParams.y,
                            windowParams.x + windowParams.width,
                            windowParams.y + windowParams.height);
                    if (scalePreview != null) {
                        scalePreview.expandFromRect(bounds);
                    }
                } else {
                    lastScale = maxScale + (currentScale - maxScale) * 0.02f;
                    if (lastScale <= (maxScale + 0.14f)) {
                        layout.setScaleX(lastScale);
                    }
                    if (lastScale <= maxScale + 0.01f) {
                        layout.setScaleY(lastScale);
                    }
                }
            } else {
                // Dropping back under maxScale shrinks the preview and cancels the pending expand.
                if (scalePreview != null && scalingBack) {
                    scalePreview.shrinkToRect(bounds);
                    scalingBack = false;
                }

                layout.setPivotY(0);

                // Below 0.9 the scale follows at 4% resistance, so 0.85 gives 0.898; X stops
                // changing below 0.85 and Y below 0.7.
                if (currentScale >= scaleLimit) {
                    layout.setScaleX(currentScale);
                    layout.setScaleY(currentScale);
                } else {
                    lastScale = scaleLimit - (scaleLimit - currentScale) * 0.04f;
                    if (lastScale >= scaleLimit - 0.05f) {
                        layout.setScaleX(lastScale);
                    }
                    if (lastScale >= scaleLimit - 0.2f) {
                        layout.setScaleY(lastScale);
                    }
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees every event first so onDown, onScroll and onFling run before the
            // release handling below.
            boolean result = detector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    RelaySinkWindow.this.flagIconOverlay.setImageDrawable(ResourceUtils.getDrawable(R.drawable.sink_window_phone_lock_icon_image_2));
                    // A plain release animates the scale back to 1 and restores alpha; a pull past
                    // maxScale instead hands the window to the full-screen path.
                    if (!scrolling && !scalingBack) {
                        RelativeLayout lyt = RelaySinkWindow.this.layout;
                        float scaleX = lyt.getScaleX();
                        float scaleY = lyt.getScaleY();
                        AnimUtils.animateScale(lyt , scaleX, scaleY, minScale, minScale,
                                new AnimUtils.CompleteOnCancelListener() {
                                    @Override
                                    public void onComplete(Object value) {
                                        if (isDetachedFromWindow()) {
                                            return;
                                        }
                                        RelaySinkWindow.this.layout.setAlpha(1);
                                    }
                                });
                    }
                    if (scalingBack) {
                        // Without a preview the break skips releasePreview, leaving scalingBack
                        // set.
                        if (scalePreview == null) {
                            break;
                        }
                        scalePreview.shrinkToRect(bounds);
                        scalingBack = false;

                        reportBoundsAndDismiss(sinkView.getDeviceId());
                    }
                    releasePreview();
                    break;
            }
            return result;
        }

    }

    /**
     * Shows the loading layout only if it is not already visible, so repeated calls never schedule
     * more than one timeout. After 15 s the layout is hidden and the abort state is shown unless
     * onLoadingStart or onLoadingEnd cancelled it first.
     */
    public final void showLoadingTimeout(String title) {
        if (loadingLayout == null) {
            return;
        }
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setLoadingState(false, title);
            loadingLayout.setVisibility(View.VISIBLE);
            hideLoadingTask = () -> {
                loadingLayout.setVisibility(GONE);
                if (sinkView != null) {
                    sinkView.showAbort();
                }
            };
            Mirror.getApp().getMainHandler().postDelayed(hideLoadingTask, 15000);
        }
    }


}
