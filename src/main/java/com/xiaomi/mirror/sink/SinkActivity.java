/*
 * Hosts one mirrored SinkView inside a rounded container and card, with a mask view, a loading
 * layout and an optional gesture guide. onCreate borrows the SinkView from the shared
 * SinkViewController, registers this activity with the controller and wires config, icon, keyboard
 * and touch listeners, and onDestroy unhooks them. Config updates from the SinkView re-lay out and
 * restyle the screen, keyboard heights lift a spacer view, and touches go first to a ViewResizer
 * whose SinkGestureHandler callbacks drive the public members here. applyWindowBounds animates the
 * card to a smaller size and passes that size to SinkViewController.schedulePendingSinkWindow.
 */
package com.xiaomi.mirror.sink;

import android.animation.LayoutTransition;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.widget.GestureGuideLayout;
import com.xiaomi.mirror.widget.LoadingLayout;
import com.xiaomi.mirror.widget.MirrorMaskView;

import app.mirror.share.DeviceDisplay;
import app.mirror.share.SinkConfig;

import app.mirror.util.AnimUtils;
import app.mirror.util.BitmapEffects;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.KeyboardCompatUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.WallpaperUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.listener.TransitionListener;
import miuix.appcompat.app.AppCompatActivity;

public class SinkActivity extends AppCompatActivity implements SinkViewController.LoadingCallback {
    private static final String TAG = "SinkActivity";
    /**
     * Passed to the mask and loading hide animations, and used as the delay before the
     * start-from-window steps run.
     */
    private static final int ANIM_DURATION_MS = 300;
    /**
     * After this many milliseconds without a loading callback, hideLoadingTask hides the loading
     * layout and shows the abort state.
     */
    private static final int LOADING_TIMEOUT_MS = 15000;
    /**
     * A drag must move more than this on either axis, as reported by ViewResizer.getDelta, before
     * autoSwitchWindow applies window bounds.
     */
    private static final int AUTO_SWITCH_THRESHOLD = 300;
    /**
     * Upper bound, in dp, for the spacer height set from the keyboard height.
     */
    private static final int DELAY_MAX_DP = 75;

    public ConstraintLayout rootLayout;
    public FrameLayout container;
    public SinkView sinkView;

    public View closeButton;
    public View minimizeButton;
    public MirrorMaskView maskView;
    public LoadingLayout loadingLayout;
    public GestureGuideLayout gestureGuideLayout;
    public CardView cardView;
    public View spacerView;
    public KeyguardManager keyguardManager;

    /**
     * Read from the intent; the value "startFromWindow" skips the loading layout and starts with
     * the mask shown.
     */
    public String startFlag;
    public String deviceId;
    /**
     * Holds the last DeviceUtils2.isDarkMode() result; onConfigurationChanged compares against it
     * to decide whether to restyle the mask.
     */
    public boolean lastLandscape;
    /**
     * Both minimums are refreshed by updateDeviceSizeValues and read by applyWindowBounds; they
     * stay 0 when alwaysSupported is false.
     */
    public int minWindowWidth;
    public int minWindowHeight;
    public int cardMargin;

    /**
     * Cleared by the minimize button so that keyboard changes stop resizing the spacer while the
     * window switch runs.
     */
    public boolean windowEnabled = true;
    public ViewResizer windowController;
    public KeyboardHeightObserver scaleController;
    public LayoutTransition layoutTransition;

    /**
     * Posted with LOADING_TIMEOUT_MS in onCreate; cancelHideLoadingTask removes it from the main
     * handler and nulls it, so it runs at most once.
     */
    public Runnable hideLoadingTask;
    /**
     * Copy of the previous SinkView config, compared against each new config and overwritten at
     * the end of the config listener.
     */
    public SinkConfig lastConfig;

