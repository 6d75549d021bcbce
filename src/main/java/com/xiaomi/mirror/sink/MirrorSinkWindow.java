package com.xiaomi.mirror.sink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Logger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.pole.PoleController;
import com.xiaomi.mirror.relay.RelayManager;
import com.xiaomi.trustservice.ui.AuthInputView;

import gesture.GestureHelper;

import mirror.display.DisplayConfig;

import remote.DisplayHelper;
import remote.RemoteSessionHelper;
import remote.RemoteTouchHandler;

import util.ScreenUtils;
import util.SinkLauncher;
import util.WindowParamsUtils;

import miuix.view.animation.QuarticEaseOutInterpolator;

/**
 * <pre>
 *     desc   : 镜像窗口
 * </pre>
 */
public class MirrorSinkWindow extends CardView implements MirrorView.SurfaceListener,
        RotationMonitor.RotationListener, RemoteDisplayManager.RemoteDisplayCallback {
    /**
     * The window's position is held in two places: the WindowManager params (window size including
     * shadow) and this card's RelativeLayout params (content size only).
     */
    private static final String TAG = "MirrorSinkWindow";
    private ViewGroup container;
    private ShadowView shadowView;
    private AuthInputView authInputView;
    private GestureHelper gestureHelper;
    private PoleController poleController;
    private ValueAnimator slideAnimator;
    private WindowManager.LayoutParams layoutParams;
    private RemoteTouchHandler touchHandler;
    private SystemActionReceiver receiver = new SystemActionReceiver();
    private Surface surface;
    private StreamPlayer sinkConnection;
    private int port;
    private String deviceId;
    private DisplayConfig remoteConfig;
    private ByteString remoteSpec;
    /**
     * Centered applies only in portrait. It pins the window to the top and skips ratio and pole
     * updates.
     */
    private boolean isCentered = true;
    private boolean isGestureNav;
    private boolean isLandscape;
    private int shadowWidth;
    private boolean isLeftSide;
    private boolean isVisible;
    private boolean isSlidOut;
    private int displayWidth;
    private int displayHeight;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Vertical position as a fraction of the free height (display height minus window height plus
     * both shadows). It is kept so the window can be placed again after a resize or rotation.
     */
    private float positionRatio = 0.5f;
    /**
     * Snap distance used by the gesture callback when attracting the window to the top, bottom or
     * center line.
     */
    private final int edgeMargin = ScreenUtils.dp2px(Mirror.getInstance(), 12.0F);
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int displayId;
    private int topBound = 0;
    private int centerY = 0;
    private int bottomBound = 0;
    private float aspectRatio = 13f / 6f;
    private boolean isTouchEnabled = true;
    /**
     * -1 until the first remote display is created. Later creations for another screen are then
     * ignored.
     */
    private int screenId = -1;

    public MirrorSinkWindow(
        @NonNull Context context,
        @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private final PoleController.PoleListener poleListener = new PoleController.PoleListener() {
        @Override
        public void onPoleMoved(int targetY, int expectedY) {
            // Moves the window first so the ratio is derived from the new y.
            updateTopY(targetY, expectedY);
            updateRatio();
        }

        @Override
        public void onPoleReleased() {
            slideOut(null);
        }
    };

    private final GestureHelper.GestureListener scrollCallback = new GestureCallback(this);

    /**
     * 检查窗口边界，确保窗口不会被拖到屏幕外
     *
     * @param y 目标Y坐标
     * @return 调整后的Y坐标
     */
    private int checkBoundary(int y) {
        int realY = y;
        int realBottom = y + layoutParams.height;

        if (isLandscape) {
            if (realY <= topBound) {
                Logger.debug("SinkWindow", "checkBoundary: 上边界1");
                realY = topBound;
            } else if (realBottom >= bottomBound) {
                Logger.debug("SinkWindow", "checkBoundary: 下边界3");
                realY = realY - (realBottom - bottomBound);
            }
        } else {
            if (isCentered) {
                Logger.debug("SinkWindow", "checkBoundary: 中线2");
                realY = topBound;
            } else {
                if (realY <= topBound) {
                    Logger.debug("SinkWindow", "checkBoundary: 上边界1");
                    realY = topBound;
                } else if (realBottom >= bottomBound) {
                    Logger.debug("SinkWindow", "checkBoundary: 下边界3");
                    realY = realY - (realBottom - bottomBound);
                }
            }
        }

        return realY;
    }

    private void updateLayoutSize() {
        DisplayHelper.getInstance().update(getContext());
        int width = DisplayHelper.getInstance().getWidth();
        int height = DisplayHelper.getInstance().getHeight();
        updateLayout(width, height);
        // If the recomputed window is wider than the display-helper width, the content is resized
        // to that width and height.
        if (layoutParams.width > width) {
            setSinkWindowSize(width, height);
        }
        Mirror.getInstance().getWindowManager().updateViewLayout(container, layoutParams);
        gestureHelper.setLeftSide(isLeftSide);
    }

    /**
     * Recomputes the window size and position after the display changes. The content area is width
     * by height, and the window adds one shadowWidth on each side.
     */
    private void updateLayout(int width, int height) {
        updateDisplayMetrics();
        layoutParams.width = width + shadowWidth * 2;
        layoutParams.height = height + shadowWidth * 2;

        // Hidden, the window sits fully past the edge. Slid out, it is offset by shadowWidth, so
        // only the shadow margin lies off screen and the card meets the edge.
        if (isLeftSide) {
            if (isSlidOut) {
                layoutParams.x = 0 - shadowWidth;
            } else {
                layoutParams.x = 0 - layoutParams.width;
            }

        } else {
            if (isSlidOut) {
                layoutParams.x = displayWidth - layoutParams.width + shadowWidth;
            } else {
                layoutParams.x = displayWidth;
            }
        }

        lastX = layoutParams.x;

        // Inverse of updateRatio. Example: ratio 0.5, displayHeight 2000, window height 840,
        // shadow 20 gives free height 2000 - 840 + 40 = 1200 and y = 600 - 20 = 580.
        int targetY = (int) (positionRatio * (displayHeight - layoutParams.height + shadowWidth * 2))
            - shadowWidth;
        int bottomY = targetY + layoutParams.height;
        if (isLandscape) {
            if (targetY <= topBound) {
                targetY = topBound;
            } else if (bottomY >= bottomBound) {
                targetY = targetY - (bottomY - bottomBound);
            }
        } else {
            if (isCentered) {
                targetY = 0 - shadowWidth;
            } else {
                if (targetY <= topBound) {
                    targetY = topBound;
                } else if (bottomY >= bottomBound) {
                    targetY = targetY - (bottomY - bottomBound);
                }
            }
        }
        layoutParams.y = targetY;
        lastY = targetY;
        updateRatio();
    }

    /**
     * Resizes the content to toWidth by toHeight while keeping the window's vertical center fixed.
     * The window params take the final size at once; only the content size and top are animated.
     */
    private void animateSize(int toWidth, int toHeight, boolean anim) {
        updateDisplayMetrics();
        int fromHeight = layoutParams.height;
        int itemHeight = toHeight + shadowWidth * 2;
        int itemWidth = toWidth + shadowWidth * 2;
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        if (isLeftSide) {
            if (isSlidOut) {
                layoutParams.x = 0 - shadowWidth;
            } else {
                layoutParams.x = 0 - layoutParams.width;
            }
        } else {
            if (isSlidOut) {
                layoutParams.x = displayWidth - layoutParams.width + shadowWidth;
            } else {
                layoutParams.x = displayWidth;
            }
        }

        lastX = layoutParams.x;
        int fromTop = layoutParams.y;
        // Keeps the center: shrinking the window from 900 to 700 moves the top down by 100.
        int toTop = fromTop + (fromHeight - itemHeight) / 2;
        if (anim) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            int fromWidth = params.width;
            // From here fromHeight is the content height without shadow, which the animation
            // interpolates. The window height was used above for toTop.
            fromHeight = params.height;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            int finalFromHeight = fromHeight;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull final ValueAnimator animation) {
                    // Frames after the window is hidden are skipped.
                    if (!isVisible) {
                        return;
                    }
                    float value = (float) animation.getAnimatedValue();
                    int newWidth = (int) (fromWidth + (toWidth - fromWidth) * value);
                    int newHeight = (int) (finalFromHeight + (toHeight - finalFromHeight) * value);
                    float newTop = (fromTop + (toTop - fromTop) * value);

                    setSinkWindowSize(newWidth, newHeight);

                    setWindowY(newTop);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    Logger.info(TAG, "handle Remote onAnimationCancel!");
                    setSinkWindowSize(toWidth, toHeight);
                    setWindowY(toTop);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Logger.info(TAG, "handle Remote onAnimationEnd!");
                }
            });
            animator.start();
        } else {
            setSinkWindowSize(toWidth, toHeight);
            setWindowY(toTop);
        }
    }

    /**
     * Inflates an entry window.
     *
     * @param deviceId The target device.
     */
    public static MirrorSinkWindow inflateWindow(String deviceId) {
        Context context = new ContextThemeWrapper(Mirror.getInstance(), 2131886765);

        RelativeLayout root = (RelativeLayout) View.inflate(context, 2131558509, null);
        MirrorSinkWindow window = root.findViewById(R.id.entry_id);

        // init looks views up in the container, so the container must be set first.
        window.container = root;

        try {
            window.init(deviceId);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "SinkWindow.inflate", e.getCause());
            return null;
        }

        return window;
    }

    /**
     * True when FLAG_NOT_FOCUSABLE is cleared. Also false before addWindow has created the params.
     */
    private boolean isTouchable() {
        return layoutParams != null && (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            == 0;
    }

    /**
     * Recomputes display size and the vertical bounds. displayHeight excludes both the top inset
     * and the shown bottom inset.
     */
    private void updateDisplayMetrics() {
        displayWidth = ScreenUtils.getScreenWidth(Mirror.getInstance());
        displayHeight = ScreenUtils.getScreenHeight(Mirror.getInstance());
        int navHeight = ScreenUtils.getTopInset(Mirror.getInstance(), 0);

        int statusBarHeight = ScreenUtils.isBottomInsetShown(
            Mirror.getInstance()) ? ScreenUtils.getBottomInset(Mirror.getInstance()) : 0;

        displayHeight = displayHeight - navHeight - statusBarHeight;

        // The bounds lie shadowWidth outside the usable area, so the shadow may cross it while the
        // card stays inside.
        if (isLandscape) {
            topBound = navHeight + (0 - shadowWidth);
            bottomBound = displayHeight + shadowWidth;
            centerY = displayHeight / 2;
            return;
        }

        // Centered portrait uses the full screen height, inset included, for its bounds.
        if (isCentered) {
            topBound = 0 - shadowWidth;
            centerY = (navHeight + displayHeight + statusBarHeight) / 2;
            bottomBound = navHeight + displayHeight + statusBarHeight + shadowWidth;

        } else {
            topBound = navHeight + (0 - shadowWidth);
            centerY = displayHeight / 2;
            bottomBound = displayHeight + shadowWidth;
        }
    }

    private void setSinkWindowSize(int width, int height) {
        Logger.info(TAG, "setSinkWindowSize: width = " + width + " , height = " + height);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * The pole follows the window only when the window can move vertically.
     */
    private void updatePoleBounds() {
        if (isCentered && !isLandscape) {
            return;
        }
        poleController.updatePosition(layoutParams.y, layoutParams.height);
    }

    /**
     * Places the window so its vertical center is at targetY + expectedY / 2, then clamps it.
     */
    private void updateTopY(int targetY, int expectedY) {
        int tempY = targetY + expectedY / 2 - layoutParams.height / 2;
        layoutParams.y = checkBoundary(tempY);
        lastY = layoutParams.y;
    }

    // Stores the vertical position as a fraction of the free height.
    private void updateRatio() {
        if (isCentered && !isLandscape) {
            return;
        }

        // Integer math truncates the ratio to two decimals. Example: (300 * 100) / 1000 = 30,
        // giving 0.30. The free height must not be zero.
        positionRatio = ((float) ((layoutParams.y + shadowWidth) * 100
            / (displayHeight - layoutParams.height + shadowWidth * 2))) / 100;
    }

    // flag: true clears FLAG_NOT_FOCUSABLE, false sets it
    private void setFocusableFlag(boolean flag) {
        if (!isVisible) {
            return;
        }
        if (flag == isTouchable()) {
            return;
        }
        if (!flag) {
            // Window focus is dropped before the window is made non-focusable.
            ScreenUtils.setWindowFocused(false);
        }
        if (flag) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        Mirror.getInstance().getWindowManager().updateViewLayout(container, layoutParams);
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        Logger.info(TAG, "onSurfaceAvailable hashCode: " + hashCode());
        this.surface = surface;
        sinkConnection.configure(screenId, port, surface, remoteConfig,
            remoteSpec);
        // The player is started once. Later surfaces are only swapped in.
        if (!sinkConnection.isStarted()) {
            sinkConnection.start();
        } else {
            sinkConnection.setSurface(this.surface);
        }
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    // Slides the window from behind the screen edge into view.
    public void slideOut(Animator.AnimatorListener listener) {
        // Ignored while hidden, already out, or while a slide is running.
        if (!isVisible || isSlidOut) {
            return;
        }
        if (slideAnimator != null && slideAnimator.isRunning()) {
            return;
        }
        updateDisplayMetrics();
        // The start point lies one full window width past the edge.
        float nowX = isLeftSide ? (-1) * layoutParams.width : displayWidth + layoutParams.width;

        // Runs from 1 to 0, so x moves from nowX to the slid-out position.
        slideAnimator = ValueAnimator.ofFloat(1f, 0f);
        slideAnimator.setDuration(450);
        slideAnimator.setInterpolator(new QuarticEaseOutInterpolator());
        slideAnimator.addUpdateListener(animation -> {
            int startX = isLeftSide ? (0 - shadowWidth)
                : displayWidth - layoutParams.width + shadowWidth;
            float value = (float) animation.getAnimatedValue();
            float newX = startX + (nowX - startX) * value;

            setWindowX(newX);

        });
        slideAnimator.start();
        // Set when the slide starts, not when it ends, so a second call is rejected at once.
        isSlidOut = true;
    }

    // Slides the window back behind the screen edge.
    public void slideIn(Animator.AnimatorListener listener) {
        if (!isVisible || !isSlidOut) {
            return;
        }
        if (slideAnimator != null && slideAnimator.isRunning()) {
            return;
        }
        int startX = isLeftSide ? (0 - shadowWidth)
            : displayWidth - layoutParams.width + shadowWidth;
        float moveX = layoutParams.x;
        // The duration is scaled by the distance still to travel from the current x. Example:
        // width 1000, dragged 300 from rest gives progress 0.7 and 315 ms. The progress is clamped
        // to 0..1.
        float ratio = Math.abs(moveX - startX) / layoutParams.width;
        float progress = 1 - ratio;
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }

        slideAnimator = ValueAnimator.ofFloat(0f, 1f);
        slideAnimator.setDuration((long) (450 * progress));
        slideAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            int endX = isLeftSide ? (layoutParams.width * (-1)) : displayWidth;
            float newX = moveX + (endX - moveX) * value;

            setWindowX(newX);
        });

        slideAnimator.start();
        isSlidOut = false;
    }


    /**
     * Needs container to be set. Builds gesture, auth and pole helpers, wires touch and surface
     * listeners, then connects to the device.
     */
    public final void init(String deviceId) {
        this.deviceId = deviceId;

        // Updates display size notations.
        displayWidth = ScreenUtils.getScreenWidth(Mirror.getInstance());
        displayHeight = ScreenUtils.getScreenHeight(Mirror.getInstance());

        // Initializes GestureHelper, AuthInputView, and PoleController.
        RelativeLayout relativeLayout = container.findViewById(R.id.relative_layout_g1);
        gestureHelper = new GestureHelper();
        gestureHelper.attach(relativeLayout);
        gestureHelper.setLeftSide(isLeftSide);
        gestureHelper.setListener(scrollCallback);

        shadowView = container.findViewById(R.id.sink_shadow_view);
        authInputView = findViewById(R.id.auth_input_view);
        authInputView.reset();

        isGestureNav = ScreenUtils.isGestureNavigation();
        isLandscape = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE ? true : false;
        poleController = new PoleController();
        poleController.setListener(poleListener);
        poleController.setLeftSide(isLeftSide);

        SinkLauncher.notifyState(Mirror.getInstance(), true, 1);

        // Drops focus when a touch lands outside the window.
        container.setOnTouchListener((view, event) -> {
            boolean isOutside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
            setFocusableFlag(!isOutside);
            return false;
        });
        touchHandler = new RemoteTouchHandler(this.deviceId);
        MirrorView mirrorView = findViewById(R.id.mirror);

        //设置SurfaceListener
        mirrorView.setSurfaceListener((MirrorView.SurfaceListener) this);
        mirrorView.setOnTouchListener(touchHandler);

        sinkConnection = new StreamPlayer(this.deviceId);
        // connect to the device
        Logger.info(TAG, "createConnect");
        MirrorConnector.getInstance().connect(this.deviceId, this);
        RotationMonitor.getInstance().addListener(this);
        DisplayHelper.getInstance().init();
    }

    /**
     * Creates the window params that every later position and flag update relies on, then adds the
     * window off screen. The entry animation slides it in on first draw.
     */
    public final void addWindow() {
        Logger.info(TAG, "initWindowLayoutParams");
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = 2027;
        // The window starts non-focusable. Touches inside the card clear that through
        // onInterceptTouchEvent.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;

        DisplayHelper.getInstance().refresh();
        screenHeight = DisplayHelper.getInstance().getHeight();
        screenWidth = DisplayHelper.getInstance().getWidth();

        setSinkWindowSize(screenWidth, screenHeight);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = params.width + shadowWidth * 2;
        layoutParams.height = params.height + shadowWidth * 2;
        if (isLeftSide) {
            layoutParams.x = 0 - layoutParams.width;
        } else {
            layoutParams.x = displayWidth;
        }
        lastX = layoutParams.x;

        if (isLandscape) {
            // Vertically centered in the available height.
            layoutParams.y = (displayHeight - layoutParams.height) / 2;
        } else {
            if (isCentered) {
                // Centered portrait pins the top so the shadow margin lies above the screen.
                layoutParams.y = 0 - shadowWidth;
            } else {
                layoutParams.y = (displayHeight - layoutParams.height) / 2;
            }
        }

        final int startX = layoutParams.x;

        lastY = layoutParams.y;
        poleController.updatePosition(layoutParams.y, layoutParams.height);

        updateRatio();

        WindowParamsUtils.applyFlags(layoutParams);

        Mirror.getInstance().getWindowManager().addView(container, layoutParams);

        // Makes view slides in.
        container.getViewTreeObserver()
            .addOnPreDrawListener(new EntryPreDrawListener(this, startX));
    }

    /**
     * Ignored while hidden. Every call pushes a WindowManager layout update.
     */
    public void setWindowX(float moveX) {
        if (!isVisible) {
            return;
        }
        layoutParams.x = (int) moveX;
        lastX = (int) moveX;
        Mirror.getInstance().getWindowManager().updateViewLayout(container, layoutParams);
    }

    public void setWindowY(float moveY) {
        if (!isVisible) {
            return;
        }
        // Clamped before applying. The ratio and pole are then refreshed from the new y.
        moveY = checkBoundary((int) moveY);
        layoutParams.y = (int) moveY;
        lastY = (int) moveY;
        Mirror.getInstance().getWindowManager().updateViewLayout(container, layoutParams);
        updateRatio();
        updatePoleBounds();
    }

    /**
     * addWindow must run before the focus update because it creates the layout params. isSlidOut is set because the
     * entry animation brings the window out.
     */
    public void showMirror(int displayId, boolean isLeftSide) {
        Logger.info(TAG, "showMirror deviceId: " + deviceId + " , isLeft: " + isLeftSide);
        shadowWidth = shadowView.getShadowWidth();
        this.isLeftSide = isLeftSide;
        this.displayId = displayId;
        addWindow();
        updateDisplayMetrics();

        gestureHelper.setLeftSide(isLeftSide);
        poleController.setLeftSide(isLeftSide);
        isVisible = true;
        isSlidOut = true;
        setFocusableFlag(true);
        receiver.registerActions();
    }

    /**
     * Each matching broadcast touch-enables, slides the window away and disables relaying.
     */
    public class SystemActionReceiver extends BroadcastReceiver {

        private String recentTaskAction = "com.miui.powerkeeper.RECENT_TASK";
        private String enterKey = "isEnter";

        private String fsGestureAction = "com.android.systemui.fsgesture";
        private String enterExtra = "isEnter";

        private String shutdownAction = "show_shutdown_dialog";

        public void registerActions() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(recentTaskAction);
            filter.addAction(shutdownAction);
            filter.addAction(fsGestureAction);
            // Registered exported so the system broadcasts listed above can reach it.
            Mirror.getInstance().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.equals(action, recentTaskAction)) {
                // Here a missing extra means not entering, so nothing happens.
                boolean enter = intent.getBooleanExtra(enterKey, false);
                if (enter) {
                    setTouchEnabled(true);
                    slideIn(null);
                    RelayManager.getInstance().setEnabled(false);
                    return;
                }
            } else if (TextUtils.equals(action, fsGestureAction)) {
                // Here a missing extra counts as entering.
                boolean enter = intent.getBooleanExtra(enterExtra, true);
                if (enter) {
                    setTouchEnabled(true);
                    slideIn(null);
                    RelayManager.getInstance().setEnabled(false);
                    return;
                }
            } else if (TextUtils.equals(action, shutdownAction)) {
                // The shutdown dialog always slides the window away.
                setTouchEnabled(true);
                slideIn(null);
                RelayManager.getInstance().setEnabled(false);
            }
        }

    }

    @Override
    public void onRemoteDisplayCreated(int screenId, int port, DisplayConfig remoteConfig,
        String sinkIp, ByteString remoteSpec, boolean noVD) {
        // Callbacks may arrive off the UI thread, so all view and field work is posted.
        Mirror.runOnUiThread(() -> {
            Logger
                .info(TAG, "onRemoteDisplayCreated screenId = " + screenId + " , current screenId = "
                    + this.screenId + " , port = " + port + " , config = " + remoteConfig);
            // Once a positive screenId is bound, creations for another screen are dropped.
            if (this.screenId > 0 && this.screenId != screenId) {
                Logger.warn(TAG, "the screenId is not the current!");
                return;
            }
            this.screenId = screenId;
            MirrorSinkWindow.this.port = port;
            MirrorSinkWindow.this.remoteConfig = remoteConfig;
            MirrorSinkWindow.this.remoteSpec = remoteSpec;
            sinkConnection.configure(screenId, port, surface, remoteConfig,
                remoteSpec);
            sinkConnection.prepare();

            touchHandler.setDisplay(MirrorSinkWindow.this.screenId, MirrorSinkWindow.this.remoteConfig);
            gestureHelper.setLeftSide(isLeftSide);
            gestureHelper.enable();

            DisplayHelper.getInstance().setConfig(remoteConfig);
            int width = DisplayHelper.getInstance().getWidth();
            int height = DisplayHelper.getInstance().getHeight();
            // Applied without animation, as the first size for this screen.
            animateSize(width, height, false);
        });
    }

    @Override
    public void onRemoteDisplayStopped(int screenId, String sinkIp) {

    }

    @Override
    public void onDeviceChanged(String sinkIp, final int orientation) {

    }

    @Override
    public void onRemoteDisplaySizeChange(DisplayConfig remoteConfig, int displayId) {
        Mirror.runOnUiThread(() -> {
            this.remoteConfig = remoteConfig;
            Logger
                .info(TAG, "onRemoteDisplaySizeChange config = " + remoteConfig);
            // Float division. A zero height yields infinity or NaN rather than an exception.
            aspectRatio = (remoteConfig.getWidth() * 1.0f) / (remoteConfig.getHeight());
            DisplayHelper.getInstance().setConfig(remoteConfig);
            int realScreenWidth = DisplayHelper.getInstance().getWidth();
            int realScreenHeight = DisplayHelper.getInstance().getHeight();
            // Sets the content to the target size first, so the animation below starts from that
            // size.
            setSinkWindowSize(realScreenWidth, realScreenHeight);
            animateSize(realScreenWidth, realScreenHeight, true);
            Mirror.getInstance().getWindowManager().updateViewLayout(container, layoutParams);
        });
    }

    @Override
    public void onRemoteStateChanged(boolean isScreenOff, int state) {

    }

    @Override
    public void onGestureEnd() {
        sinkConnection.refresh();
    }

    @Override
    public void onMirrorConnected() {
        Logger
            .info(TAG, "onMirrorConnected deviceId: " + deviceId + " , hashCode: " + hashCode());
        RemoteSessionHelper.updateSession(deviceId, displayId, null, null, true, false, null);
    }

    @Override
    public void onMirrorDisconnected() {
        Logger
            .info(TAG, "onMirrorDisconnected deviceId: " + deviceId + " , hashCode: " + hashCode());
    }

    @Override
    public void onMirrorFailed() {
        Logger.info(TAG, "onMirrorFailed deviceId: " + deviceId + " , hashCode: " + hashCode());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info(TAG, "onConfigurationChanged configuration: " + newConfig);
        // Recomputes the layout for the new orientation and insets.
        boolean isCurrentGestureNav = ScreenUtils.isGestureNavigation();
        if (isGestureNav != isCurrentGestureNav) {
            isGestureNav = isCurrentGestureNav;
        }
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? true
            : false;
        updateLayoutSize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The receiver registered by showMirror goes when the window is removed.
        Mirror.getInstance().unregisterReceiver(receiver);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        setFocusableFlag(true);
        return super.onInterceptTouchEvent(event);
    }

    public ViewGroup getContainer() {
        return container;
    }

    public boolean setTouchEnabled(boolean isTouchEnabled) {
        this.isTouchEnabled = isTouchEnabled;
        return isTouchEnabled;
    }

    public float getPositionRatio() {
        return positionRatio;
    }

    public int getTopBound() {
        return topBound;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getBottomBound() {
        return bottomBound;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getEdgeMargin() {
        return edgeMargin;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public int getLastX() {
        return lastX;
    }

    public int getLastY() {
        return lastY;
    }

    public boolean isCentered() {
        return isCentered;
    }

    public boolean isLeftSide() {
        return isLeftSide;
    }

    public int getShadowWidth() {
        return shadowWidth;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return layoutParams;
    }

}
