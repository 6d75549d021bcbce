/*
 * Shows a mirrored remote screen in a floating card window docked to the left or right screen
 * edge, and handles its loading, lock and auth overlays. inflate builds the layout and initViews
 * attaches the SinkView from SinkViewController, the overlays, the buttons, the touch listeners
 * and the bubble and state controllers. showSinkWindow then adds the root view to the
 * WindowManager, and dismiss removes it again and releases what the window registered. Almost
 * every method edits the shared windowParams and pushes it with updateViewLayout, keeping
 * previousX/previousY in step. The vertical position is kept as scrollRatio so that relayouts
 * after size or rotation changes keep the same relative place.
 */
package com.xiaomi.mirror.sink;

import app.authui.AuthView;
import app.authui.TrustGuideDialog;
import app.common.SdkCompatUtils;
import app.share.ShareSocketConnection;
import app.dragdrop.StartDragAndDropMessageHandler;
import gesture.SinkStateController;
import app.message3.LyraUtils;
import app.mirror.share.DeviceDisplay;
import app.mirror.share.KeyboardShareController;
import app.mirror.share.ScreenshotWindow;
import app.mirror.share.SinkConfig;
import trust.TrustSdk;
import app.mirror.util.AnimUtils;
import app.mirror.util.BitmapEffects;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.KeyboardCompatUtils;
import app.mirror.util.ResourceUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.SystemUtils;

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
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLog;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.pole.FloatBubbleController;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.widget.SinkTrustAuthView;
import com.xiaomi.mirror.widget.AuthPopView;
import com.xiaomi.mirror.widget.LoadingLayout;
import com.xiaomi.mirror.widget.MirrorMaskView;
import com.xiaomi.trustservice.ui.AuthInputView;

import miuix.animation.listener.TransitionListener;
import miuix.view.animation.QuarticEaseOutInterpolator;

/**
 * The card that frames the mirrored content inside rootView. It implements LoadingCallback so
 * SinkView can report when loading starts and ends, and AuthPeer so the auth views can identify
 * this window as their source.
 */
public class SinkWindow extends CardView implements SinkViewController.LoadingCallback, AuthPeer {
    private static final String TAG = "SinkWindow";

    public AuthInputView authInputView;
    public AuthPopView authPopView;
    public Runnable cancelRunnable;
    public AuthView fingerprintInputView;
    public String deviceId;
    public SinkTrustAuthView authView;
    public int screenIndex;
    public Group authGroup;
    public CardView cleanCard;
    public ScalePreview scalePreview;
    /**
     * Set by showTrustAuthViewIfNeeded. While it is true, cancelling the trust auth view dismisses
     * the whole window. It is cleared when the auth view hides.
     */
    public boolean authRequired;
    /**
     * Captured when the auth tips become visible: true when the remote keyguard status reads
     * Boolean.FALSE. hideAuthInputView reads it to decide whether authView stays up.
     */
    public boolean phoneLocked;
    /**
     * Written only by trustListener. It is true when the trust manager reports that it is not
     * waiting and is sliding.
     */
    public boolean slidingAway;
    public PlaceholderWindow placeholderWindow;
    public TrustGuideDialog guideDialog;
    public boolean portrait;
    /**
     * Remembers whether motion-event splitting was on before showScalePreview turned it off, so
     * that clearPlaceholderState turns it back on only in that case.
     */
    public boolean scaleFactor;
    public ScreenshotWindow screenShotView;
    /**
     * Shadow margin in pixels, read from shadowView in showSinkWindow. Window sizes are the
     * content size plus twice this value, and the edge positions subtract it so the shadow can
     * hang off the screen.
     */
    public int shadowWidth;
    public ViewGroup rootView;
    public RelativeLayout contentLayout;
    /**
     * True from showSinkWindow until dismiss. isDismissed and every per-frame animator listener
     * check it so that they stop touching the window after removal.
     */
    public boolean showing;
    /**
     * Destination of the settle animation after a header drag, chosen by
     * DragTouchListener.moveWindow together with movedX/movedY.
     */
    public int targetX;
    public int targetY;
    /**
     * True while the card sits on screen at its docked x (set by showSinkWindow and animateShow),
     * and false once animateHide or dismiss starts. The layout methods use it to choose between
     * the docked x and an off-screen x.
     */
    public boolean collapsed;
    /**
     * Snapshot of the last applied SinkConfig. configListener compares each new config against it
     * and then copies the new one in.
     */
    public SinkConfig configState;
    public ShadowView shadowView;
    public boolean movedX;
    public boolean movedY;
    public FrameLayout sinkContainer;
    /**
     * Mirrors DeviceUtils2.isDarkMode(). ConfigRunnable refreshes the drawables through
     * refreshLayoutAppearance whenever it flips.
     */
    public boolean tabletMode;
    /**
     * Copy of the previous resources configuration. ConfigRunnable diffs against it to decide
     * whether the device profile must be recomputed.
     */
    public Configuration lastConfiguration;
    public SinkView sinkView;
    public View dragHandle;
    public boolean leftDocked;
    public View scaleHandle;
    public ImageView lockIcon;
    public ImageView phoneLockIcon;
    public ImageView expandButton;
    public ImageView closeButton;
    public ImageView menuButton;
    public ImageView homeButton;
    /**
     * Single slot shared by animateShow and animateHide. While it is running, neither method
     * starts a new slide, and dismiss cancels it.
     */
    public ValueAnimator positionAnimator;
    /**
     * Loading timeout posted by showLoadingWithTimeout. cancelTimeoutRunnable removes it from the
     * main handler and nulls it.
     */
    public Runnable timeoutRunnable;
    public ImageView backKeyButton;
    public Guideline footerGuide;
    public Guideline headerGuide;
    public Guideline bottomGuide;
    public ImageView leftEdgeHandle;
    public ImageView rightEdgeHandle;
    /**
     * The window geometry and flags. A change takes effect only when it is passed to
     * updateViewLayout, so each writer here follows its edits with that call.
     */
    public WindowManager.LayoutParams windowParams;
    public SinkStateController stateController;
    public MirrorMaskView maskView;
    public FloatBubbleController poleController;
    public LoadingLayout loadingLayout;
    /**
     * Scratch rectangle in screen coordinates shared by the edge resize, the scale handle and
     * dismissWithBounds. Each gesture reseeds it from windowParams before use.
     */
    public final RectF boundaryRect = new RectF();
    /**
     * Combined with the config's hasNavBar flag in isButtonsShown. It also gates whether the scale
     * handle may be visible.
     */
    public boolean keyButtonsEnabled = false;
    public boolean isShowButton = false;
    public boolean wideAspect = true;
    /**
     * Copy of the config's hasNavBar flag. It controls whether the close and expand buttons are
     * shown and wired.
     */
    public boolean configActive = true;
    /**
     * Card width at the start of an edge resize. updateLayoutMargins uses it to convert screen x
     * into the enlarged window's coordinates.
     */
    public int lastWidth = 0;
    public final DragTouchListener dragListener = new DragTouchListener();
    public ScaleGestureListener scaleGestureListener = null;
    public final EdgeTouchListener edgeTouchListener = new EdgeTouchListener();
    public final ScreenReceiver screenReceiver = new ScreenReceiver();
    /**
     * Last x/y written through the position setters or layout methods. animListener uses them as
     * the drag origin and the snap starting point.
     */
    public int previousX = 0;
    public int previousY = 0;
    /**
     * Vertical position as a fraction of the travel range, from 0 at the top to 1 at the bottom.
     * The relayout methods rebuild y from it after the window height or the screen changes.
     */
    public float scrollRatio = 0.5F;
    /**
     * Snap tolerance (12 dp) in snapToBoundary. A release within this distance of the top limit,
     * the bottom limit or the center line snaps to it.
     */
    public final int cornerPx = DeviceUtils2.dpToPx(Mirror.getInstance(), 12.0F);
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Vertical limits and center line in window y coordinates, computed by updateScreenMetrics for
     * the current orientation and aspect.
     */
    public int topLimitY = 0;
    public int centerY = 0;
    public int bottomLimitY = 0;
    /**
     * When false, animateHide does not show the bubble or send the screen event at its end.
     * setDockSide clears it during a side swap.
     */
    public boolean allowDrag = true;
    public boolean landscapeFlag = false;
    public final ConfigRunnable configRunnable = new ConfigRunnable();
    public final SinkView.ConfigListener configListener;
    public final RemoteTrustManager.WaitForStatusCallback trustListener;
    public final FloatBubbleController.BubbleListener poleListener;
    public final SinkStateController.SinkAnimListener animListener;

    public SinkWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Runs on each config pushed by SinkView. A nav-bar change rebuilds the buttons, an aspect
        // or size change reapplies the window profile, and a secure change toggles FLAG_SECURE.
        // The comparisons must read configState before copyFrom overwrites it at the end.
        configListener = (config, changed) -> {
            boolean wide = config.isWideAspect();
            boolean buttons = config.hasNavBar;
            landscapeFlag = config.isLandscape;
            if (configActive != buttons) {
                configActive = buttons;
                refreshButtons();
            }
            if (wideAspect != wide
                    || configState.width != config.width
                    || configState.height != config.height) {
                wideAspect = wide;
                applyWindowProfile(changed);
                configState.aspectRatio = config.aspectRatio;
            }
            boolean oldSecure = configState.secure;
            boolean newSecure = config.secure;
            if (oldSecure != newSecure) {
                setSecureFlag(newSecure);
            }
            MirrorDesktopHelper.getInstance().notifyConfigurationChanged();
            configState.copyFrom(config);
        };
        // Records the slide state from RemoteTrustManager. It is registered in initViews and
        // removed in dismiss.
        trustListener = new RemoteTrustManager.WaitForStatusCallback() {
            @Override
            public void onWaitForStatus(boolean waiting, boolean isSliding) {
                slidingAway = !waiting && isSliding;
            }
        };
        // Keeps the window vertically centered on the bubble as the bubble moves, then recomputes
        // scrollRatio. A tap on the bubble asks the controller to unfold the window.
        poleListener = new FloatBubbleController.BubbleListener() {
            @Override
            public void onPositionChanged(int y, int height) {
                alignWindowY(y, height);
                updateScrollRatio();
            }

            @Override
            public void onBubbleClicked() {
                SinkViewController.getInstance().toggleSinkWindowFold(false);
            }
        };
        // Receives the press, move and release callbacks of the drag that SinkStateController
        // tracks on contentLayout. A press captures the origin and scales up, moves offset from
        // that origin, and a release scales back and snaps.
        animListener = new SinkStateController.SinkAnimListener() {
            public int startX = 0;
            public int startY = 0;
            public ValueAnimator snapAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);