    /**
     * Raises the spacer to the keyboard height when the keyboard shows and drops it to 0 when it
     * hides, but only while isSwitchAllowed holds.
     */
    public final KeyboardHeightObserver.KeyboardListener switchListener =
            new KeyboardHeightObserver.KeyboardListener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
            if (!isSwitchAllowed()) {
                return;
            }
            applySinkHeight(keyboardHeight);
        }

        @Override
        public void onKeyboardHidden() {
            if (!isSwitchAllowed()) {
                return;
            }
            applySinkHeight(0);
        }
    };

    /**
     * True only when no hardware keyboard is present and windowEnabled is still set.
     */
    public final boolean isSwitchAllowed() {
        return !DeviceUtils2.isHardKeyboard() && windowEnabled;
    }

    /**
     * Decides at the end of a drag whether to snap into window bounds or let the resizer finish in
     * place.
     */
    public final void autoSwitchWindow() {
        boolean showWindowRight = false;
        int[] delta = windowController.getDelta();
        if (delta[0] > 0) {
            showWindowRight = true;
        }

        // For example, delta {350, -20} exceeds the threshold and, since 350 > 0, snaps to the
        // right side; {-10, 400} snaps to the left; {-250, 120} calls finishResize.
        if (Math.abs(delta[0]) > AUTO_SWITCH_THRESHOLD || Math.abs(delta[1]) > AUTO_SWITCH_THRESHOLD) {
            applyWindowBounds(showWindowRight, true);
        } else {
            windowController.finishResize();
        }
    }

    /**
     * Builds the mask background from a captured screen bitmap: optionally centres it on a
     * full-screen canvas, darkens it against the background color, blurs it and sets it on
     * maskView.
     */
    public final void setBackgroundBitmap(Bitmap screenBitmap) {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        Bitmap finalBitmap = screenBitmap;
        // Default screens and landscape get a full-screen bitmap filled with the background color
        // so the capture sits centred instead of being stretched.
        if (sinkView.getConfig().isDefaultScreen() || isLandscape) {
            finalBitmap = Bitmap.createBitmap(DeviceUtils2.getScreenWidthReal(this),
                    DeviceUtils2.getScreenHeightReal(this),
                    Bitmap.Config.ARGB_8888
            );
            finalBitmap.eraseColor(getColor(R.color.mirror_colorScreenBackground));
            Canvas canvas = new Canvas(finalBitmap);
            ViewGroup.LayoutParams layoutParams = sinkView.getLayoutParams();
            // Offsets centre the capture using the sink view's layout size; a 1080x2400 screen and
            // 1000x2200 params give offsets 40 and 100.
            int offsetX = (finalBitmap.getWidth() - layoutParams.width) / 2;
            int offsetY = (finalBitmap.getHeight() - layoutParams.height) / 2;
            canvas.drawBitmap(finalBitmap, 0, 0, null);
            canvas.drawBitmap(screenBitmap, offsetX, offsetY, null);
            canvas.save();
        }

        // The filter runs on both paths, so the blurred result is always darkened toward
        // mirror_colorScreenBackground.
        finalBitmap = WallpaperUtils.applyColorFilter(finalBitmap,
                getColor(R.color.mirror_colorScreenBackground), PorterDuff.Mode.DARKEN);
        finalBitmap = BitmapEffects.blurBitmap(Mirror.getApp(), finalBitmap, 25, 10);
        Drawable background = new BitmapDrawable(finalBitmap);
        maskView.setBackground(background);
    }

    /**
     * Applies the cached lastLandscape value to the mask; does nothing before maskView is bound.
     */
    public final void updateMaskState() {
        if (maskView != null) {
            maskView.setDarkMode(lastLandscape);
        }
    }

    /**
     * Re-lays out the sink view; with showScreenFrame it also adds the frame foreground and
     * animates the change with layoutTransition, which must already exist.
     */
    public final void relayoutSinkView(boolean showScreenFrame) {
        MirrorLogger.debug3(TAG, "relayoutSinkView " + showScreenFrame);
        if (showScreenFrame) {
            container.setForeground(AppCompatResources.getDrawable(this,
                    R.drawable.mirror_screen_frame_bg));
            // The transition is attached to rootLayout only for this relayout; the listener below
            // detaches it once it ends.
            rootLayout.setLayoutTransition(layoutTransition);
            layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container,
                                            View view, int transitionType) {
                    SinkActivity.this.container.setSelected(true);
                    MirrorLogger.debug3(TAG, "relayoutSinkView start anim");
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container,
                                          View view, int transitionType) {
                    SinkActivity.this.container.setSelected(false);
                    // The listener removes itself and clears the root's transition so later layout
                    // changes are not animated and listeners do not pile up.
                    layoutTransition.removeTransitionListener(this);
                    rootLayout.setLayoutTransition(null);
                    MirrorLogger.debug3(TAG, "relayoutSinkView end anim");
                }
            });
        }
        // Called on both paths, so a plain relayout happens even without the frame animation.
        sinkView.updateLayoutParams(false);
    }

    /**
     * Safe to call repeatedly: once the task is nulled, later calls do nothing.
     */
    public final void cancelHideLoadingTask() {
        if (hideLoadingTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(hideLoadingTask);
            hideLoadingTask = null;
        }
    }

    /**
     * Copies the device profile's minimum size into the resizer; the minimum height adds the
     * system top and bottom values so it matches the height used in applyWindowBounds.
     */
    public final void updateDeviceSizeValues() {
        if (!DeviceUtils2.alwaysSupported()) {
            return;
        }
        int systemTopDp = sinkView.getDeviceProfile().systemTop;
        int systemBottomDp = sinkView.getDeviceProfile().systemBottom;
        minWindowWidth = sinkView.getDeviceProfile().minWidth;
        minWindowHeight = sinkView.getDeviceProfile()
                .minHeight + systemBottomDp + systemTopDp;
        windowController.setMinWidth(minWindowWidth);
        windowController.setMinHeight(minWindowHeight);
    }

    /**
     * Switches the window to the wide color gamut on the main thread; SinkView calls it through
     * the listener set in onCreate.
     */
    public void requestColorMode() {
        Mirror.runOnMainThread(() -> getWindow().setColorMode(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT));
    }

    /**
     * Clips the view to a rounded rectangle; the outline reads the view's current size each time,
     * so it follows later resizes, and a radius of 0 gives square corners.
     */
    public final void applyOutlineRadius(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, v.getWidth(), v.getHeight()), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * The preference check and setIsFirstGuideScale make the guide show once; it relies on
     * gestureGuideLayout having been inflated in onCreate under the same preference.
     */
    public final void showGestureGuideIfNeeded() {
        if (SharedPreferencesUtils.isFirstGuideScale(Mirror.getApp())) {
            gestureGuideLayout.startGuide();
            gestureGuideLayout.setVisibility(View.VISIBLE);
            SharedPreferencesUtils.setIsFirstGuideScale(Mirror.getApp());
        }
    }

    /**
     * Sets the spacer height from a keyboard height, capped at DELAY_MAX_DP, then refreshes the
     * touch regions.
     */
    public final void applySinkHeight(int targetHeight) {
        int maxDelayPx = DeviceUtils2.dpToPx(Mirror.getApp(), DELAY_MAX_DP);
        // If 75 dp is 150 px, a 900 px keyboard height yields 150.
        if (targetHeight > maxDelayPx) {
            targetHeight = maxDelayPx;
        }
        // A height of 0 is applied at once without animation, and the touch regions are updated
        // right away.
        if (targetHeight == 0) {
            spacerView.getLayoutParams().height = targetHeight;
            spacerView.requestLayout();
            updateTouchRegions();
            return;
        }
        // Non-zero heights always animate from 0, and the touch regions are updated only once the
        // animation reports completion.
        AnimUtils.animateHeight(spacerView, 0, targetHeight,
                new AnimUtils.CompleteOnCancelListener() {
                    @Override
                    public void onComplete(Object param) {
                        updateTouchRegions();
                    }
                });
    }

    /**
     * Drops the pending timeout and does at once what hideLoadingTask would do: hide the loading
     * layout and show the abort state.
     */
    @Override
    public void onLoadingStart() {
        cancelHideLoadingTask();
        Mirror.runOnMainThread(() -> {
            loadingLayout.setVisibility(View.GONE);
            if (sinkView != null) {
                sinkView.showAbort();
            }
        });
    }

    /**
     * Computes the target card size, places it at the left or right edge, animates the resizer
     * there and schedules the pending sink window with that size.
     */
    public final void applyWindowBounds(boolean isShowWindowRight, boolean isDragEndAnim) {
        int cardViewHeight = cardView.getLayoutParams().height;
        int cardViewWidth = cardView.getLayoutParams().width;
        int systemTopDp = sinkView.getDeviceProfile().systemTop;
        int systemBottomDp = sinkView.getDeviceProfile().systemBottom;
        int originWidth = sinkView.getDeviceProfile().width;
        // The device height includes the system top and bottom values, matching minWindowHeight.
        int originHeight = sinkView.getDeviceProfile().height + systemTopDp + systemBottomDp;
        int resultWidth = originWidth;
        int resultHeight = originHeight;
        // Only the drag-end path adapts the size: with a 1080x2400 origin (ratio 0.45) and
        // minWindowHeight 800, a 1200 px card becomes 540x1200, and a 700 px card becomes the
        // minimum size.
        if (isDragEndAnim) {
            float ratio = originWidth / (originHeight * 1.0f);
            if (cardViewHeight < originHeight && cardViewHeight > minWindowHeight) {
                resultWidth = (int) (cardViewHeight * ratio);
                resultHeight = cardViewHeight;
            } else if (cardViewHeight < minWindowHeight || cardViewWidth < minWindowWidth) {
                resultHeight = minWindowHeight;
                resultWidth = minWindowWidth;
            }
        }

        // The left edge is 0 for the left side, or the screen width minus the window width for the
        // right side.
        int left = 0;
        if (isShowWindowRight) {
            left = DeviceUtils2.getScreenWidthReal(SinkActivity.this) - resultWidth;
        }
        // Widens the bounds by what the card's scale removes and shifts left and top by half of
        // it; width 800 at scale 0.5 gives offsetX 400, left reduced by 200 and right set to 1200.
        int offsetX = (int) (resultWidth * (1 - cardView.getScaleX()));
        int offsetY = (int) (resultHeight * (1 - cardView.getScaleY()));
        left -= offsetX / 2;
        int top = 0 - offsetY / 2;
        int right = offsetX + resultWidth;
        int bottom = offsetY + resultHeight;
        MirrorLogger.debug3("switchToWindow size -> ", ", showWindowRight=" + isShowWindowRight
                + ", isDragEnd=" + isDragEndAnim + ", windowWidth = " + resultWidth
                + ", windowHeight = " + resultHeight);
        windowController.animateToBounds(left, top, right, bottom);
        // The side flag is inverted here, so a right-side window is passed as false.
        SinkViewController.getInstance().schedulePendingSinkWindow(deviceId,
                !isShowWindowRight, resultWidth, resultHeight);
    }

    /**
     * Re-anchors the minimize button, and without alwaysSupported the close button too, to the
     * container, beside it in landscape and above it in portrait.
     */
    public final void updateLayoutConstraints(boolean isLandscape) {
        ConstraintLayout.LayoutParams minimizeLayoutParams =
                (ConstraintLayout.LayoutParams) minimizeButton.getLayoutParams();
        // reset() clears the old constraints; -1 is ConstraintLayout's UNSET, which removes the
        // opposite anchors left over from the other orientation.
        minimizeLayoutParams.reset();
        if (isLandscape) {
            minimizeLayoutParams.startToEnd = R.id.container;
            minimizeLayoutParams.topToTop = R.id.container;
            minimizeLayoutParams.endToEnd = -1;
            minimizeLayoutParams.bottomToTop = -1;
            minimizeLayoutParams.setMargins(45, 0, 45, 0);
        } else {
            minimizeLayoutParams.endToEnd = R.id.container;
            minimizeLayoutParams.bottomToTop = R.id.container;
            minimizeLayoutParams.startToEnd = -1;
            minimizeLayoutParams.topToTop = -1;
            minimizeLayoutParams.setMargins(0, 0, 0, 45);
        }
        minimizeLayoutParams.endToStart = -1;
        minimizeButton.setLayoutParams(minimizeLayoutParams);

        // With alwaysSupported the close button is never looked up in onCreate, so the method must
        // stop before touching it.
        if (DeviceUtils2.alwaysSupported()) {
            return;
        }

        ConstraintLayout.LayoutParams closeLayoutParams =
                (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        closeLayoutParams.reset();
        if (isLandscape) {
            closeLayoutParams.startToEnd = R.id.container;
            closeLayoutParams.topToBottom = R.id.minimize_badge;
            closeLayoutParams.endToStart = -1;
            closeLayoutParams.endToEnd = -1;
            closeLayoutParams.bottomToTop = -1;
            closeLayoutParams.setMargins(45, 45, 45, 0);
        } else {
            closeLayoutParams.endToEnd = R.id.container;
            closeLayoutParams.bottomToTop = R.id.container;
            closeLayoutParams.startToEnd = -1;
            closeLayoutParams.topToTop = -1;
            closeLayoutParams.topToBottom = -1;
            closeLayoutParams.setMargins(0, 0, 0, 45);
            // In portrait the close button takes the container's end corner, so minimize moves to
            // the close button's start side.
            minimizeLayoutParams.endToEnd = -1;
            minimizeLayoutParams.endToStart = R.id.close_badge;
            minimizeLayoutParams.setMargins(0, 0, 45, 45);
        }

        closeButton.setLayoutParams(closeLayoutParams);
        minimizeButton.setLayoutParams(minimizeLayoutParams);
    }

    /**
     * Locks the activity to sensor landscape or releases the lock, and sets the button visibility
     * for the mode.
     */
    public final void updateForceLandscape(boolean isForce) {
        MirrorLogger.debug3(TAG, "updateForceLandscape," + isForce);
        if (isForce) {
            // The orientation is requested only when it differs from the current request.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            minimizeButton.setVisibility(View.GONE);
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            minimizeButton.setVisibility(sinkView.getConfig().isDefaultScreen()
                    ? View.VISIBLE : View.GONE);
        }
        // Without alwaysSupported both buttons stay visible whatever the mode.
        if (!DeviceUtils2.alwaysSupported()) {
            minimizeButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds four touch rectangles in the bottom corners, each corner having a tall 100x200 and a
     * wide 200x100 one, and hands them to the resizer; only with alwaysSupported.
     */
    public final void updateTouchRegions() {
        if (!DeviceUtils2.alwaysSupported()) {
            return;
        }
        // Bottom corner regions, lifted by the keyboard height, handed to the window controller
        List<Rect> rects = new ArrayList<>();
        int screenWidth = DeviceUtils2.getScreenWidthReal(this);
        int screenHeight = DeviceUtils2.getScreenHeightReal(this);
        int keyboardOffset = 0;
        if (scaleController != null) {
            keyboardOffset = scaleController.getKeyboardHeight();
        }

        // The keyboard height lifts only the top edge: on a 1080x2400 screen with a 300 px
        // keyboard this rect is (980, 1900, 1080, 2400).
        Rect bottomRightRect = new Rect(
                screenWidth - 100,
                screenHeight - 200 - keyboardOffset,
                screenWidth,
                screenHeight
        );
        rects.add(bottomRightRect);

        // The wide rectangle reaches one pixel past the screen height; with the same numbers it is
        // (880, 2000, 1080, 2401).
        Rect bottomRightRect_extend = new Rect(
                screenWidth - 200,
                screenHeight - 100 - keyboardOffset,
                screenWidth,
                screenHeight + 1
        );
        rects.add(bottomRightRect_extend);

        Rect bottomLeftRect = new Rect(0,
                screenHeight - 200 - keyboardOffset,
                100,
                screenHeight
        );
        rects.add(bottomLeftRect);

        Rect bottomLeftRect_extend = new Rect(0,
                screenHeight - 100 - keyboardOffset,
                200,
                screenHeight + 1
        );
        rects.add(bottomLeftRect_extend);

        if (windowController != null) {
            windowController.setTouchRects(rects);
        }
    }

    /**
     * A null or recycled icon leaves the mask's current icon, but the title is always set while
     * maskView exists.
     */
    public final void setIconAndTitle(Bitmap appIcon, String title) {
        if (maskView != null) {
            if (appIcon != null && !appIcon.isRecycled()) {
                maskView.setIcon(appIcon);
            }
            maskView.setTitle(title);
        }
    }

    /**
     * Fades the mask in without delay or out with ANIM_DURATION_MS, passing the listener to the
     * animation.
     */
    public final void animateMaskViewVisibility(boolean isViewShow, TransitionListener listener) {
        if (isViewShow) {
            // If the mask is already visible no animation starts, so the listener is not called.
            if (maskView.getVisibility() == View.VISIBLE) {
                return;
            }
            AnimUtils.showWithDelay(maskView, 0, listener);
        } else {
            AnimUtils.hideWithDelay(maskView, ANIM_DURATION_MS, listener);
        }
    }

    /**
     * Loads the preview bitmap and display name for the screen, then uses them both for the
     * recents entry and for the mask icon and title.
     */
    public final void updateTaskDescription(int screenId) {
        Bitmap icon = DeviceDisplay.loadPreview(deviceId, screenId);
        String label = DeviceDisplay.getDisplayName(deviceId, screenId);

        ActivityManager.TaskDescription taskDescription =
                new ActivityManager.TaskDescription(label, icon);
        setTaskDescription(taskDescription);
        setIconAndTitle(icon, label);
    }

    /**
     * Pins the container to all four sides of the root by writing into its current layout params.
     */
    public final void resetContainerConstraints() {
        ConstraintLayout.LayoutParams subScreenLayoutParams =
                (ConstraintLayout.LayoutParams) container.getLayoutParams();
        subScreenLayoutParams.startToStart = R.id.root_view;
        subScreenLayoutParams.endToEnd = R.id.root_view;
        subScreenLayoutParams.topToTop = R.id.root_view;
        subScreenLayoutParams.bottomToBottom = R.id.root_view;
    }

    /**
     * While loading is visible touches skip the resizer; otherwise the resizer sees each event
     * first and a consumed event never reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return super.dispatchTouchEvent(ev);
        } else {
            boolean isWindowConsumed = windowController.onTouch(ev);
            if (isWindowConsumed) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * The start-from-window path hid the loading layout in onCreate, so only the other path fades
     * it out, then drops the timeout and offers the guide.
     */
    @Override
    public void onLoadingEnd() {
        if (!"startFromWindow".equals(startFlag)) {
            AnimUtils.hideWithDelay(loadingLayout, ANIM_DURATION_MS,
                    new AnimUtils.CompleteOnCancelListener() {
                        @Override
                        public void onComplete(Object param) {
                            loadingLayout.setVisibility(View.GONE);
                            cancelHideLoadingTask();
                            showGestureGuideIfNeeded();
                        }
                    });
        }
    }

    /**
     * Any finish, including the one from FinishAnimationListener, also removes the task from
     * recents.
     */
    @Override
    public void finish() {
        MirrorLogger.debug3(TAG, "finish");
        finishAndRemoveTask();
    }

    /**
     * Diffs against the stored snapshot, then reloads the device profile when needed, restyles the
     * mask and re-lays out buttons, secure lock view and touch regions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int diff = newConfig.diff(lastConfiguration);
        // Only the screen size and the window configuration changed
        if (diff == 536871936) {
            // This branch returns before lastConfiguration is updated, so the next change is still
            // diffed against the older snapshot.
            super.onConfigurationChanged(newConfig);
            SinkViewController.getInstance().dismissSinkWindow();
            return;
        }

        // An orientation or screen-size change reloads the device profile with the same type and
        // re-pins the container.
        if ((diff & (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE)) != 0) {
            sinkView.updateDeviceProfile(sinkView.getDeviceProfile().type);
            resetContainerConstraints();
        }

        // Storing the new values makes the next callback diff against this configuration.
        lastConfiguration.setTo(newConfig);
        super.onConfigurationChanged(newConfig);
        // The mask is restyled only when the dark-mode result flips.
        if (DeviceUtils2.isDarkMode() != lastLandscape) {
            lastLandscape = DeviceUtils2.isDarkMode();
            updateMaskState();
        }

        relayoutSinkView(false);
        updateLayoutConstraints(sinkView.isLandscapeFit());
        sinkView.setLockViewEnabled(DeviceUtils2.isDarkMode());
        updateTouchRegions();
    }

    /**
     * Snapshot of the last handled configuration; created in onCreate and read by
     * onConfigurationChanged.
     */
    public Configuration lastConfiguration;

    /**
     * Binds the views, borrows and attaches the shared SinkView, registers listeners and the
     * resizer, then chooses the loading or start-from-window path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate; onResume uses it to request keyguard dismissal.
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        super.onCreate(savedInstanceState);
        // A copy, so later diffs compare against the values at creation rather than the live
        // configuration.
        lastConfiguration = new Configuration(getResources().getConfiguration());

        Intent intent = getIntent();
        if (intent != null) {
            startFlag = intent.getStringExtra("startFlag");
            deviceId = intent.getStringExtra("mirror:device_id");
        }

        setContentView(R.layout.activity_sink_window);
        container = findViewById(R.id.container);
        maskView = findViewById(R.id.mirror_mask_view);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingLayout.setup(false, deviceId);

        cardView = findViewById(R.id.card);
        spacerView = findViewById(R.id.spacer);
        rootLayout = findViewById(R.id.root_view);
        applyOutlineRadius(container, 22);
        sinkView = SinkViewController.getInstance()
                .obtainSinkView(this, deviceId, 11, this);
        sinkView.setSubScreen(true);
        sinkView.setColorGmtLister(this::requestColorMode);
        // The SinkView comes from the shared controller and may still be in another parent;
        // ViewGroup.addView throws if a child already has one, so it is detached first.
        ViewGroup sinkParent = (ViewGroup) sinkView.getParent();
        if (sinkParent != null) {
            int index = sinkParent.indexOfChild(sinkView);
            if (index != -1) {
                sinkParent.removeViewAt(index);
            }
        }
        container.addView(sinkView);
        relayoutSinkView(false);

        minimizeButton = findViewById(R.id.minimize_badge);
        // Seeds the dark-mode cache and the last config so the first config update compares
        // against current values.
        lastLandscape = DeviceUtils2.isDarkMode();
        lastConfig = new SinkConfig(sinkView.getConfig());
        // Clearing windowEnabled stops keyboard-driven spacer changes; once the mask shows,
        // WindowSwitchListener zeroes the spacer and applies right-side bounds.
        minimizeButton.setOnClickListener(view -> {
            SinkActivity.this.windowEnabled = false;
            animateMaskViewVisibility(true, new WindowSwitchListener(SinkActivity.this));
        });
        // The close button is bound only here, and every later use of it sits behind the same
        // alwaysSupported check.
        if (!DeviceUtils2.alwaysSupported()) {
            closeButton = findViewById(R.id.close_badge);
            closeButton.setOnClickListener(view -> {
                MirrorLogger.debug3(TAG, "full screen close click");
                SinkActivity.this.finish();
            });
        }

        // The guide is inflated only on the first run; otherwise gestureGuideLayout stays null,
        // which SinkGestureHandler checks.
        if (SharedPreferencesUtils.isFirstGuideScale(Mirror.getApp())) {
            ViewStub viewStub = findViewById(R.id.gesture_guide_stub);
            gestureGuideLayout = (GestureGuideLayout) viewStub.inflate();
            gestureGuideLayout.setVisibility(View.GONE);
        }

        // Timeout action for a load that never reports; posted below on the non-window path.
        hideLoadingTask = () -> {
            loadingLayout.setVisibility(View.GONE);
            if (sinkView != null) {
                sinkView.showAbort();
            }
        };

        // Registered here and cleared in onDestroy.
        SinkViewController.getInstance().setSinkActivity(this);
        // Paired with the matching false call in onDestroy.
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getApp(), true, 2);

        // Runs for each SinkView config update; ignored once the activity is finishing or sinkView
        // has been nulled.
        sinkView.setConfigListener((config, isChanged) -> {
            if (SinkActivity.this.isFinishing() || sinkView == null) {
                return;
            }

            MirrorLogger.debug3(TAG, "handle configChanged");
            // Non-default screens hide the system UI unless SystemUtils.getForceFsgNavBar reports
            // true, the same check onResume makes.
            if (!sinkView.getConfig().isDefaultScreen()
                    && !SystemUtils.getForceFsgNavBar(Mirror.getApp().getContentResolver())) {
                DeviceUtils2.hideSystemUi(SinkActivity.this);
            }
            updateDeviceSizeValues();
            resetContainerConstraints();
            animateMaskViewVisibility(false, null);

            // getBlurredWallpaper runs inside Mirror.runNamedTask, and the result is posted to the
            // main handler before it touches rootLayout.
            Mirror.runNamedTask("SinkActCreate", () -> {
                MirrorLogger.debug3(TAG, "get rootBackground");
                BitmapDrawable rootBackground = WallpaperUtils.getBlurredWallpaper();
                MirrorLogger.debug3(TAG, "set rootBackground");
                Mirror.getApp().getMainHandler().post(() -> {
                    rootLayout.setBackground(rootBackground);
                });
            });

            // Forces landscape for a landscape config, or for a screen that is neither wide-aspect
            // nor the default one.
            updateForceLandscape(
                    config.isLandscape
                            || (!config.isWideAspect() && !config.isDefaultScreen())
            );

            // The frame animation shows only for a size change within the same aspect class and
            // once a previous size exists: 1080x2400 to 1080x2340, both non-wide, sets it; a zero
            // previous size does not.
            boolean showScreenFrame = false;
            if (lastConfig.width != 0 && lastConfig.height != 0) {
                boolean changeAspect = config.isWideAspect() != lastConfig.isWideAspect();
                if (!changeAspect && (config.width != lastConfig.width
                        || config.height != lastConfig.height)) {
                    showScreenFrame = true;
                }
            }

            relayoutSinkView(showScreenFrame);
            updateLayoutConstraints(sinkView.isLandscapeFit());
            // Secure content sets FLAG_SECURE, which keeps the window out of screenshots; each
            // update sets or clears it, so turning secure off removes it again.
            if (config.secure) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

            // A change of aspect class flashes the mask and hides it again after 1800 ms.
            if (config.isWideAspect() != lastConfig.isWideAspect()) {
                animateMaskViewVisibility(true, null);
                Mirror.getApp().getMainHandler().postDelayed(() -> {
                    MirrorLogger.debug3(TAG, "updateMaskView");
                    animateMaskViewVisibility(false, null);
                }, 1800L);
            }

            // Copied last so that every comparison above used the previous values.
            lastConfig.copyFrom(config);
            MirrorLogger.debug3(TAG, "end configChanged");
        });

        updateLayoutConstraints(sinkView.isLandscapeFit());
        Resources res = getResources();
        cardMargin = res.getDimensionPixelSize(R.dimen.card_margin);
        // The resizer handles touches on the card; SinkGestureHandler turns its callbacks into
        // calls on this activity.
        windowController = new ViewResizer(cardView);
        windowController.setCallback(new SinkGestureHandler(this));

        // Starting from a window begins with the mask shown and fades it after ANIM_DURATION_MS;
        // otherwise loading is shown with the timeout armed.
        if ("startFromWindow".equals(startFlag)) {
            maskView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            resetContainerConstraints();
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                animateMaskViewVisibility(false, null);
            }, ANIM_DURATION_MS);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            Mirror.getApp().getMainHandler().postDelayed(hideLoadingTask, LOADING_TIMEOUT_MS);
            maskView.setVisibility(View.GONE);
        }

        // Later icon updates refresh the task description through the same method.
        sinkView.setAppIconListener(SinkActivity.this::updateTaskDescription);
        updateTaskDescription(sinkView.getConfig().screenId);
        DeviceUtils2.setLayoutHideNavigation(this);
        updateTaskDescription(sinkView.getScreenId());

        // Watches keyboard height on the card, feeding switchListener; updateTouchRegions and
        // ScaleEndListener read its current height.
        scaleController = new KeyboardHeightObserver(cardView);
        scaleController.addListener(switchListener);
        updateTouchRegions();

        // Only CHANGING is animated, so relayoutSinkView(true) animates size changes, not views
        // appearing or disappearing.
        layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * Detaches this activity from the shared SinkView and controller, releases keyboard mode and
     * the resizer.
     */
    @Override
    public void onDestroy() {
        MirrorLogger.info3(TAG, "onDestroy");
        super.onDestroy();
        DeviceUtils2.setImeMode(false);
        container.removeAllViewsInLayout();
        cancelHideLoadingTask();
        // The SinkView is held by the shared controller, so its listeners are cleared before the
        // reference is dropped to stop callbacks into this activity.
        sinkView.setConfigListener(null);
        sinkView.setAppIconListener(null);
        sinkView.setColorGmtLister(null);
        sinkView = null;
        SinkViewController.getInstance().setSinkActivity(null);
        scaleController.removeListener(switchListener);
        scaleController.detach();
        KeyboardCompatUtils.setFloatKeyboardMode(Mirror.getApp(), false, 2);
        // Checked because windowController is set to null after release.
        if (windowController != null) {
            windowController.release();
            windowController = null;
        }
    }

    /**
     * Back is sent to the sink view as a down then up pair; super is skipped for this key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            sinkView.sendDisplayState(KeyEvent.KEYCODE_BACK, true);
            sinkView.sendDisplayState(KeyEvent.KEYCODE_BACK, false);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks to dismiss a locked keyguard before resuming, then repeats the system UI and
     * start-from-window setup.
     */
    @Override
    public void onResume() {
        if (keyguardManager.isKeyguardLocked()) {
            keyguardManager.requestDismissKeyguard(this, null);
        }

        super.onResume();
        if (!sinkView.getConfig().isDefaultScreen()
                && !SystemUtils.getForceFsgNavBar(Mirror.getApp().getContentResolver())) {
            DeviceUtils2.hideSystemUi(SinkActivity.this);
        }

        // Deferred by ANIM_DURATION_MS to match the mask fade started in onCreate.
        if (TextUtils.equals(startFlag, "startFromWindow")) {
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                // The activity may be destroyed during the delay, and onDestroy nulls sinkView.
                if (sinkView == null) {
                    return;
                }
                updateForceLandscape(
                        sinkView.getConfig().isLandscape
                                || (!sinkView.getConfig().isWideAspect()
                                && !sinkView.getConfig().isDefaultScreen())
                );

                Mirror.runNamedTask("SinkActResume", () -> {
                    BitmapDrawable rootBackground = WallpaperUtils.getBlurredWallpaper();
                    Mirror.getApp().getMainHandler().post(() -> {
                        rootLayout.setBackground(rootBackground);
                    });
                });
                showGestureGuideIfNeeded();
            }, ANIM_DURATION_MS);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