            @Override
            public void onRelease() {
                snapToBoundary();
            }

            @Override
            public void onSlideStart() {
            }

            @Override
            public void onSlideEnd() {
            }

            @Override
            public void onPressStart() {
                // Ends a snap that is still running so its update listener does not keep pulling y
                // toward an old target while the new drag moves the window.
                if (snapAnimator.isRunning()) {
                    snapAnimator.end();
                }
                startX = previousX;
                startY = previousY;
                bounce(true);
            }

            @Override
            public void onMoveY(float deltaY) {
                // The deltas are measured from the press, so they are added to the position
                // captured in onPressStart, not to the current one.
                int newY = (int) (startY + deltaY);
                setPositionY(newY);
            }

            @Override
            public void onMoveX(float deltaX) {
                int newX = (int) (startX + deltaX);
                setPositionX(newX);
            }

            @Override
            public void onPressEnd() {
                bounce(false);
            }

            // Animates the parent's scale over 100 ms. A press goes from 1.0 to about 1.02 and a
            // release from 1.02 back to about 1.0, since 0.01999998 is effectively 0.02.
            public final void bounce(boolean press) {
                ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                animator.setDuration(100L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!showing) {
                            return;
                        }
                        float value = (Float) animation.getAnimatedValue();
                        float scale;
                        if (press) {
                            scale = 1.0F + value * 0.01999998F;
                        } else {
                            scale = 1.02F + value * -0.01999998F;
                        }
                        ((ViewGroup) SinkWindow.this.getParent()).setScaleX(scale);
                        ((ViewGroup) SinkWindow.this.getParent()).setScaleY(scale);
                    }
                });
                animator.start();
            }

            public final void snapToBoundary() {
                // The top y is rebuilt from scrollRatio rather than read from windowParams.
                // Example: ratio 0.5, screenHeight 2000, height 600 and shadow 20 give
                // 0.5*(2000-600+40)-20 = 700.
                int topY = (int) (scrollRatio * (screenHeight - windowParams.height + shadowWidth * 2)) - shadowWidth;
                int bottomY = windowParams.height + topY;
                int middleY = windowParams.height / 2 + topY;
                if (portrait) {
                    // Three snap bands are tried in order: top, bottom, then center. Example:
                    // topLimitY 60 and cornerPx 36 make any topY from 60 to 96 snap to 60. The
                    // bottom and center cases shift topY by the overshoot.
                    if (topY <= topLimitY + cornerPx && topY >= topLimitY) {
                        topY = topLimitY;
                        MirrorLog.debug3(TAG, "snapToBoundary: 1 topY " + topY);
                    } else if (bottomY <= bottomLimitY && bottomY >= bottomLimitY - cornerPx) {
                        topY -= bottomY - bottomLimitY;
                        MirrorLog.debug3(TAG, "snapToBoundary: 2 topY " + topY);
                    } else if (middleY >= centerY - cornerPx && middleY <= centerY + cornerPx) {
                        topY -= middleY - centerY;
                        MirrorLog.debug3(TAG, "snapToBoundary: 3 topY " + topY);
                    }
                } else if (wideAspect) {
                    topY = topLimitY;
                    MirrorLog.debug3(TAG, "snapToBoundary: 4 topY " + topY);
                } else if (topY <= topLimitY + cornerPx && topY >= topLimitY) {
                    topY = topLimitY;
                    MirrorLog.debug3(TAG, "snapToBoundary: 5 topY " + topY);
                } else if (bottomY <= bottomLimitY && bottomY >= bottomLimitY - cornerPx) {
                    topY -= bottomY - bottomLimitY;
                    MirrorLog.debug3(TAG, "snapToBoundary: 6 topY " + topY);
                } else if (middleY >= centerY - cornerPx && middleY <= centerY + cornerPx) {
                    topY -= middleY - centerY;
                    MirrorLog.debug3(TAG, "snapToBoundary: 7 topY " + topY);
                }
                // A fresh animator is made for each release and kept in the field so that the next
                // press can end it.
                snapAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                snapAnimator.setDuration(200L);
                snapAnimator.setInterpolator(new DecelerateInterpolator());
                int finalTopY = topY;
                snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!showing) {
                            return;
                        }
                        float value = (Float) animation.getAnimatedValue();
                        // setPositionY rewrites previousY on every frame, so each step covers the
                        // fraction `value` of the distance left. At value 1 it lands on finalTopY,
                        // subject to clampY.
                        float y = (finalTopY - previousY) * value + previousY;
                        setPositionY(y);
                    }
                });
                snapAnimator.start();
            }
        };
    }

    /**
     * rootView must be assigned before initViews, because initViews looks views up under it. When
     * initViews throws IllegalStateException the failure is logged and null is returned, so
     * callers must check for null.
     */
    public static SinkWindow inflate(String devId, int screenIndex) {
        RelativeLayout root = (RelativeLayout) View.inflate(new ContextThemeWrapper(Mirror.getInstance(), R.style.sink_window_theme),
                R.layout.sink_window, null);
        SinkWindow window = root.findViewById(R.id.sink_window);
        window.rootView = root;
        try {
            window.initViews(devId, screenIndex);
            return window;
        } catch (IllegalStateException e) {
            MirrorLog.debug2(TAG, "SinkWindow.inflate", e.getCause());
            return null;
        }
    }

    /**
     * Reapplies every themed drawable and color after a mode flip so that resources resolve for
     * the new mode. The nav buttons are redrawn only when they are shown. It also drops window
     * focus.
     */
    private void refreshLayoutAppearance() {
        cleanCard.setCardBackgroundColor(ResourceUtils.getColor(R.color.sink_window_card_color));
        cleanCard.setForeground(ResourceUtils.getDrawable(R.drawable.sink_window_icon));
        leftEdgeHandle.setImageResource(R.drawable.sink_window_left_edge_handle_image);
        rightEdgeHandle.setImageResource(R.drawable.sink_window_left_edge_handle_image);
        if (sinkView.getConfig().hasNavBar) {
            expandButton.setImageResource(R.drawable.sink_window_expand_button_image);
            closeButton.setImageResource(R.drawable.sink_window_close_button_image);
            if (isButtonsShown()) {
                menuButton.setImageResource(R.drawable.sink_window_menu_button_image);
                homeButton.setImageResource(R.drawable.sink_window_home_button_image);
                backKeyButton.setImageResource(R.drawable.sink_window_back_key_button_image);
                menuButton.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
                homeButton.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
                backKeyButton.setBackground(ResourceUtils.getDrawable(R.drawable.sink_window_icon_2));
            }
        }
        if (maskView != null) {
            maskView.updateDarkMode(tabletMode);
        }
        sinkView.setLockViewEnabled(tabletMode);
        setFocusableState(false);
        invalidate();
    }

    private void cancelTimeoutRunnable() {
        if (timeoutRunnable != null) {
            Mirror.getInstance().getMainHandler().removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * Shows the default auth tips and returns true only when the device has been cross-locked
     * before and the trust manager reports it can bind for the phone. Otherwise it leaves the UI
     * unchanged and returns false.
     */
    public boolean showTrustAuthViewIfNeeded(Context context, String devId) {
        boolean firstCrossLock = SharedPreferencesUtils.isFirstCrossLock(context, devId);
        boolean needRebind = RemoteTrustManager.getInstance().canBindForPhone();
        MirrorLog.debug3(TAG, "showTrustAuthViewIfNeed: firstCrossLock:" + firstCrossLock + " needRebind:" + needRebind);
        if (!firstCrossLock && needRebind) {
            authRequired = true;
            authView.showDefaultAuthTips();
            return true;
        }
        return false;
    }

    /**
     * Acts only when the loading layout exists and is not already visible, so repeated calls do
     * not post a second timeout.
     */
    private void showLockScreenIfNeeded() {
        if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setDisPlayName(LyraUtils.getDeviceDisplayName(deviceId));
            loadingLayout.setLoadingState(false, deviceId);
            showLoadingWithTimeout();
        }
    }

    /**
     * A null or recycled bitmap leaves the current icon in place, but the title is always updated.
     */
    private void setScreenshotAndTitle(Bitmap bitmap, String deviceDisplayName) {
        if (maskView != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                maskView.setIcon(bitmap);
            }
            maskView.setTitle(deviceDisplayName);
        }
    }

    private int getFooterHeight() {
        return sinkView.getDeviceProfile().footerHeight;
    }

    private int getHeaderHeight() {
        return sinkView.getDeviceProfile().headerHeight;
    }

    /**
     * The top limit sits one shadow width above the screen so that the card's visible edge meets
     * the screen top.
     */
    private int getWindowLimitTopY() {
        return -shadowWidth;
    }

    /**
     * Each branch acts only on a real visibility change, so the sinkView flags are toggled once
     * per transition. It does nothing once the window is dismissed.
     */
    public void animateMaskViewVisibility(boolean show, TransitionListener listener) {
        if (!isDismissed()) {
            if (show) {
                if (maskView.getVisibility() != View.VISIBLE) {
                    sinkView.setRemoteConfiguration(true);
                    sinkView.setIsShowMaskView(true);
                    maskView.setVisibility(View.VISIBLE);
                }
            } else if (maskView.getVisibility() != View.GONE) {
                sinkView.setRemoteConfiguration(false);
                sinkView.setIsShowMaskView(false);
                maskView.setVisibility(View.GONE);
            }
        }
    }

    private void showAppTitle(String deviceId, int screenIndex) {
        setScreenshotAndTitle(DeviceDisplay.loadPreview(deviceId, screenIndex), DeviceDisplay.getDisplayName(deviceId, screenIndex));
    }

    /**
     * Does nothing when there is no keyboard-share socket. show and focus paths pass 32, and hide
     * and unfocus paths pass 0.
     */
    private void setShareSocketFlag(int flag) {
        ShareSocketConnection shareSocketConnection = KeyboardShareController.getInstance().getSocketConnection();
        if (shareSocketConnection == null) {
            return;
        }
        shareSocketConnection.setShareFlags(flag);
    }

    /**
     * Enlarges the window for an edge resize so that the card can grow without a window relayout
     * on every move. Left edge, example: screen 1080, x 500, width 400 gives rightOffset 180,
     * window width 1400 and x -400, spanning -400..1000 (the old right edge plus 100). The card is
     * hidden because the placeholder shows the snapshot. The right edge extends the window to the
     * screen's right and bottom.
     */
    private void setWindowLayoutForDragStart(boolean isLeft) {
        int width = (int) boundaryRect.width();
        int height = (int) boundaryRect.height();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.width = width;
        lp.height = height;
        lastWidth = width;
        requestLayoutSafely();
        if (isLeft) {
            int rightOffset = DeviceUtils2.getScreenWidth() - windowParams.x - width;
            setWindowSize(DeviceUtils2.getScreenWidth() - rightOffset + width, DeviceUtils2.getScreenHeight());
            windowParams.width = DeviceUtils2.getScreenWidth() - rightOffset + width + 100;
            windowParams.height = DeviceUtils2.getScreenHeight() + 100;
            windowParams.x = -width;
            windowParams.y = 0;
            setAlpha(0.0F);
        } else {
            setWindowSize(DeviceUtils2.getScreenWidth() - windowParams.x, DeviceUtils2.getScreenHeight() - windowParams.y);
            windowParams.width = DeviceUtils2.getScreenWidth() - windowParams.x + 100;
            windowParams.height = DeviceUtils2.getScreenHeight() - windowParams.y + 100;
        }
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
    }

    /**
     * windowParams is null until showSinkWindow creates it, so the window counts as not focusable
     * before that.
     */
    public final boolean isFocusableWindow() {
        return windowParams != null && (windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * Skips requestLayout while a layout pass is in progress, so it is safe to call from
     * layout-driven callbacks.
     */
    public final void requestLayoutSafely() {
        if (!isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Aborts any drag or edge resize first, because those gestures hold a windowParams state that
     * the resize would make wrong. It then resizes to the device profile and refits the three auth
     * views to the current landscape flag.
     */
    public final void applyWindowProfile(boolean changed) {
        resetTouchState();
        stateController.setLeftDocked(leftDocked);
        stateController.reset();
        animateWindowResize(sinkView.getDeviceProfile().contentWidth, sinkView.getDeviceProfile().contentHeight, changed);
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
        authInputView.adjustLayout(sinkView.getConfig().isLandscape);
        authView.adjustLayout(sinkView.getConfig().isLandscape);
        fingerprintInputView.adjustLayout(sinkView.getConfig().isLandscape);
    }

    /**
     * x is not clamped: the slide animations need positions fully off screen.
     */
    public void setPositionX(float x) {
        if (isDismissed()) {
            return;
        }
        previousX = windowParams.x = (int) x;
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
    }

    /**
     * Unlike x, y goes through clampY. scrollRatio and the bubble's range are then refreshed so
     * they follow the new position.
     */
    public void setPositionY(float y) {
        if (isDismissed()) {
            return;
        }
        int clampedY = clampY((int) y);
        previousY = windowParams.y = clampedY;
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
        updateScrollRatio();
        updatePoleRange();
    }

    /**
     * screenHeight is overwritten with the height left after the status and navigation bars.
     * Example: real height 2400, status 80, nav 120, shadow 20 give usable 2200. Portrait gives
     * top 60, bottom 2220, center 1100. Wide landscape gives top -20, center 1200, bottom 2420.
     */
    public final void updateScreenMetrics() {
        screenWidth = DeviceUtils2.getScreenWidthReal(Mirror.getInstance());
        screenHeight = DeviceUtils2.getScreenHeightReal(Mirror.getInstance());
        int statusBarHeight = DeviceUtils2.getStatusBarHeight(Mirror.getInstance(), 0);
        int navigationBarHeight = 0;
        if (DeviceUtils2.hasNavigationBar(Mirror.getInstance())) {
            navigationBarHeight = DeviceUtils2.getNavigationBarHeight(Mirror.getInstance());
        }
        int usableHeight = screenHeight - statusBarHeight - navigationBarHeight;
        screenHeight = usableHeight;
        if (portrait) {
            topLimitY = 0 - shadowWidth + statusBarHeight;
            bottomLimitY = shadowWidth + usableHeight;
            centerY = usableHeight / 2;
            return;
        }
        if (wideAspect) {
            topLimitY = getWindowLimitTopY();
            centerY = (screenHeight + statusBarHeight + navigationBarHeight) / 2;
            bottomLimitY = screenHeight + statusBarHeight + navigationBarHeight + shadowWidth;
            return;
        }
        topLimitY = 0 - shadowWidth + statusBarHeight;
        centerY = usableHeight / 2;
        bottomLimitY = usableHeight + shadowWidth;
    }

    /**
     * Repositions the guides and sets button visibility. The close and expand click listeners are
     * rebound only while configActive. The scale handle shows only when key buttons are enabled
     * but the nav buttons are hidden.
     */
    public final void updateButtonVisibility() {
        footerGuide.setGuidelineEnd(getFooterHeight());
        headerGuide.setGuidelineBegin(getHeaderHeight());
        closeButton.setVisibility(configActive ? View.VISIBLE : View.GONE);
        expandButton.setVisibility(configActive ? View.VISIBLE : View.GONE);
        scaleHandle.setVisibility(!isButtonsShown() && keyButtonsEnabled ? View.VISIBLE : View.GONE);
        authGroup.setVisibility(isButtonsShown() ? View.VISIBLE : View.GONE);
        if (configActive) {
            expandButton.setOnClickListener(view -> dismissWithBounds(sinkView.getDeviceId()));
            closeButton.setOnClickListener(view -> dismiss());
        }
        updateGuidelines(configActive);
    }

    /**
     * Header guide from the profile's headerHeight; footer and bottom guides both from
     * footerHeight.
     */
    public final void updateGuidelines(boolean buttonsVisible) {
        footerGuide.setGuidelineEnd(getFooterHeight());
        headerGuide.setGuidelineBegin(getHeaderHeight());
        bottomGuide.setGuidelineEnd(getFooterHeight());
    }

    /**
     * Sends the opposite of collapsed, so an on-screen window sends false and an off-screen one
     * sends true.
     */
    public void toggleVisibility() {
        if (sinkView != null) {
            sendScreenEvent(!collapsed, sinkView.getDeviceId());
        }
    }

    /**
     * Builds a SimpleEventMessage with event 32 and the given flag and sends it over the P2P
     * channel. animateShow sends false when it ends, and animateHide sends true.
     */
    public final void sendScreenEvent(boolean booleanValue, String devId) {
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = 32;
        message.booleanValue = booleanValue;
        FusionUtils.sendMessageByP2pWithChannel(message, devId, false);
    }

    /**
     * The timeout is cancelled synchronously. Hiding the loading layout and calling showAbort are
     * posted to the main thread.
     */
    @Override
    public void onLoadingStart() {
        cancelTimeoutRunnable();
        Mirror.runOnMainThread(() -> {
            loadingLayout.setVisibility(View.GONE);
            if (sinkView != null) {
                sinkView.showAbort();
            }
        });
    }

    /**
     * updateViewLayout throws IllegalArgumentException when the root view is not attached to the
     * WindowManager, which is why that case is caught and ignored.
     */
    public void updateColorMode() {
        Mirror.runOnMainThread(() -> {
            windowParams.setColorMode(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT);
            if (sinkView != null && sinkView.getAttached()) {
                try {
                    Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
    }

    /**
     * Sizes the card inside rootView. The window size itself is in windowParams and is set
     * separately.
     */
    public final void setWindowSize(int width, int height) {
        MirrorLog.debug3(TAG, "setSinkWindowSize: width = " + width + " , height = " + height);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    /**
     * Ends an edge resize. The margins are cleared, the window is moved to boundaryRect with 100
     * px of slack, and the card is set to the rectangle's size. setWindowSize writes the same
     * layout params object, so its size replaces the MATCH_PARENT values.
     */
    public final void resetWindowLayout() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        requestLayoutSafely();
        windowParams.x = (int) boundaryRect.left;
        windowParams.y = (int) boundaryRect.top;
        windowParams.width = (int) boundaryRect.width() + 100;
        windowParams.height = (int) boundaryRect.height() + 100;
        setWindowSize((int) boundaryRect.width(), (int) boundaryRect.height());
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
    }

    /**
     * Must run after initViews, because it uses stateController, poleController and sinkView.
     * shadowWidth is read before setWindowParams since every size includes it. It also registers
     * screenReceiver, which dismiss unregisters.
     */
    public void showSinkWindow(boolean left, int width, int height) {
        shadowWidth = shadowView.getShadowWidth();
        leftDocked = left;
        setWindowParams(width, height);
        stateController.setLeftDocked(left);
        poleController.setBubbleSeat(left);
        showing = true;
        collapsed = true;
        setFocusableState(true);
        setShareSocketFlag(32);
        screenReceiver.registerReceiver();
    }

    /**
     * Returns early when sinkView is null or when the fingerprint view is already visible.
     * Otherwise it flags the SinkView and starts fingerprint auth with this window as the source.
     */
    public void showFingerAuth() {
        MirrorLog.debug3(TAG, "showAuthFingerViewIfNeed: ");
        Mirror.runOnMainThread(() -> {
            if (sinkView == null) {
                MirrorLog.error3(TAG, "showAuthFingerView failed, mSinkView is null");
                return;
            }
            if (fingerprintInputView == null) {
                MirrorLog.error3(TAG, "showAuthFingerView failed, mAuthFingerInputView is null");
            } else if (fingerprintInputView.getVisibility() == View.VISIBLE) {
                MirrorLogger.warn3(TAG, "showAuthFingerView failed, mAuthFingerInputView is already showing");
                return;
            }
            sinkView.setIsShowFingerAuth(true);
            fingerprintInputView.setAuthSource(sinkView.getDeviceId(), this);
            fingerprintInputView.showAuth(new SinkWindowAuthListener(this));
        });
    }

    /**
     * Acts only in Lyra mode with the remote keyguard locked and the input view hidden. It
     * registers the password listener and then sends an event-28 message to the device.
     */
    public void showAuthInputIfNeeded() {
        if (sinkView != null && authInputView.getVisibility() != View.VISIBLE) {
            MirrorLogger.info3(TAG, "showAuthInputViewIfNeed() isBaseLyra(): " + sinkView.isLyraMode()
                    + " isKeyguardLock:" + sinkView.getRemoteDeviceKeyguardLock());
            if (sinkView.isLyraMode() && sinkView.getRemoteDeviceKeyguardLock()) {
                requestDeviceLockStatus();
                SimpleEventMessage message = new SimpleEventMessage();
                message.event = 28;
                message.strValue = "";
                FusionUtils.sendMessageByP2pWithChannel(message, sinkView.getDeviceId(), false);
            }
        }
    }

    /**
     * Stops the loading timeout, because the pop view replaces the loading layout.
     */
    public void showPopMessage(int state, String info) {
        cancelTimeoutRunnable();
        loadingLayout.setVisibility(View.GONE);
        authPopView.setVisibility(View.VISIBLE);
        authPopView.updatePermissionState(state, info);
    }

    public void postTimeout() {
        Mirror.getInstance().getMainHandler().post(timeoutRunnable);
    }

    /**
     * Shows the loading layout, moves focus and announces it for accessibility. The abort state
     * follows after 15 s unless onLoadingStart, onLoadingEnd, showPopMessage or dismiss cancels it
     * first. Each call replaces the field with a new runnable.
     */
    public final void showLoadingWithTimeout() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.requestFocus();
        loadingLayout.announceForAccessibility(getResources().getString(R.string.sink_window_text));
        timeoutRunnable = () -> {
            loadingLayout.setVisibility(View.GONE);
            if (sinkView != null) {
                sinkView.showAbort();
            }
        };
        Mirror.getInstance().getMainHandler().postDelayed(timeoutRunnable, 15000L);
    }

    /**
     * Outside Lyra mode the lock overlay mirrors the keyguard state that SinkViewController holds
     * for this device.
     */
    public final void syncDeviceState() {
        if (sinkView == null || sinkView.isLyraMode()) {
            return;
        }
        sinkView.showLock(SinkViewController.getInstance().isKeyguardLocked(sinkView.getDeviceId()));
    }

    /**
     * The screenshot window is created once and reused until dismiss releases it.
     */
    public void showScreenShot(Bitmap bitmap) {
        if (screenShotView == null) {
            screenShotView = new ScreenshotWindow(this, sinkContainer);
        }
        screenShotView.showBitmap(bitmap);
        screenShotView.show();
    }

    /**
     * Centers the window on the bubble. Example: bubble y 800 and height 100 with window height
     * 640 give 800+50-320 = 530 before clamping. It does nothing when no bubble is added.
     */
    public void showAtBubblePosition() {
        WindowManager.LayoutParams layout = poleController.getLayoutParams();
        MirrorLog.debug3(TAG, "showSinkWindowByBubbleViewPosition: isBubbleAdded: " + poleController.isBubbleAdded());
        if (poleController.isBubbleAdded()) {
            int y = clampY(layout.y + layout.height / 2 - windowParams.height / 2);
            windowParams.y = y;
            previousY = y;
            SinkViewController.getInstance().toggleSinkWindowFold(false);
            updateScrollRatio();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    /**
     * Cancels an unfinished header drag by restoring its start position, and an unfinished edge
     * resize by restoring the layout and removing the preview and placeholder.
     */
    public final void resetTouchState() {
        if (dragListener.dragging) {
            dragListener.restorePosition();
            dragListener.dragging = false;
        }
        if (edgeTouchListener.hasDrag) {
            resetWindowLayout();
            clearPlaceholderState();
            edgeTouchListener.hasDrag = false;
        }
    }

    /**
     * On connect or reconnect it asks the device to open the mirror screen for screenIndex, and a
     * connection timeout fires the loading timeout at once. The loading UI and its 15 s timeout
     * are shown even when sinkView is null.
     */
    public void startLoading() {
        if (sinkView != null) {
            SinkViewController.getInstance().registerConnectionCallback(new SinkViewController.ConnectionCallback() {
                @Override
                public void onConnected() {
                    FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(screenIndex, null), deviceId);
                }

                @Override
                public void onStateChanged(int state) {
                }

                @Override
                public void onReconnected() {
                    FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(screenIndex, null), deviceId);
                }

                @Override
                public void onTimeout() {
                    Mirror.getInstance().getMainHandler().post(timeoutRunnable);
                }
            });
            sinkView.setLoadingCallBack(this);
        }
        showLoadingWithTimeout();
    }

    /**
     * Runs once, since isDismissed returns early afterwards. sinkView is nulled before the view is
     * removed, so every later isDismissed guard in animators and posted callbacks sees the window
     * as gone. The receiver, the socket flag, the bubble, auth, screenshot and trust callback are
     * then torn down.
     */
    public void dismiss() {
        MirrorLog.debug3(TAG, "dismiss SinkWindow");
        if (isDismissed()) {
            MirrorLog.debug3(TAG, "dismiss has dismissed");
            return;
        }
        DeviceUtils2.setImeMode(false);
        dragHandle.setOnTouchListener(null);
        scaleHandle.setOnTouchListener(null);
        leftEdgeHandle.setOnTouchListener(null);
        rightEdgeHandle.setOnTouchListener(null);
        sinkView.setConfigListener(null);
        cancelTimeoutRunnable();
        sinkView = null;
        sinkContainer.removeAllViewsInLayout();
        // Made transparent before removeViewImmediate so it is not drawn again before it goes.
        rootView.setAlpha(0.0F);
        Mirror.getInstance().getWindowManager().removeViewImmediate(rootView);
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getInstance(), false, 1);
        screenReceiver.unregisterReceiver();
        showing = false;
        collapsed = false;
        setShareSocketFlag(0);
        if (positionAnimator != null) {
            positionAnimator.cancel();
        }
        poleController.hideBubble();
        authInputView.cancelAuth();
        fingerprintInputView.cancel();
        removeCallbacks(cancelRunnable);
        MirrorDesktopHelper.getInstance().notifyShowOrHide(false);
        MirrorDesktopHelper.getInstance().notifyOpenOrClose(false);
        if (screenShotView != null) {
            screenShotView.release();
            screenShotView = null;
        }
        hideScreenShot();
        SinkViewController.getInstance().clearSnapshot();
        StartDragAndDropMessageHandler.getInstance().releaseDragHelper();
        RemoteTrustManager.getInstance().removeWaitForStatusCallback(trustListener);
        if (guideDialog != null) {
            guideDialog.dismiss();
            guideDialog = null;
        }
    }

    /**
     * The pivot is at the top, so the 1.0 to 1.02 scale grows the card downward from its top edge.
     */
    public final void animateScale(boolean enlarge) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (enlarge) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(rootView, "scaleX", 1.0F, 1.02F),
                    ObjectAnimator.ofFloat(rootView, "scaleY", 1.0F, 1.02F));
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(rootView, "scaleX", 1.02F, 1.0F),
                    ObjectAnimator.ofFloat(rootView, "scaleY", 1.02F, 1.0F));
        }
        rootView.setPivotY(0.0F);
        animatorSet.setDuration(200L);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.0F));
        animatorSet.start();
    }

    /**
     * Skipped once the rectangle counts as over the screen, since the preview then takes over. For
     * the left edge the enlarged window begins at x = -lastWidth, so leftMargin = left + width -
     * (width - lastWidth) = left + lastWidth turns screen x into window x. The right edge keeps
     * the margins because the window still starts at the card's left.
     */
    public final void updateLayoutMargins(boolean left) {
        if (isOverScreen()) {
            return;
        }
        if (left && placeholderWindow != null) {
            placeholderWindow.updateBounds(boundaryRect);
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (left) {
            int widthDiff = (int) boundaryRect.width() - lastWidth;
            lp.leftMargin = (int) boundaryRect.left + (int) boundaryRect.width() - widthDiff;
            lp.topMargin = (int) boundaryRect.top;
        }
        lp.width = (int) boundaryRect.width();
        lp.height = (int) boundaryRect.height();
        requestLayoutSafely();
    }

    /**
     * Motion-event splitting is turned off while the preview is shown, and its prior state is kept
     * in scaleFactor.
     */
    public final void showScalePreview() {
        scaleFactor = isMotionEventSplittingEnabled();
        if (scaleFactor) {
            setMotionEventSplittingEnabled(false);
        }
        scalePreview = ScalePreview.createFromLayout(getContext());
        scalePreview.show();
    }

    /**
     * Undoes showScalePreview and the edge-resize placeholder. It makes the card visible again
     * because setWindowLayoutForDragStart set its alpha to 0.
     */
    public final void clearPlaceholderState() {
        if (scalePreview != null) {
            scalePreview.hide();
            scalePreview = null;
        }
        if (scaleFactor) {
            setMotionEventSplittingEnabled(true);
            scaleFactor = false;
        }
        if (placeholderWindow != null) {
            setAlpha(1.0F);
            placeholderWindow.hide();
            placeholderWindow = null;
        }
    }

    /**
     * boundaryRect is filled from the window before dismiss, so the controller receives the last
     * on-screen rectangle, including shadow.
     */
    public void dismissWithBounds(String deviceId) {
        boundaryRect.set(windowParams.x, windowParams.y, windowParams.x + windowParams.width, windowParams.y + windowParams.height);
        SinkViewController.getInstance().scheduleSinkWindow(deviceId, boundaryRect);
        dismiss();
    }

    /**
     * Slides the window in from off screen, only when it is shown but not on screen and no slide
     * is running. The animated value runs from 1 to 0, so x moves from startX to the docked endX.
     * endX is recomputed each frame so it follows width changes. collapsed turns true at the
     * start, not at the end.
     */
    public void animateShow(Animator.AnimatorListener listener) {
        if (sinkView == null) {
            MirrorLogger.warn3(TAG, "SinkView is null, return!!");
            return;
        }
        if (showing && !collapsed) {
            if (positionAnimator == null || !positionAnimator.isRunning()) {
                updateScreenMetrics();
                float startX = leftDocked ? windowParams.width * -1 : screenWidth + windowParams.width;
                positionAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
                positionAnimator.setDuration(450L);
                positionAnimator.setInterpolator(new QuarticEaseOutInterpolator());
                positionAnimator.addUpdateListener(animation -> {
                    float endX = leftDocked ? 0 - shadowWidth : screenWidth - windowParams.width + shadowWidth;
                    setPositionX((startX - endX) * (Float) animation.getAnimatedValue() + endX);
                });
                positionAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                        // dismiss may have run during the slide. In that case the bubble and the
                        // screen event are skipped.
                        if (sinkView == null) {
                            return;
                        }
                        if (showing) {
                            Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
                        }
                        poleController.hideBubble();
                        sendScreenEvent(false, sinkView.getDeviceId());
                    }
                });
                positionAnimator.start();
                collapsed = true;
                setShareSocketFlag(32);
                sinkView.setInteractive(collapsed);
            }
        }
    }

    /**
     * In wide-aspect landscape the window is pinned to the top, so the bubble range is not
     * updated.
     */
    public final void updatePoleRange() {
        if (wideAspect && !portrait) {
            return;
        }
        poleController.updateAxisRatio(windowParams.y, windowParams.height);
    }

    /**
     * The loading layout hides at once. Focus, a click and a focus accessibility event go to the
     * SinkView 200 ms later, and only if the window is still alive then.
     */
    @Override
    public void onLoadingEnd() {
        cancelTimeoutRunnable();
        Mirror.runOnMainThread(() -> {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
                syncDeviceState();
                showAuthInputIfNeeded();
                postDelayed(() -> {
                    if (sinkView != null) {
                        sinkView.setFocusable(true);
                        sinkView.setFocusableInTouchMode(true);
                        sinkView.requestFocus();
                        sinkView.performClick();
                        sinkView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 200L);
            }
        });
    }

    /**
     * Clamps a top y into the limits from updateScreenMetrics. Wide-aspect landscape always
     * returns topLimitY. Otherwise a y at or above the top limit becomes topLimitY, and a bottom
     * edge at or past bottomLimitY shifts y up by the overshoot. Example: limits 60/2220 and
     * height 640: y 1700 gives 1580, and y 50 gives 60.
     */
    public final int clampY(int rawY) {
        int bottom = windowParams.height + rawY;
        if (portrait) {
            if (rawY <= topLimitY) {
                MirrorLog.error3(TAG, "checkBoundary: \u4e0a\u8fb9\u754c1");
                return topLimitY;
            }
            if (bottom < bottomLimitY) {
                return rawY;
            }
            MirrorLog.error3(TAG, "checkBoundary: \u4e0b\u8fb9\u754c3");
        } else {
            if (wideAspect) {
                MirrorLog.error3(TAG, "checkBoundary: \u4e2d\u7ebf2");
                return topLimitY;
            }
            if (rawY <= topLimitY) {
                MirrorLog.error3(TAG, "checkBoundary: \u4e0a\u8fb9\u754c1");
                return topLimitY;
            }
            if (bottom < bottomLimitY) {
                return rawY;
            }
            MirrorLog.error3(TAG, "checkBoundary: \u4e0b\u8fb9\u754c3");
        }
        return rawY - (bottom - bottomLimitY);
    }

    /**
     * allowDrag is false during an on-screen swap, so the hide half does not show the bubble or
     * send the screen event. A completed slide-in sets it back to true, while a cancelled one
     * leaves it false. Off screen, the side changes at once without animation.
     */
    public void setDockSide(boolean left) {
        if (isDismissed()) {
            return;
        }
        if (collapsed) {
            allowDrag = false;
            // slide out on the current side, then slide in on the new one
            animateHide(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (isDismissed()) {
                        return;
                    }
                    leftDocked = left;
                    relayoutWindow();
                    stateController.setLeftDocked(left);
                    poleController.setBubbleSeat(left);
                    Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
                    animateShow(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            super.onAnimationCancel(animator);
                            allowDrag = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            allowDrag = true;
                        }
                    });
                }
            });
            return;
        }
        leftDocked = left;
        stateController.setLeftDocked(left);
        relayoutWindow();
        poleController.setBubbleSeat(left);
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Only the axes that moveWindow flagged are animated, or both when force is set, over 300 ms.
     * The flags are cleared when the animation is built, not when it ends.
     */
    public final void animateToTarget(boolean force) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (movedX || force) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(windowParams.x, targetX);
            valueAnimator.addUpdateListener(it -> {
                if (isDismissed()) {
                    return;
                }
                windowParams.x = (Integer) it.getAnimatedValue();
                Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
            });
            animatorSet.play(valueAnimator);
            movedX = false;
        }
        if (movedY || force) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(windowParams.y, targetY);
            valueAnimator.addUpdateListener(it -> {
                if (isDismissed()) {
                    return;
                }
                windowParams.y = (Integer) it.getAnimatedValue();
                Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
            });
            animatorSet.play(valueAnimator);
            movedY = false;
        }
        animatorSet.setDuration(300L);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.0F));
        animatorSet.start();
    }

    @Override
    public String getAuthFromName() {
        return TAG;
    }

    /**
     * Requires a live window: sinkView is null after dismiss.
     */
    public SurfaceView getRemoteSurfaceView() {
        return sinkView.getSurfaceView();
    }

    public SurfaceControl getSurfaceControl() {
        if (screenShotView != null) {
            return screenShotView.getSurfaceControl();
        }
        return null;
    }

    /**
     * Slides the window out to x = -width on the left or screenWidth on the right. The duration is
     * scaled by how far it already is from the dock. Example: width 640 and already 320 px out
     * give 1 - 0.5, so 225 ms. Fully out gives 0 ms. The scale is clamped to 0..1.
     */
    public void animateHide(Animator.AnimatorListener listener) {
        if (sinkView == null) {
            MirrorLogger.warn3(TAG, "SinkView is null, return!!");
            return;
        }
        if (showing && collapsed) {
            if (positionAnimator == null || !positionAnimator.isRunning()) {
                float dockedX = leftDocked ? 0 - shadowWidth : screenWidth - windowParams.width + shadowWidth;
                float startX = windowParams.x;
                float progress = Math.abs(startX - dockedX) / windowParams.width;
                float durationScale = 1.0F;
                float remaining = 1.0F - progress;
                if (remaining < 0.0F) {
                    durationScale = 0.0F;
                } else if (!(remaining > 1.0F)) {
                    durationScale = remaining;
                }
                positionAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                positionAnimator.setDuration((long) (durationScale * 450.0F));
                positionAnimator.setInterpolator(new QuarticEaseOutInterpolator());
                positionAnimator.addUpdateListener(animation -> setPositionX(((leftDocked ? windowParams.width * -1 : screenWidth) - startX)
                        * (Float) animation.getAnimatedValue() + startX));
                positionAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                        // The bubble and the screen event appear only when the window still exists
                        // and allowDrag was not cleared by setDockSide.
                        if (sinkView != null && allowDrag) {
                            poleController.showBubble();
                            sendScreenEvent(true, sinkView.getDeviceId());
                        }
                    }
                });
                positionAnimator.start();
                // collapsed turns false when the slide starts, so isAnimatingIn and
                // toggleVisibility already see the hidden state during the animation.
                collapsed = false;
                setShareSocketFlag(0);
                sinkView.setInteractive(collapsed);
            }
        }
    }

    /**
     * The rectangle starts at the SinkView's on-screen location and is sized by the container
     * holding it.
     */
    public void getContentRect(Rect rect) {
        int[] location = new int[2];
        sinkView.getLocationOnScreen(location);
        int left = rect.left = location[0];
        rect.top = location[1];
        rect.right = left + sinkContainer.getWidth();
        rect.bottom = location[1] + sinkContainer.getHeight();
    }

    /**
     * When the rectangle would overflow the screen the preview expands and the card is not
     * resized. Otherwise the preview shrinks to the rectangle and the card follows it.
     */
    public final void updateScalePreview(boolean left) {
        if (scalePreview == null) {
            return;
        }
        if (isOverScreen()) {
            scalePreview.expandFromRect(boundaryRect);
            return;
        }
        scalePreview.shrinkToRect(boundaryRect);
        updateLayoutMargins(left);
    }

    /**
     * Re-seats a window of the given content size. x follows the dock side and collapsed state. y
     * is rebuilt from scrollRatio, pushed down to the top limit or up off the bottom limit, and
     * pinned to the top in wide-aspect landscape. The caller must still push windowParams.
     */
    public final void setSinkWindowOnScreen(int width, int height) {
        updateScreenMetrics();
        int newWidth = width + shadowWidth * 2;
        windowParams.width = newWidth;
        int newHeight = height + shadowWidth * 2;
        windowParams.height = newHeight;
        if (leftDocked) {
            if (collapsed) {
                windowParams.x = 0 - shadowWidth;
            } else {
                windowParams.x = 0 - newWidth;
            }
        } else if (collapsed) {
            windowParams.x = screenWidth - newWidth + shadowWidth;
        } else {
            windowParams.x = screenWidth;
        }
        previousX = windowParams.x;
        // Example: ratio 0.25, screenHeight 2200, newHeight 700, shadow 20 give 0.25*1540-20 =
        // 365.
        int topY = (int) (scrollRatio * (screenHeight - newHeight + shadowWidth * 2)) - shadowWidth;
        int bottomY = newHeight + topY;
        if (portrait) {
            if (topY > topLimitY) {
                if (bottomY >= bottomLimitY) {
                    topY -= bottomY - bottomLimitY;
                }
            } else {
                topY = topLimitY;
            }
        } else if (wideAspect) {
            topY = getWindowLimitTopY();
        } else {
            if (topY > topLimitY) {
                if (bottomY >= bottomLimitY) {
                    topY -= bottomY - bottomLimitY;
                }
            } else {
                topY = topLimitY;
            }
        }
        windowParams.y = topY;
        previousY = topY;
        updateScrollRatio();
    }

    /**
     * The new y keeps the window's vertical center in place. Example: old height 700 and new 600
     * give endY = y + 50. With animation it shows the mask, then interpolates card size and y over
     * 250 ms and hands the final size and endY to RemoteAnimationListener. windowParams already
     * holds the final size.
     */
    public final void animateWindowResize(int width, int height, boolean animate) {
        updateScreenMetrics();
        int oldHeight = windowParams.height;
        int newHeight = shadowWidth * 2 + height;
        int newWidth = shadowWidth * 2 + width;
        windowParams.width = newWidth;
        windowParams.height = newHeight;
        if (leftDocked) {
            if (collapsed) {
                windowParams.x = 0 - shadowWidth;
            } else {
                windowParams.x = 0 - newWidth;
            }
        } else if (collapsed) {
            windowParams.x = screenWidth - newWidth + shadowWidth;
        } else {
            windowParams.x = screenWidth;
        }
        previousX = windowParams.x;
        int startY = windowParams.y;
        int endY = startY + (oldHeight - newHeight) / 2;
        if (animate) {
            animateMaskViewVisibility(true, null);
            removeCallbacks(cancelRunnable);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            int initialWidth = lp.width;
            int initialHeight = lp.height;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setDuration(250L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!showing) {
                        return;
                    }
                    float value = (Float) animation.getAnimatedValue();
                    setWindowSize((int) ((width - initialWidth) * value + initialWidth),
                            (int) ((height - initialHeight) * value + initialHeight));
                    // Goes through setPositionY, so each frame is clamped and scrollRatio and the
                    // bubble range follow the motion.
                    setPositionY((endY - startY) * value + startY);
                }
            });
            animator.addListener(new RemoteAnimationListener(this, width, height, endY));
            animator.start();
            return;
        }
        setWindowSize(width, height);
        setPositionY(endY);
    }

    /**
     * The same re-seating as setSinkWindowOnScreen, except that the content size comes from the
     * card's current layout params.
     */
    public final void relayoutWindow() {
        updateScreenMetrics();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int newWidth = layoutParams.width + shadowWidth * 2;
        windowParams.width = newWidth;
        int newHeight = layoutParams.height + shadowWidth * 2;
        windowParams.height = newHeight;
        if (leftDocked) {
            if (collapsed) {
                windowParams.x = 0 - shadowWidth;
            } else {
                windowParams.x = 0 - newWidth;
            }
        } else if (collapsed) {
            windowParams.x = screenWidth - newWidth + shadowWidth;
        } else {
            windowParams.x = screenWidth;
        }
        previousX = windowParams.x;
        int topY = (int) (scrollRatio * (screenHeight - newHeight + shadowWidth * 2)) - shadowWidth;
        int bottomY = newHeight + topY;
        if (portrait) {
            if (topY > topLimitY) {
                if (bottomY >= bottomLimitY) {
                    topY -= bottomY - bottomLimitY;
                }
            } else {
                topY = topLimitY;
            }
        } else if (wideAspect) {
            topY = getWindowLimitTopY();
        } else {
            if (topY > topLimitY) {
                if (bottomY >= bottomLimitY) {
                    topY -= bottomY - bottomLimitY;
                }
            } else {
                topY = topLimitY;
            }
        }
        windowParams.y = topY;
        previousY = topY;
        updateScrollRatio();
    }

    /**
     * Moves one edge of boundaryRect to rawX, keeping at least the profile's minWidth. The bottom
     * is then derived from the width through the profile's aspect plus header and footer. If that
     * passes maxBottom, the bottom is capped and the width is recomputed from the capped height.
     * Example: right 900, minWidth 300, left edge at 700 gives width 200, so left becomes 600.
     */
    public final void adjustDragBounds(boolean left, float rawX, int maxBottom) {
        int minWidth = sinkView.getDeviceProfile().minWidth;
        int headerHeight = getHeaderHeight();
        int footerHeight = getFooterHeight();
        float boundaryWidth;
        if (left) {
            boundaryRect.left = rawX;
            boundaryWidth = boundaryRect.width();
            if (boundaryWidth < minWidth) {
                boundaryRect.left = boundaryRect.right - minWidth;
                boundaryWidth = boundaryRect.width();
            }
        } else {
            boundaryRect.right = rawX;
            boundaryWidth = boundaryRect.width();
            if (boundaryWidth < minWidth) {
                boundaryRect.right = boundaryRect.left + minWidth;
                boundaryWidth = boundaryRect.width();
            }
        }
        boundaryRect.bottom = boundaryRect.top + sinkView.getDeviceProfile().heightForWidth(boundaryWidth) + headerHeight + footerHeight;
        if (boundaryRect.bottom > maxBottom) {
            boundaryRect.bottom = maxBottom;
            float contentHeight = boundaryRect.height() - headerHeight - footerHeight;
            float fittedWidth = sinkView.getDeviceProfile().widthForHeight(contentHeight);
            if (left) {
                boundaryRect.left = boundaryRect.right - fittedWidth;
                return;
            }
            boundaryRect.right = boundaryRect.left + fittedWidth;
        }
    }

    /**
     * Centers the window on a span of the given y and height. Unlike setPositionY it does not push
     * the layout or update the ratio.
     */
    public final void alignWindowY(int y, int height) {
        int clampedY = clampY(y + height / 2 - windowParams.height / 2);
        windowParams.y = clampedY;
        previousY = clampedY;
    }

    public final void refreshButtons() {
        updateButtonVisibility();
        applyWindowProfile(true);
    }

    /**
     * Skipped in wide-aspect landscape, where y is pinned. Example: y 700, shadow 20, screenHeight
     * 2000, height 600 give 720*100/1440 = 50, so the ratio is 0.5. The range screenHeight -
     * height + 2*shadow must be nonzero, since integer division by zero throws.
     */
    public final void updateScrollRatio() {
        if (wideAspect && !portrait) {
            return;
        }
        // integer percentage of the vertical position
        scrollRatio = (windowParams.y + shadowWidth) * 100 / (screenHeight - windowParams.height + shadowWidth * 2) / 100.0F;
    }

    /**
     * The trust auth view is kept only when the remote keyguard status reads Boolean.FALSE and
     * phoneLocked was captured. In every other case it is dismissed. FLAG_SECURE then goes back to
     * what the current config asks for.
     */
    public void hideAuthInputView() {
        MirrorLog.debug3(TAG, "hideAuthInputView");
        Mirror.runOnMainThread(() -> {
            if (isDismissed()) {
                return;
            }
            sinkView.setIsShowAuth(false);
            authInputView.setVisibility(View.GONE);
            if (MirrorController.getInstance().getRemoteKeyGuardLockStatus(sinkView.getDeviceId()) == Boolean.FALSE && phoneLocked) {
                MirrorLog.debug3(TAG, "keyguard lock status doesn't changed.");
            } else {
                authView.dismiss();
            }
            setSecureFlag(configState.secure);
        });
    }

    /**
     * updateViewLayout is called only when the flag actually changed, and nothing happens once the
     * window is dismissed.
     */
    public void setSecureFlag(boolean secure) {
        if (!isDismissed()) {
            int flags = windowParams.flags;
            if (secure) {
                windowParams.flags = flags | WindowManager.LayoutParams.FLAG_SECURE;
            } else {
                windowParams.flags = flags & ~WindowManager.LayoutParams.FLAG_SECURE;
            }
            if (flags != windowParams.flags) {
                Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
            }
        }
    }

    public void hidePopView() {
        authPopView.setVisibility(View.GONE);
    }

    /**
     * Does nothing before show or when the window already has the requested state. Dropping focus
     * also turns IME mode off. The lock icons switch between their two images to match.
     */
    public final void setFocusableState(boolean focusable) {
        if (!showing || focusable == isFocusableWindow()) {
            return;
        }
        if (!focusable) {
            DeviceUtils2.setImeMode(false);
        }
        lockIcon.setImageResource(focusable ? R.drawable.sink_window_lock_icon_image : R.drawable.sink_window_lock_icon_image_2);
        phoneLockIcon.setImageResource(focusable ? R.drawable.sink_window_phone_lock_icon_image : R.drawable.sink_window_phone_lock_icon_image_2);
        if (focusable) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
    }

    /**
     * Removing the pending runnable first means rapid changes collapse into one run with the
     * latest config. A change away from landscape while the camera is the top activity is applied
     * 1 s later. Other changes are applied at once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        removeCallbacks(configRunnable);
        boolean notLandscape = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        configRunnable.newConfig = newConfig;
        if (notLandscape && SystemUtils.isCameraTopActivity()) {
            postDelayed(configRunnable, 1000L);
            return;
        }
        configRunnable.run();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        setFocusableState(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            setShareSocketFlag(32);
            Mirror.getInstance().getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
            return;
        }
        setShareSocketFlag(0);
        Mirror.getInstance().getInputMethodManager().showSoftInput(this, 1);
    }

    public void hideFingerView() {
        MirrorLog.debug3(TAG, "hideFingerView");
        Mirror.runOnMainThread(() -> {
            if (isDismissed()) {
                return;
            }
            sinkView.setIsShowFingerAuth(false);
            fingerprintInputView.hideAuth();
            authView.dismiss();
            setSecureFlag(configState.secure);
        });
    }

    /**
     * Removal is delayed by 180 ms and only affects a screenshot window that still exists at that
     * moment.
     */
    public void hideScreenShot() {
        postDelayed(() -> {
            if (screenShotView != null) {
                screenShotView.removeFromWindow();
            }
            MirrorLog.debug3(TAG, "hideScreenShot");
        }, 180L);
    }

    /**
     * Order matters here. The SinkView is obtained, detached from any earlier parent and added
     * before its config is read, and configState is copied from that config. stateController and
     * poleController are created here, so showSinkWindow depends on this running first.
     */
    public final void initViews(String devId, int screenIndex) {
        deviceId = devId;
        this.screenIndex = screenIndex;
        lastConfiguration = new Configuration(getResources().getConfiguration());
        sinkContainer = findViewById(R.id.sink_view_container);
        cleanCard = findViewById(R.id.card_view);
        sinkView = SinkViewController.getInstance().obtainSinkView(getContext(), devId, screenIndex, this);
        sinkView.setScreenId(0);
        sinkView.setSubScreen(false);
        wideAspect = sinkView.isConfigLocked();
        // A view can have only one parent, so addView on a SinkView still attached elsewhere would
        // throw IllegalStateException.
        if (sinkView.getParent() != null) {
            ((ViewGroup) sinkView.getParent()).removeView(sinkView);
        }
        sinkContainer.addView(sinkView);
        sinkView.setConfigListener(configListener);
        sinkView.setColorGmtLister(this::updateColorMode);
        contentLayout = rootView.findViewById(R.id.content_layout);
        shadowView = rootView.findViewById(R.id.shadow_frame);
        sinkView.updateLayoutParams(true);
        maskView = findViewById(R.id.mask_view);
        loadingLayout = findViewById(R.id.progress_layout);
        authPopView = findViewById(R.id.auth_pop_view);
        authInputView = findViewById(R.id.auth_input_view);
        authInputView.cancelAuth();
        fingerprintInputView = findViewById(R.id.fingerprint_input_view);
        authView = findViewById(R.id.trust_auth_view);
        // Links the trust auth view to this window. A cancel closes the window only when
        // authRequired was set. Visibility changes update the SinkView's tips flag and, when
        // shown, capture phoneLocked. Hiding resets both flags.
        authView.setCallback(new SinkTrustAuthView.AuthViewCallback() {
            @Override
            public boolean isSubScreen() {
                return false;
            }

            @Override
            public void onAuthCancel(boolean isCancel) {
                if (authRequired) {
                    authRequired = false;
                    dismiss();
                }
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                if (sinkView != null) {
                    sinkView.setIsShowAuthTips(visible);
                }
                if (sinkView != null && visible) {
                    phoneLocked = MirrorController.getInstance().getRemoteKeyGuardLockStatus(sinkView.getDeviceId()) == Boolean.FALSE;
                    MirrorLog.debug3(TAG, "showAuthViewWithPhoneUnlockStatus = " + phoneLocked);
                }
                if (!visible) {
                    phoneLocked = false;
                    authRequired = false;
                }
            }

            @Override
            public void onRetry() {
            }

            @Override
            public boolean isFlipped() {
                return false;
            }
        });
        authView.setDeviceId(sinkView.getDeviceId());
        expandButton = findViewById(R.id.screenshot);
        closeButton = findViewById(R.id.close);
        expandButton.setOnClickListener(v -> dismissWithBounds(devId));
        closeButton.setOnClickListener(v -> dismiss());
        dragHandle = findViewById(R.id.drag_handle);
        lockIcon = findViewById(R.id.lock_screen);
        scaleHandle = findViewById(R.id.scale_handle);
        phoneLockIcon = findViewById(R.id.phone_lock_screen);
        tabletMode = DeviceUtils2.isDarkMode();
        dragHandle.setOnTouchListener(dragListener);
        scaleGestureListener = new ScaleGestureListener(getContext());
        scaleHandle.setOnTouchListener(scaleGestureListener);
        footerGuide = findViewById(R.id.footer_guide);
        bottomGuide = findViewById(R.id.bottom_guide);
        headerGuide = findViewById(R.id.tablet_header_guide);
        leftEdgeHandle = findViewById(R.id.left_edge_handle);
        leftEdgeHandle.setOnTouchListener(edgeTouchListener);
        rightEdgeHandle = findViewById(R.id.right_edge_handle);
        rightEdgeHandle.setOnTouchListener(edgeTouchListener);
        authGroup = findViewById(R.id.auth_group);
        // The close and expand buttons start hidden, from isShowButton, until
        // updateButtonVisibility applies configActive.
        configActive = sinkView.getConfig().hasNavBar;
        expandButton.setVisibility(isShowButton ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(isShowButton ? View.VISIBLE : View.GONE);
        authGroup.setVisibility(isButtonsShown() ? View.VISIBLE : View.GONE);
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        menuButton = findViewById(R.id.menu_button);
        homeButton = findViewById(R.id.home_button);
        backKeyButton = findViewById(R.id.back_button);
        // Each nav button forwards its key code to the remote device as press and release.
        menuButton.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_MENU));
        homeButton.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_HOME));
        backKeyButton.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_BACK));
        if (isButtonsShown() || !keyButtonsEnabled) {
            scaleHandle.setVisibility(View.GONE);
        }
        updateGuidelines(configActive);
        configState = new SinkConfig(sinkView.getConfig());
        // Shows the loading screen when there is no sink activity. It also shows it when
        // DeviceUtils2.alwaysSupported() is false, the SinkView is not connected and no lock or
        // abort view is visible.
        if (!SinkViewController.getInstance().hasSinkActivity()
                || !DeviceUtils2.alwaysSupported() && !SinkViewController.getInstance().isSinkViewConnected()
                && !sinkView.isLockOrAbortVisible()) {
            showLockScreenIfNeeded();
        }
        stateController = new SinkStateController();
        stateController.attach(contentLayout);
        stateController.setLeftDocked(leftDocked);
        stateController.setAnimListener(animListener);
        poleController = new FloatBubbleController();
        poleController.setBubbleListener(poleListener);
        poleController.setBubbleSeat(leftDocked);
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getInstance(), true, 1);
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH and makes the window
        // unfocusable, while any other action makes it focusable. This is skipped when touch
        // exploration is enabled. It returns false so the touch carries on.
        rootView.setOnTouchListener((v, event) -> {
            if (SystemUtils.isTouchExplorationEnabled()) {
                return false;
            }
            setFocusableState(event.getAction() != MotionEvent.ACTION_OUTSIDE);
            return false;
        });
        sinkView.setAppIconListener(new SinkView.AppIconListener() {
            @Override
            public void onIconChanged(int iconSize) {
                if (sinkView == null) {
                    return;
                }
                showAppTitle(devId, sinkView.getScreenId());
            }
        });
        showAppTitle(devId, sinkView.getScreenId());
        RemoteTrustManager.getInstance().addWaitForStatusCallback(trustListener);
    }

    public final void requestDeviceLockStatus() {
        TrustSdk.getInstance().registerPasswordInputListener(sinkView.getDeviceId(), new AuthCallback(this));
    }

    /**
     * Creates the window parameters and adds the root view. It starts not focusable, watches
     * outside touches and may be placed off screen. Explicit width and height are used only when
     * DeviceUtils2.alwaysSupported() is true and both are nonzero; otherwise the size is the
     * profile content plus header and footer. x starts fully off screen on the dock side. y is
     * centered, for example (2200-700)/2 = 750, or pinned to the top in wide-aspect landscape.
     */
    public final void setWindowParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowParams = params;
        params.type = 2027;
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.START | Gravity.TOP;
        params.windowAnimations = android.R.style.Animation_Dialog;
        if (DeviceUtils2.alwaysSupported() && width != 0 && height != 0) {
            setWindowSize(width, height);
        } else {
            setWindowSize(sinkView.getDeviceProfile().contentWidth,
                    sinkView.getDeviceProfile().contentHeight + getFooterHeight() + getHeaderHeight());
        }
        updateScreenMetrics();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int newWidth = windowParams.width = layoutParams.width + shadowWidth * 2;
        int newHeight = layoutParams.height + shadowWidth * 2;
        windowParams.height = newHeight;
        if (leftDocked) {
            windowParams.x = 0 - newWidth;
        } else {
            windowParams.x = screenWidth;
        }
        int startX = previousX = windowParams.x;
        if (portrait) {
            windowParams.y = (screenHeight - newHeight) / 2;
        } else if (wideAspect) {
            windowParams.y = getWindowLimitTopY();
        } else {
            windowParams.y = (screenHeight - newHeight) / 2;
        }
        int startY = previousY = windowParams.y;
        // The bubble axis and scrollRatio are seeded before addView, so they already match the
        // initial y.
        poleController.updateAxisRatio(startY, windowParams.height);
        updateScrollRatio();
        SystemUtils.setNoMoveAnimation(windowParams);
        Mirror.getInstance().getWindowManager().addView(rootView, windowParams);
        // The listener receives the off-screen start x that was just set.
        rootView.getViewTreeObserver().addOnPreDrawListener(new SlideInPreDrawListener(this, startX));
    }

    /**
     * Both conditions count as dismissed, because dismiss nulls sinkView before it clears showing.
     */
    public final boolean isDismissed() {
        return !showing || sinkView == null;
    }

    public boolean isRemoteReady() {
        return sinkView.isRotated();
    }

    /**
     * Only applies when DeviceUtils2.alwaysSupported() is true. The rectangle is over the screen
     * when its width reaches the screen width, or its height reaches the space below its top minus
     * a footer allowance. That allowance is footerHeight in portrait and 60 otherwise. Example:
     * screen 2400, top 300, landscape gives a limit of 2040.
     */
    public final boolean isOverScreen() {
        if (!DeviceUtils2.alwaysSupported()) {
            return false;
        }
        float height = boundaryRect.height();
        float width = boundaryRect.width();
        float footerSize = portrait ? getFooterHeight() : 60.0F;
        return height >= DeviceUtils2.getScreenHeight() - boundaryRect.top - footerSize || width >= DeviceUtils2.getScreenWidth();
    }

    public final boolean isButtonsShown() {
        return keyButtonsEnabled && sinkView.getConfig().hasNavBar;
    }

    public boolean isAnimatingIn() {
        return collapsed;
    }

    /**
     * Moves the whole window with the drag handle, keeping the grab point under the finger.
     * moveWindow records whether the window ended up past an edge, and the release then eases it
     * back into bounds with animateToTarget.
     */
    public class DragTouchListener implements View.OnTouchListener {
        public int startX;
        public int startY;
        public float touchOffsetX;
        public float touchOffsetY;
        public boolean dragging;
        public int screenWidth;
        public int screenHeight;

        public void restorePosition() {
            windowParams.x = startX;
            windowParams.y = startY;
            Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
        }

        /**
         * Past the left edge the target becomes x 36, and past the right edge 36 px in from it. A
         * y above 60 snaps to 0 at once. Past the bottom the target rises by the extra inset,
         * which is 24 when the forced navigation bar setting is on and 0 otherwise.
         */
        public void moveWindow(MotionEvent event) {
            int bottomInset = SystemUtils.getForceFsgNavBar(Mirror.getInstance().getContentResolver()) ? 24 : 0;
            windowParams.x = (int) (event.getRawX() + touchOffsetX);
            if (windowParams.x < 0) {
                targetX = 36;
                movedX = true;
            } else if (windowParams.x > screenWidth - windowParams.width) {
                targetX = screenWidth - windowParams.width - 36;
                movedX = true;
            } else {
                movedX = false;
            }
            windowParams.y = (int) (event.getRawY() + touchOffsetY);
            if (windowParams.y < 60) {
                windowParams.y = 0;
                movedY = false;
            } else if (windowParams.y > screenHeight - windowParams.height) {
                targetY = screenHeight - windowParams.height - bottomInset;
                movedY = true;
            } else {
                movedY = false;
            }
            Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateScale(true);
                    dragging = true;
                    screenWidth = DeviceUtils2.getScreenWidth();
                    screenHeight = DeviceUtils2.getScreenHeight();
                    // The window is clamped on screen at the press so the stored start position is
                    // reachable.
                    if (windowParams.x > screenWidth - windowParams.width) {
                        windowParams.x = screenWidth - windowParams.width;
                    }
                    if (windowParams.y > screenHeight - windowParams.height) {
                        windowParams.y = screenHeight - windowParams.height;
                    }
                    startX = windowParams.x;
                    startY = windowParams.y;
                    // Offset from finger to window origin, added to each later raw position.
                    touchOffsetX = windowParams.x - event.getRawX();
                    touchOffsetY = windowParams.y - event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // The final position is applied before the settle animation reads
                        // windowParams as its start.
                        moveWindow(event);
                        animateToTarget(false);
                        animateScale(false);
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        moveWindow(event);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        restorePosition();
                        dragging = false;
                    }
                    break;
            }
            // Consumes the whole touch stream so the handle receives the moves and the release.
            return true;
        }
    }

    /**
     * Resizes the card from either side edge, tracking pointer 0 only. The first move that changes
     * x seeds boundaryRect from the window, shows the preview and enlarges the window. Later moves
     * reshape the rectangle. A release restores the layout and, if the rectangle is over the
     * screen, dismisses with those bounds.
     */
    public class EdgeTouchListener implements View.OnTouchListener {
        public float touchVector;
        public int screenHeight;
        public boolean hasDrag;
        public float downX;
        public float lastX;
        public boolean canAnimate = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (sinkView == null) {
                hasDrag = false;
                return true;
            }
            if (event.getPointerId(event.getActionIndex()) != 0) {
                return true;
            }
            boolean isLeftEdge = view.getId() == R.id.left_edge_handle;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    if (isLeftEdge) {
                        canAnimate = false;
                        // A left-edge press shows a snapshot of the window in a placeholder.
                        // canAnimate turns true 50 ms after the placeholder appears, so left-edge
                        // moves before then are ignored.
                        placeholderWindow = PlaceholderWindow.createFromLayout(getContext());
                        sinkView.captureScreenBitmap(snapshotBitmap -> {
                            Bitmap rootViewSnapshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas snapshotCanvas = new Canvas(rootViewSnapshot);
                            rootView.layout(0, 0, rootView.getLayoutParams().width, rootView.getLayoutParams().height);
                            rootView.draw(snapshotCanvas);
                            snapshotCanvas.drawBitmap(rootViewSnapshot, 0.0F, 0.0F, null);
                            if (!sinkView.isLockOrAbortVisible() && loadingLayout.getVisibility() != View.VISIBLE
                                    && maskView.getVisibility() != View.VISIBLE) {
                                // Remote content is drawn under the header only when no lock,
                                // abort, loading or mask view covers it.
                                snapshotCanvas.drawBitmap(snapshotBitmap, 0.0F, getHeaderHeight() - 0.5F, null);
                            }
                            snapshotCanvas.save();
                            // Corners are rounded only when the config carries roundCorners.
                            Bitmap shownBitmap = sinkView.getConfig().roundCorners != null
                                    ? BitmapEffects.roundCorners(rootViewSnapshot, 36, 12) : rootViewSnapshot;
                            placeholderWindow.show(new RectF(windowParams.x, windowParams.y,
                                    windowParams.x + windowParams.width, windowParams.y + windowParams.height), shownBitmap);
                            postDelayed(() -> canAnimate = true, 50L);
                        });
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float rawX = lastX = event.getRawX();
                    if (!isLeftEdge || canAnimate) {
                        if (!hasDrag) {
                            if (downX != rawX) {
                                screenHeight = DeviceUtils2.getScreenHeight();
                                boundaryRect.set(windowParams.x, windowParams.y,
                                        windowParams.x + windowParams.width, windowParams.y + windowParams.height);
                                // The gap between the grabbed edge and the finger, added back on
                                // every move so the edge does not jump to the finger.
                                touchVector = (isLeftEdge ? boundaryRect.left : boundaryRect.right) - event.getRawX();
                                showScalePreview();
                                setWindowLayoutForDragStart(isLeftEdge);
                                hasDrag = true;
                            }
                        } else {
                            adjustDragBounds(isLeftEdge, event.getRawX() + touchVector, screenHeight);
                            updateScalePreview(isLeftEdge);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (hasDrag) {
                        adjustDragBounds(isLeftEdge, event.getRawX() + touchVector, screenHeight);
                        resetWindowLayout();
                        hasDrag = false;
                        if (isOverScreen()) {
                            dismissWithBounds(sinkView.getDeviceId());
                        }
                    }
                    clearPlaceholderState();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (hasDrag) {
                        resetWindowLayout();
                        hasDrag = false;
                    }
                    clearPlaceholderState();
                    break;
            }
            return true;
        }
    }

    /**
     * Applies a configuration change. The device profile is recomputed only when screen size or
     * orientation differs, while lastConfiguration is always updated. An undefined orientation
     * keeps the current one. A real rotation shrinks an over-wide card and re-seats the window. A
     * mode flip refreshes the drawables.
     */
    public class ConfigRunnable implements Runnable {
        public Configuration newConfig;

        @Override
        public void run() {
            if ((newConfig.diff(lastConfiguration) & (ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_ORIENTATION)) != 0
                    && !isDismissed()) {
                sinkView.updateDeviceProfile(sinkView.getDeviceProfile().spec);
            }
            lastConfiguration.setTo(newConfig);
            boolean isTabletMode = DeviceUtils2.isDarkMode();
            boolean isPortrait;
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    isPortrait = true;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    isPortrait = false;
                    break;
                default:
                    isPortrait = portrait;
                    break;
            }
            if (portrait != isPortrait) {
                portrait = isPortrait;
                if (!isDismissed()) {
                    int width = sinkView.getDeviceProfile().contentWidth;
                    int height = sinkView.getDeviceProfile().contentHeight;
                    // windowParams.width includes the shadow, so the card is resized when that
                    // total exceeds the profile's content width.
                    if (windowParams.width > width) {
                        setWindowSize(width, getFooterHeight() + height + getHeaderHeight());
                    }
                    setSinkWindowOnScreen(width, height);
                    Mirror.getInstance().getWindowManager().updateViewLayout(rootView, windowParams);
                }
            }
            if (tabletMode != isTabletMode) {
                tabletMode = isTabletMode;
                refreshLayoutAppearance();
            }
            stateController.setLeftDocked(leftDocked);
        }
    }

    /**
     * Drives the scale handle. Dragging scales the card from its top. An upward fling faster than
     * 300 px/s shrinks, fades and dismisses it. Pulling past 1.05 shows the preview, and releasing
     * in that state dismisses with bounds.
     */
    public class ScaleGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        public float downX;
        public float downY;
        public boolean flungAway;
        public boolean pulledOut;
        public float scaleValue;
        public float flingVelocity = 300.0F;
        public float restScale = 1.0F;
        public float currentScale = 1.0F;
        public float minScale = 0.9F;
        public GestureDetector gestureDetector;
        public float noOpDraging;

        public ScaleGestureListener(Context context) {
            gestureDetector = new GestureDetector(context, this);
            noOpDraging = 1.05F;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            downX = rootView.getX();
            downY = rootView.getY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityY < 0.0F && Math.abs(velocityY) > flingVelocity) {
                flungAway = true;
                pulledOut = false;
                float[] scaleArr = {rootView.getScaleY(), 0.5F};
                float[] alphaArr = {rootView.getAlpha(), 0.0F};
                rootView.animate().setDuration(300L)
                        .translationY(rootView.getY() + (rootView.getHeight() >> 2));
                AnimUtils.animateAlphaScale(rootView, scaleArr, alphaArr, 1.0F, 250, new AnimatorListenerAdapter() {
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
            // Scale is the root height plus the vertical drag, divided by the height. Example:
            // height 1000 with a 50 px drag down gives 1.05, and a 200 px drag up gives 0.8.
            float scale = (rootView.getHeight() + (e2.getY() - e1.getY())) / rootView.getHeight();
            currentScale = scale;
            float noDrag = noOpDraging;
            if (scale <= noDrag) {
                if (scalePreview != null && pulledOut) {
                    scalePreview.shrinkToRect(boundaryRect);
                    pulledOut = false;
                }
                rootView.setPivotY(0.0F);
                float current = currentScale;
                float base = minScale;
                if (current >= base) {
                    rootView.setScaleX(currentScale);
                    rootView.setScaleY(currentScale);
                } else {
                    // Below 0.9 the scale resists. Example: 0.8 becomes 0.9 - 0.1*0.04 = 0.896. X
                    // is applied only while the result is at least 0.85, Y while at least 0.7.
                    scaleValue = base - (base - current) * 0.04F;
                    if (scaleValue >= base - 0.05F) {
                        rootView.setScaleX(scaleValue);
                    }
                    if (scaleValue >= minScale - 0.2F) {
                        rootView.setScaleY(scaleValue);
                    }
                }
            } else if (!pulledOut) {
                pulledOut = true;
                showScalePreview();
                boundaryRect.set(windowParams.x, windowParams.y,
                        windowParams.x + windowParams.width, windowParams.y + windowParams.height);
                if (scalePreview != null) {
                    scalePreview.expandFromRect(boundaryRect);
                }
            } else {
                // Past the threshold the scale grows at 2 %. Example: 1.55 gives 1.05 + 0.5*0.02 =
                // 1.06. X stops at 1.19 and Y at 1.06.
                scaleValue = (scale - noDrag) * 0.02F + noDrag;
                if (scaleValue <= noDrag + 0.14F) {
                    rootView.setScaleX(scaleValue);
                }
                if (scaleValue <= noOpDraging + 0.01F) {
                    rootView.setScaleY(scaleValue);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * On release or cancel the card springs back to restScale unless it was flung or pulled
         * out. A pull-out shrinks the preview and dismisses with bounds. Placeholder state is
         * cleared in every case.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = gestureDetector.onTouchEvent(event);
            int action = event.getAction();
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return result;
            }
            phoneLockIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.sink_window_phone_lock_icon_image_2));
            if (!flungAway && !pulledOut) {
                AnimUtils.animateScale(rootView, rootView.getScaleX(), rootView.getScaleY(), restScale, restScale,
                        new AnimUtils.CompleteOnCancelListener() {
                            @Override
                            public void onComplete(Object target) {
                                rootView.setAlpha(1.0F);
                            }
                        });
            }
            if (pulledOut) {
                scalePreview.shrinkToRect(boundaryRect);
                pulledOut = false;
                dismissWithBounds(sinkView.getDeviceId());
            }
            clearPlaceholderState();
            return result;
        }
    }

    /**
     * Slides the window off screen on the recent-tasks action, the gesture action or the
     * shutdown-dialog action, each with allowDrag set so the bubble appears when the hide ends.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        public String recentTaskExtra = "isEnter";
        public String recentTaskAction = "com.miui.powerkeeper.RECENT_TASK";
        public String fsgestureAction = "com.android.systemui.fsgesture";
        public String fsgesterExtra = "isEnter";
        public String shutdownDialogAction = "show_shutdown_dialog";

        /**
         * Registered exported, so broadcasts from other apps arrive. Registration happens in
         * showSinkWindow and removal once in dismiss, since unregistering a receiver that is not
         * registered throws IllegalArgumentException.
         */
        public void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(recentTaskAction);
            filter.addAction(shutdownDialogAction);
            filter.addAction(fsgestureAction);
            SdkCompatUtils.registerReceiverCompat(Mirror.getInstance(), this, filter, null, null, Context.RECEIVER_EXPORTED);
        }

        public void unregisterReceiver() {
            Mirror.getInstance().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, recentTaskAction)) {
                if (intent.getBooleanExtra(recentTaskExtra, false)) {
                    allowDrag = true;
                    animateHide(null);
                    MirrorDesktopHelper.getInstance().notifyShowOrHide(false);
                }
            } else if (TextUtils.equals(action, fsgestureAction)) {
                // A missing extra counts as true here, while recentTaskAction needs it set explicitly.
                if (intent.getBooleanExtra(fsgesterExtra, true)) {
                    allowDrag = true;
                    animateHide(null);
                    MirrorDesktopHelper.getInstance().notifyShowOrHide(false);
                }
            } else if (TextUtils.equals(action, shutdownDialogAction)) {
                allowDrag = true;
                animateHide(null);
                MirrorDesktopHelper.getInstance().notifyShowOrHide(false);
            }
        }
    }

    /**
     * Forwards one nav key to the remote device: a press sends key down, and release, cancel or
     * moving out of the view sends a single key up. isActionDownState makes sure key up is sent
     * once per press.
     */
    public class KeyTouchListener implements View.OnTouchListener {
        public boolean isActionDownState;
        public final Rect hitRect = new Rect();
        public final int keyCode;

        public KeyTouchListener(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The hit rectangle is in view-local coordinates to match event.getX()/getY()
                    // in the move check.
                    hitRect.set(0, 0, v.getWidth(), v.getHeight());
                    sinkView.sendDisplayState(keyCode, true);
                    isActionDownState = true;
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isActionDownState) {
                        sinkView.sendDisplayState(keyCode, false);
                        isActionDownState = false;
                        v.setPressed(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isActionDownState && !hitRect.contains((int) event.getX(), (int) event.getY())) {
                        sinkView.sendDisplayState(keyCode, false);
                        isActionDownState = false;
                        v.setPressed(false);
                    }
                    break;
            }
            return true;
        }
    }
}
