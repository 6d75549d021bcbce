/*
 * Shows a peer device's mirrored main screen full-window on this phone. It moves a shared
 * SinkView, obtained from SinkViewController, into its own layout and reacts to connection,
 * permission, config and icon callbacks by overlaying status masks, which are tracked as string
 * tags on the SinkView. Those tags drive orientation and system bars: showing any mask forces
 * portrait and shows the bars, and clearing the last mask other than Resize restores the
 * orientation that matches the remote config. Remote size changes go through onConfig, then
 * relayout, then a posted applySinkLayout that sizes the SinkView with computeLayout. A trust
 * layer reacts to the peer's keyguard state and reapplies FLAG_SECURE from the sink config. The
 * activity finishes as soon as it stops.
 */
package com.xiaomi.mirror.sink;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;
import com.xiaomi.mirror.trust.widget.SinkTrustAuthView;
import com.xiaomi.mirror.widget.MirrorMaskView;
import com.xiaomi.mirror.widget.MirrorUniMaskView;

import app.authui.TrustGuideDialog;
import app.common.ErrorCodeUtils;
import app.message3.LyraUtils;
import app.mirror.share.DeviceDisplay;
import app.mirror.share.SinkConfig;
import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.SystemUtils;
import app.synergy4.DeviceStatusManager;

import mirror.display.DisplayConfig;
import mirror.display.DisplayHelper;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Implements the loading, config, gamut and icon callbacks of SinkView and SinkViewController,
 * plus AuthPeer, so the trust manager can use this activity as the local authentication side.
 */
public class PhoneMainMirrorActivity extends AppCompatActivity implements SinkViewController.LoadingCallback, SinkView.ConfigListener, SinkView.GamutListener, SinkView.AppIconListener, AuthPeer {
    public ImageView closeButton;
    public ConstraintLayout rootLayout;
    public View contentLayout;
    public MirrorUniMaskView permissionMask;
    public MirrorUniMaskView disconnectedMask;
    public MirrorUniMaskView connectFailMask;
    public MirrorUniMaskView loadingMask;
    public MirrorUniMaskView notSupportMask;
    public MirrorMaskView maskView;
    public View touchArea;
    public View leftTouchArea;
    public View rightTouchArea;
    /**
     * True when DisplayHelper reports adjustable-display support; only then can the navigation bar
     * be hidden and back be forwarded to the peer.
     */
    public boolean fullScreenNavigation;
    public String deviceId;
    public int sourceFrom;
    public SinkView sinkView;
    public SinkTrustAuthView trustAuthView;
    /**
     * Shows the connect-fail mask when loading has not finished within 15 s of showLoadingMask;
     * hideLoadingMask cancels it.
     */
    public Runnable timeoutRunnable;
    /**
     * Runs 1500 ms after a remote size change to remove the Resize mask and its overlay, then
     * recomputes bar visibility.
     */
    public Runnable resizeRunnable;
    public RemoteTrustEventImpl authHelper;
    public TrustGuideDialog trustGuideDialog;
    /**
     * Remembers that the peer reported a locked keyguard, so the next unlock update can run
     * showTrustAuthView once.
     */
    public boolean keyguardLocked;
    /**
     * True while the auth view is visible and was opened when the peer's keyguard was already
     * reported unlocked; refreshTrustView keeps the view open in that case.
     */
    public boolean authWithUnlock;
    public Bitmap appIcon;
    public Configuration configuration;
    /**
     * Volatile because the loading and connection callbacks that set these flags may arrive off
     * the main thread.
     */
    public volatile boolean loadDone;
    /**
     * Set when relayout is requested before onStart; onStart then performs the deferred relayout.
     */
    public boolean layoutPending;
    public volatile boolean connected;
    public volatile boolean started;
    /**
     * Stays false until the first onConfig, which is how onConfig detects the first frame and
     * onDeviceHidden ignores early hides.
     */
    public volatile boolean created = false;
    /**
     * True between onPermissionPrompting and the next permission callback, which tells the grant
     * and prompt handlers whether the peer was asking the user.
     */
    public boolean prompting;
    public int topInset;
    public int bottomInset;
    /**
     * Local copy of the remote display config; width and height of 0 mean no config yet, and
     * applySinkLayout skips sizing until they are set.
     */
    public SinkConfig config = new SinkConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the controller's main mirror activity; finish and onDestroy
        // both undo this through onMainMirrorDestroyed.
        SinkViewController.getInstance().setMainMirrorActivity(this);
        setContentView(R.layout.activity_mirror_v2);

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("mirror:device_id");
        sourceFrom = intent.getIntExtra("mirror:from", -1);
        // A source value of 110 is passed on to the SinkView and the open-mirror messages as 0.
        if (sourceFrom == 110) {
            sourceFrom = 0;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onCreate " + deviceId + " from " + sourceFrom);
        // Copies the configuration so onConfigurationChanged can diff the next one against it.
        configuration = new Configuration(getResources().getConfiguration());

        rootLayout = findViewById(R.id.root_layout);
        contentLayout = findViewById(R.id.content_layout);
        leftTouchArea = findViewById(R.id.left_touch);
        rightTouchArea = findViewById(R.id.right_touch);
        touchArea = findViewById(R.id.touch_layout);
        closeButton = findViewById(R.id.close_button);
        maskView = findViewById(R.id.mask_view);
        notSupportMask = findViewById(R.id.not_support_view);
        permissionMask = findViewById(R.id.permission_view);
        disconnectedMask = findViewById(R.id.disconnected_view);
        connectFailMask = findViewById(R.id.load_fail_view);
        loadingMask = findViewById(R.id.loading_view);

        // setupSinkView must run first because init configures sinkView and the trust view is
        // sized later from the sink layout params.
        setupSinkView();
        init();
        this.setupTrustAuthView();
    }

    public void init() {
        topInset = DeviceUtils2.getStatusBarHeight(this, 128);
        bottomInset = DeviceUtils2.getNavigationBarHeight(this);
        fullScreenNavigation = DisplayHelper.isAdjustDisplaySupported();

        // Uses the same steps as onMirrorFailed: hide loading, show connect-fail, add the
        // ConnectFail tag.
        timeoutRunnable = () -> {
            MirrorLogger.info3("PhoneMainMirrorActivity", "loading timeout");
            hideLoadingMask();
            connectFailMask.setVisibility(View.VISIBLE);
            showMask("ConnectFail");
        };

        resizeRunnable = () -> {
            maskView.setVisibility(View.GONE);
            sinkView.removeMask("Resize");
            updateSystemBars();
        };

        // Starts in portrait; syncRequestedOrientation switches to landscape once the remote
        // config is wider than tall and no mask remains.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        closeButton.setOnClickListener(v -> {
            MirrorLogger.info3("PhoneMainMirrorActivity", "click closeButton");
            finish();
        });

        String displayName = LyraUtils.getDeviceDisplayName(deviceId);
        loadingMask.showProgress();
        loadingMask.setTitle(getString(R.string.mirror_connecting));
        // BuildSelector chooses between the PC and non-PC wording; the peer's display name fills
        // the placeholder.
        loadingMask.setMessage(getString(BuildSelector.selectByBuild(R.string.mirror_loading_message_pc, R.string.mirror_loading_message),
                displayName));

        notSupportMask.setTitle(getString(R.string.mirror_status_content_device_not_support_title));
        notSupportMask.setMessage(getString(R.string.mirror_status_content_device_not_support));

        permissionMask.setTitle(getString(R.string.mirror_permission_request_title_google));

        disconnectedMask.setTitle(getString(R.string.mirror_device_offline));
        disconnectedMask.setMessage(getString(BuildSelector.selectByBuild(R.string.mirror_device_offline_message_pc, R.string.mirror_device_offline_message),
                displayName));

        disconnectedMask.setButton(getString(R.string.mirror_loading_exit), v -> {
            MirrorLogger.info3("PhoneMainMirrorActivity", "click disconnectedMaskView button");
            finish();
        });

        disconnectedMask.hideProgress();

        connectFailMask.setTitle(getString(R.string.mirror_device_disconnected));
        connectFailMask.setMessage(getString(BuildSelector.selectByBuild(R.string.mirror_device_offline_message_pc, R.string.mirror_device_offline_message),
                displayName));

        connectFailMask.setButton(getString(R.string.mirror_loading_exit), v -> {
            MirrorLogger.info3("PhoneMainMirrorActivity", "click connectFailMaskView button");
            finish();
        });

        connectFailMask.hideProgress();
        // Preview icon 0 is used for both the mask and the task description; onIconChanged reloads
        // it.
        appIcon = DeviceDisplay.loadPreview(deviceId, 0);

        sinkView.setSubScreen(false);
        sinkView.setConfigListener(this);
        sinkView.setColorGmtLister(this);
        sinkView.setAppIconListener(this);
        sinkView.setTouchArea(touchArea);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        // Each narrow edge strip sends one back key per gesture once a finger drags across the
        // strip's full width.
        leftTouchArea.setOnTouchListener(new EdgeTouchListener(true, this::sendBackKey));
        rightTouchArea.setOnTouchListener(new EdgeTouchListener(false, this::sendBackKey));
        setupSystemBars();

        // The loading mask and its timeout are armed before sinkView.init, so a session that never
        // reports loading end still shows connect-fail.
        showLoadingMask();
        sinkView.init(deviceId, sourceFrom, this);
        // Snapshots the view's current config, which may already be populated when the shared
        // SinkView is reused.
        config = new SinkConfig(sinkView.getConfig());
        sinkView.showLock(SinkViewController.getInstance().isKeyguardLocked(deviceId));
        updateTaskTitle();
    }

    public void setupSinkView() {
        ViewGroup viewGroup;
        // The SinkView is shared through the controller, so it may still be attached to an earlier
        // parent; a View can have only one parent, and addView would throw without this removal.
        sinkView = SinkViewController.getInstance().getOrCreateSinkView(this);
        if ((viewGroup = (ViewGroup) sinkView.getParent()) != null) {
            viewGroup.removeView(sinkView);
        }

        ViewStub viewStub = findViewById(R.id.view_stub);
        // Takes the stub's id so the close-button constraints, which reference R.id.view_stub,
        // anchor to the SinkView.
        sinkView.setId(R.id.view_stub);
        int index = rootLayout.indexOfChild(viewStub);
        rootLayout.removeView(viewStub);
        // Inserting at the stub's index with the stub's layout params keeps the same z-order and
        // ConstraintLayout constraints.
        rootLayout.addView(sinkView, index, viewStub.getLayoutParams());

        // Initial 11 dp corner; updateRoundCorners later replaces it with a radius scaled from the
        // remote corner radii.
        sinkView.setRoundCorner(dpToPx(11));
        sinkView.setBackgroundColor(getColor(R.color.mi_shadow_color_for_d50));
        int padding = dpToPx(2);
        sinkView.setPadding(padding, padding, padding, padding);
        int shadowColor = getColor(R.color.mirror_mask_shadow);
        float shadowOffsetX = 0.0f;
        float shadowOffsetY = 0.0f;
        float shadowRadius = 80.0f;
        float shadowAlpha = 1.0f;
        SystemUtils.setMiShadow(sinkView, shadowColor, shadowOffsetX, shadowOffsetY, shadowRadius, shadowAlpha);
    }

    public void applySinkLayout() {
        // Nothing is sized until a config with nonzero dimensions has arrived.
        if (config.width != 0 && config.height != 0) {
            ConstraintLayout.LayoutParams touchLayoutParams = (ConstraintLayout.LayoutParams) touchArea.getLayoutParams();
            // Without a remote navigation bar, the touch area extends 10 dp past its bottom anchor
            // via a negative margin.
            if (config.hasNavBar) {
                touchLayoutParams.bottomMargin = 0;
            } else {
                touchLayoutParams.bottomMargin = -dpToPx(10);
            }
            touchArea.setLayoutParams(touchLayoutParams);
            // Reads measured sizes, so it must run after a layout pass; that is why both
            // orientation layouts post this method instead of calling it directly.
            LayoutSize layoutSize = computeLayout(new Size(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight()),
                    new Size(contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight()),
                    new Size(config.width, config.height));
            ViewGroup.LayoutParams layoutParams = sinkView.getLayoutParams();
            layoutParams.width = layoutSize.width;
            layoutParams.height = layoutSize.height;
            sinkView.setLayoutParams(layoutParams);
            // An unsupported size still gets a fitted size, but the SizeNotSupport tag and the
            // not-supported mask cover it.
            if (!layoutSize.supported) {
                showMask("SizeNotSupport");
            } else {
                clearMask("SizeNotSupport");
            }
            notSupportMask.setVisibility(layoutSize.supported ? View.GONE : View.VISIBLE);
            // Posted so that updateRoundCorners reads the SinkView width after the new layout
            // params have been applied.
            sinkView.post(this::updateRoundCorners);

            // Keeps the trust auth overlay the same size as the mirrored content it covers.
            ViewGroup.LayoutParams trustAuthViewLayoutParams = trustAuthView.getLayoutParams();
            trustAuthViewLayoutParams.width = layoutParams.width;
            trustAuthViewLayoutParams.height = layoutParams.height;
            trustAuthView.setLayoutParams(trustAuthViewLayoutParams);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        MirrorLogger.info3("PhoneMainMirrorActivity", "onStart");
        // Applies a relayout that arrived while stopped, for example from onConfig or
        // onConfigurationChanged.
        if (layoutPending) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onStart relayout");
            relayout();
        }
        sinkView.setInteractive(true);
        sinkView.acquireWakeLock();
        // Sends the main-screen-mode update over the P2P channel only when a connection has been
        // reported.
        if (connected) {
            FusionUtils.sendMessageByP2pWithChannel(ScreenActionMessage.generateUpdateMainScreenModeMsg(false), deviceId, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        MirrorLogger.info3("PhoneMainMirrorActivity", "onStop");
        sinkView.setInteractive(false);
        sinkView.releaseWakeLock();
        releaseTrustGuide();
        // Stopping always ends the mirror activity, so moving the task to the back in handleBack
        // also ends it once the activity stops.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MirrorLogger.info3("PhoneMainMirrorActivity", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MirrorLogger.info3("PhoneMainMirrorActivity", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.info3("PhoneMainMirrorActivity", "onDestroy");
        SinkViewController.getInstance().onMainMirrorDestroyed(this);
        hideLoadingMask();
        // Drops a pending resize callback so it does not touch the views after destruction.
        maskView.removeCallbacks(resizeRunnable);
        if (authHelper != null) {
            authHelper.unregister();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The diff is taken before setTo overwrites the saved copy; for example, a rotation sets
        // CONFIG_ORIENTATION and usually CONFIG_SCREEN_SIZE, which leads to updateIcon and
        // relayout.
        int diff = newConfig.diff(configuration);
        configuration.setTo(newConfig);
        MirrorLogger.info3("PhoneMainMirrorActivity", "onConfigurationChanged " + newConfig);
        if ((diff & ActivityInfo.CONFIG_UI_MODE) != 0) {
            setNightMode(configuration.isNightModeActive());
        }
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0 || (diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            updateIcon();
            relayout();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isLandscape() {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isSinkViewDetached() {
        // True once the SinkView has been removed from the window, for example by the disconnect
        // or permission-denied paths; callbacks then return early.
        return sinkView != null && !sinkView.isAttachedToWindow();
    }

    public boolean isSinkShowing() {
        return sinkView.isMirrorRunning();
    }

    public void relayout() {
        // While stopped, measured sizes and orientation changes are not acted on, so the work is
        // deferred to onStart.
        if (!started) {
            layoutPending = true;
            MirrorLogger.info3("PhoneMainMirrorActivity", "layout not started");
            return;
        }
        layoutPending = false;
        boolean isLandscape = isLandscape();
        // Only logs when the system kept the other orientation; layout still follows the remote
        // aspect below.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !isLandscape
            || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && isLandscape) {
            MirrorLogger.warn3("PhoneMainMirrorActivity", "requestedOrientation ignored by system");
        }
        // A strictly wider remote uses the landscape layout; a square or taller one uses portrait,
        // e.g. 2400x1080 gives landscape and 1080x1080 gives portrait.
        if (config.width > config.height) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
    }

    public void onDeviceHidden(String peerDeviceId) {
        if (!TextUtils.equals(peerDeviceId, deviceId)) {
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onHide");
        // Hides that arrive before the first onConfig are ignored.
        if (!created) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onHide not created");
            return;
        }
        if (isSinkViewDetached()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onHide has destroyed");
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onHide finish");
        finish();
    }

    public void onDeviceConnected(String peerDeviceId) {
        if (!TextUtils.equals(peerDeviceId, deviceId)) {
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onMirrorConnected");
        connected = true;
        // Restarts the trust status check for the peer and then asks it to open the mirror screen,
        // passing the source value.
        RemoteTrustManager.getInstance().restartStatusCheck(peerDeviceId);
        FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(sourceFrom, null), peerDeviceId);
    }

    @Override
    public void onGamutChanged() {
        // Hops to the main thread because window changes must happen there and this callback may
        // come from elsewhere.
        Mirror.runOnMainThread(() ->
            getWindow().setColorMode(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT));
    }

    public void onMirrorDisconnected(String peerDeviceId, int disconnectErrorCode) {
        if (!TextUtils.equals(peerDeviceId, deviceId)) {
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onMirrorDisconnected " + disconnectErrorCode);
        connected = false;
        loadDone = false;
        if (isSinkViewDetached()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onMirrorDisconnected has destroyed");
            return;
        }
        // Known error codes end the activity at once; any other code leaves it open with the
        // disconnected mask and an exit button.
        if (ErrorCodeUtils.isKnownErrorCode(disconnectErrorCode)) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onMirrorDisconnected finish");
            finish();
        } else if (!isFinishing()) {
            // Posted to run on the UI thread; removing the SinkView afterward makes
            // isSinkViewDetached true for later callbacks.
            rootLayout.post(() -> {
                hideLoadingMask();
                disconnectedMask.setVisibility(View.VISIBLE);
                showMask("Disconnected");
                rootLayout.removeView(sinkView);
            });
        }
    }

    public void onMirrorFailed(String peerDeviceId) {
        if (!TextUtils.equals(peerDeviceId, deviceId)) {
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onMirrorFailed");
        loadDone = false;
        if (!isFinishing()) {
            rootLayout.post(() -> {
                hideLoadingMask();
                connectFailMask.setVisibility(View.VISIBLE);
                showMask("ConnectFail");
            });
        }
    }

    @Override
    public void onLoadingStart() {
        // Marks loading as not done and shows the connect-fail mask, the same UI as a failed
        // mirror.
        MirrorLogger.info3("PhoneMainMirrorActivity", "loadingError");
        loadDone = false;
        rootLayout.post(() -> {
            hideLoadingMask();
            connectFailMask.setVisibility(View.VISIBLE);
            showMask("ConnectFail");
        });
    }

    public void onPermissionDenied(int permissionDeniedReason) {
        if (isSinkViewDetached()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionDenied has destroyed");
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionDenied " + permissionDeniedReason);
        prompting = false;
        // When the mirror was already running, the SinkView is removed and the mask has no button;
        // otherwise the enable button appears only for reason 1.
        if (sinkView.isMirrorRunning()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionDenied disconnect");
            showPermissionMask(false);
            rootLayout.removeView(sinkView);
        } else {
            showPermissionMask(permissionDeniedReason == 1);
        }
    }

    public void onPermissionGranted() {
        if (isSinkViewDetached()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionGranted has destroyed");
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionGranted prompting:" + prompting);
        // A grant after a prompt returns to loading; a grant with no pending prompt shows the
        // permission mask with its button if the mirror is not running.
        if (prompting) {
            prompting = false;
            showLoadingMask();
            permissionMask.setVisibility(View.GONE);
            clearMask("Permission");
        } else {
            if (!sinkView.isMirrorRunning()) {
                showPermissionMask(true);
            }
        }
    }

    public void onPermissionPrompt() {
        if (isSinkViewDetached()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionPrompt has destroyed");
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionPrompt prompting:" + prompting);
        // A prompt while prompting just clears the flag; otherwise it behaves like the grant path
        // without a pending prompt.
        if (prompting) {
            prompting = false;
        } else {
            if (!sinkView.isMirrorRunning()) {
                showPermissionMask(true);
            }
        }
    }

    public void onPermissionPrompting() {
        MirrorLogger.info3("PhoneMainMirrorActivity", "onPermissionPrompting");
        // Arms the prompting flag read by the next grant, prompt or denial callback and shows the
        // mask without a button while the peer asks its user.
        prompting = true;
        hideLoadingMask();
        permissionMask.setMessage(getString(R.string.mirror_permission_request_info_content, LyraUtils.getDeviceDisplayName(deviceId)));
        permissionMask.hideButton();
        permissionMask.setVisibility(View.VISIBLE);
        showMask("Permission");
    }

    public void applyLandscapeLayout() {
        MirrorLogger.info3("PhoneMainMirrorActivity", "landscapeLayout");
        ConstraintLayout.LayoutParams contentLayoutLayoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        // Landscape uses wider side margins; on the right, the navigation-bar inset is reserved
        // unless full-screen navigation hides the bar.
        contentLayoutLayoutParams.leftMargin = dpToPx(72);
        contentLayoutLayoutParams.rightMargin = dpToPx(56);
        contentLayoutLayoutParams.topMargin = dpToPx(32);
        contentLayoutLayoutParams.bottomMargin = dpToPx(32);
        contentLayout.setLayoutParams(contentLayoutLayoutParams);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightTouchArea.getLayoutParams();
        layoutParams.rightMargin = fullScreenNavigation ? 0 : bottomInset;
        rightTouchArea.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams closeButtonLayoutParams = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        // Places the close button to the left of the SinkView, aligned to its top, 12 dp away; the
        // UNSET calls clear the portrait anchors.
        closeButtonLayoutParams.topToTop = R.id.view_stub;
        closeButtonLayoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        closeButtonLayoutParams.rightToLeft = R.id.view_stub;
        closeButtonLayoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        closeButtonLayoutParams.rightMargin = dpToPx(12);
        closeButtonLayoutParams.bottomMargin = 0;
        closeButton.setLayoutParams(closeButtonLayoutParams);
        contentLayout.post(this::applySinkLayout);
    }

    public void applyPortraitLayout() {
        MirrorLogger.info3("PhoneMainMirrorActivity", "portraitLayout");
        ConstraintLayout.LayoutParams contentLayoutLayoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutLayoutParams.leftMargin = dpToPx(32);
        contentLayoutLayoutParams.rightMargin = dpToPx(32);
        contentLayoutLayoutParams.topMargin = dpToPx(72);
        contentLayoutLayoutParams.bottomMargin = dpToPx(56);
        contentLayout.setLayoutParams(contentLayoutLayoutParams);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightTouchArea.getLayoutParams();
        layoutParams.rightMargin = 0;
        rightTouchArea.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams closeButtonLayoutParams = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        // Places the close button above the SinkView, right-aligned with it, 12 dp away; the UNSET
        // calls clear the landscape anchors.
        closeButtonLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        closeButtonLayoutParams.bottomToTop = R.id.view_stub;
        closeButtonLayoutParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
        closeButtonLayoutParams.rightToRight = R.id.view_stub;
        closeButtonLayoutParams.rightMargin = 0;
        closeButtonLayoutParams.bottomMargin = dpToPx(12);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        contentLayout.post(this::applySinkLayout);
    }

    public void setNightMode(boolean nightModeActive) {
        maskView.setNightMode(nightModeActive);
        sinkView.setLockViewEnabled(nightModeActive);
    }

    public void syncRequestedOrientation() {
        if (!isFinishing()) {
            int orientation;
            if (config.width > config.height) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            // Calls setRequestedOrientation only when the current orientation differs from the one
            // the remote aspect needs, avoiding repeated requests.
            if ((isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) != orientation) {
                setRequestedOrientation(orientation);
            }
        }
    }

    /**
     * Returns the largest corner radius as a fraction of the remote width, or -1 without radii;
     * e.g. a maximum radius of 96 on width 1080 gives about 0.089.
     */
    public float getRectScale(DisplayConfig.CornerRadii roundCorners, int width) {
        if (roundCorners == null) {
            return -1.0f;
        }
        return ((float) Math.max(Math.max(roundCorners.left, roundCorners.top), Math.max(roundCorners.right, roundCorners.bottom))) / width;
    }

    public void sendBackKey() {
        // Sends display state 4 as a press and then a release, only when the remote has no
        // navigation bar of its own.
        if (!config.hasNavBar) {
            sinkView.sendDisplayState(4, true);
            sinkView.sendDisplayState(4, false);
        } else {
            MirrorLogger.info3("PhoneMainMirrorActivity", "sendBackKey ignore");
        }
    }

    public void startCrossDeviceAuth(String remoteDeviceId) {
        // The helper is created once and reused; each call rebinds it to the given device before
        // sending the auth action.
        if (authHelper == null) {
            authHelper = new RemoteTrustEventImpl();
        }
        authHelper.bind(remoteDeviceId, this, new RemoteTrustEventImpl.AuthCallback() {
            @Override
            public void onAuthSuccess(AuthPeer peer, TrustMessage.AuthActionMessage authActionMessage) {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "onAuthSuccess, authFrom = " + peer.getAuthFromName()
                        + ", unlockUi = " + authActionMessage.unlockUi);
                // On success, the secure flag is reapplied from the sink config and a wake-up
                // request is sent to the peer.
                setSecureFlag(sinkView.getConfig().secure);
                DeviceStatusManager.sendWakeUpRequest(remoteDeviceId);
            }

            @Override
            public void onAuthUnavailable() {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "onNonsupport");
                setSecureFlag(sinkView.getConfig().secure);
            }

            @Override
            public void onAuthError() {
                // nothing to do
            }

            @Override
            public void onAuthAborted() {
                // nothing to do
            }

            @Override
            public void onAuthRetry() {
                // nothing to do
            }

            // A downgrade ends the mirror session.
            @Override
            public void onDowngraded() {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "onCanceled and finish!");
                finish();
            }
        });
        // Sends the auth action and includes whether a fingerprint is available locally.
        RemoteTrustManager.getInstance().sendAuthAction(remoteDeviceId, this, RemoteTrustManager.getInstance().isFingerprintAvailable(), true);
    }

    public void showPermissionMask(boolean showButton) {
        hideLoadingMask();
        permissionMask.setMessage(getString(BuildSelector.selectByBuild(R.string.mirror_permission_request_message_tablet,
                R.string.mirror_permission_request_message), LyraUtils.getDeviceDisplayName(deviceId)));
        if (showButton) {
            // The button resends the open-mirror request and returns to the loading state; it
            // clears the Permission tag itself.
            permissionMask.setButton(getString(R.string.permission_enable), v -> {
                MirrorLogger.info3("PhoneMainMirrorActivity", "click permissionMaskView button");
                FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(sourceFrom, null), deviceId);
                showLoadingMask();
                permissionMask.setVisibility(View.GONE);
                clearMask("Permission");
            });
        } else {
            permissionMask.hideButton();
        }
        permissionMask.setVisibility(View.VISIBLE);
        showMask("Permission");
    }

    public void showMask(String tag) {
        // Every mask forces portrait and refreshes the bars; clearMask restores the remote
        // orientation once the masks are gone.
        sinkView.addMask(tag);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateSystemBars();
    }

    public void showTrustAuthView() {
        MirrorLogger.info3("PhoneMainMirrorActivity", "showTrustAuthView()");
        if (trustGuideDialog == null) {
            trustGuideDialog = new TrustGuideDialog();
        }

        // If the guide dialog is shown, the rest is skipped; cancel increments the cross-lock
        // count and confirm shows the default auth tips.
        if (trustGuideDialog.showIfNeeded(getBaseContext(), deviceId, this, (dialog, which) -> {
                    MirrorLogger.debug3("PhoneMainMirrorActivity", "showTrustAuthView() click confirm button");
                    trustAuthView.showDefaultAuthTips();
                },
                (dialog, which) -> {
                    MirrorLogger.debug3("PhoneMainMirrorActivity", "TrustGuideDialog click cancel button");
                    SharedPreferencesUtils.incrementCrossLockPhone2PhoneCount(getBaseContext(), deviceId);
                })) {
            return;
        }
        boolean canBind = RemoteTrustManager.getInstance().canBindForSide(this.isAuthenticated(), true);
        boolean showFlag = SharedPreferencesUtils.hasExceededCrossLockCount(getBaseContext(), deviceId);
        boolean enable = RemoteTrustManager.getInstance().isRemoteAllowAuth();
        MirrorLogger.debug3("PhoneMainMirrorActivity", "showTrustAuthView canBind: " + canBind + ", showFlag: " + showFlag + ", enable: " + enable);

        // Stops when binding is possible but the remote disallows auth and the cross-lock count is
        // exceeded; after that, cross-device auth is preferred over rebind tips.
        if (canBind && !enable && showFlag) {
            MirrorLogger.debug3("PhoneMainMirrorActivity", "can bind but showed dialog and not enable");
            return;
        }
        if (RemoteTrustManager.getInstance().canAuth()) {
            startCrossDeviceAuth(deviceId);
            MirrorLogger.debug3("PhoneMainMirrorActivity", "can auth by cross device unlock");
            return;
        }
        if (checkNeedRebind(getBaseContext(), deviceId)) {
            MirrorLogger.debug3("PhoneMainMirrorActivity", "need rebind because of switch is turned on");
            return;
        }
        MirrorLogger.warn3("PhoneMainMirrorActivity", "here do nothing!");
    }

    public final boolean checkNeedRebind(Context context, String deviceId) {
        boolean showFlag = SharedPreferencesUtils.hasExceededCrossLockCount(context, deviceId);
        // Shows the default auth tips and returns true when binding without risk is possible for a
        // non-pad device.
        boolean needRebind = RemoteTrustManager.getInstance().canBindWithoutRisk(isAuthenticated(), DeviceUtils2.isNotPad());
        MirrorLogger.debug3("PhoneMainMirrorActivity", "showTrustAuthViewIfNeed: " + "showFlag:" + showFlag + " needRebind:" + needRebind);
        if (needRebind) {
            trustAuthView.showDefaultAuthTips();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAuthenticated() {
        // Always false, so every canBind query in this class is made as unauthenticated.
        return false;
    }

    public final void handleLockedAuthState() {
        // The branches are checked in order and the first match wins; each shows a tip and reports
        // risk exposure, and if none match nothing is shown.
        if (RemoteTrustManager.getInstance().canFingerprintUnlock()) {
            MirrorLogger.debug3("PhoneMainMirrorActivity", "phone is locked by error");
            trustAuthView.showLockedTips(LyraUtils.getDeviceDisplayName(deviceId));
            TrustReporter.reportRiskExpose(deviceId);
        } else if (RemoteTrustManager.getInstance().canBindWithRisk(isAuthenticated(), true)) {
            MirrorLogger.debug3("PhoneMainMirrorActivity", "needRebindBecauseOfRisk");
            trustAuthView.showRebindTipsForDevice(LyraUtils.getDeviceDisplayName(deviceId));
            TrustReporter.reportRiskExpose(deviceId);
        } else if (RemoteTrustManager.getInstance().isReadyForUnlock()) {
            MirrorLogger.error3("PhoneMainMirrorActivity", "support pad unlock, but can not auth by risk");
            MirrorLogger.debug3("PhoneMainMirrorActivity", "need remove risk by phone");
            int status = RemoteTrustManager.getInstance().getRiskStatus();
            trustAuthView.showRiskTipsForDevice(LyraUtils.getDeviceDisplayName(deviceId), status);
            TrustReporter.reportRiskExpose(deviceId);
        }
    }

    public void showLoadingMask() {
        loadingMask.setVisibility(View.VISIBLE);
        showMask("Loading");
        loadingMask.announceForAccessibility(getResources().getString(R.string.hover_over_home_tip_sink));

        // Removing before posting restarts the 15 s window, so repeated calls do not stack
        // timeouts.
        loadingMask.removeCallbacks(timeoutRunnable);
        loadingMask.postDelayed(timeoutRunnable, 15000L);
    }

    public void hideLoadingMask() {
        loadingMask.setVisibility(View.GONE);
        clearMask("Loading");
        loadingMask.removeCallbacks(timeoutRunnable);
    }

    public void updateTaskTitle() {
        String taskTitle = DeviceDisplay.getDisplayName(deviceId, 0);
        maskView.setTitle(taskTitle);
        // The mask title is always updated; the icon and task description change only when a
        // usable, non-recycled bitmap exists.
        if (appIcon != null && !appIcon.isRecycled()) {
            maskView.setIcon(appIcon);
            setTaskDescription(new ActivityManager.TaskDescription(taskTitle, appIcon));
        }
    }

    public void updateIcon() {
        if (appIcon != null && !appIcon.isRecycled()) {
            maskView.setIcon(appIcon);
        }
    }

    public void updateRoundCorners() {
        // Converts the fractional radius to pixels of the current SinkView width; e.g. 0.089 × 540
        // px gives about 48 px on both the SinkView and the auth view.
        float radius = getRectScale(config.roundCorners, config.width);
        if (radius <= 0) {
            return;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "updateRoundCorners " + radius);
        radius *= sinkView.getWidth();
        sinkView.setRoundCorner(radius);
        trustAuthView.setRoundCorner(radius);
    }

    @Override
    public void onLoadingEnd() {
        MirrorLogger.info3("PhoneMainMirrorActivity", "loadingComplete");
        // Posted so relayout and the mask clearing run on the UI thread; each clearMask may also
        // restore orientation and hide the bars.
        loadDone = true;
        rootLayout.post(() -> {
            relayout();
            hideLoadingMask();
            connectFailMask.setVisibility(View.GONE);
            clearMask("ConnectFail");
            permissionMask.setVisibility(View.GONE);
            clearMask("Permission");
            disconnectedMask.setVisibility(View.GONE);
            clearMask("Disconnected");
        });
    }

    public void updateTrustAuthView(boolean locked) {
        MirrorLogger.info3("PhoneMainMirrorActivity", "updateTrustAuthView() keyguardLock: " + locked);
        // Locked updates only record the state and show tips; an unlocked update after a locked
        // one runs showTrustAuthView once, and every unlocked update refreshes the trust view.
        if (locked) {
            keyguardLocked = true;
            handleLockedAuthState();
        } else {
            if (keyguardLocked) {
                keyguardLocked = false;
                showTrustAuthView();
            }
            refreshTrustView();
        }
    }

    public void updateSystemBars() {
        boolean hasMask = hasBlockingMask();
        MirrorLogger.debug3("PhoneMainMirrorActivity", "updateSystemBars mask:" + hasMask + ", fullScreenNavigation:" + fullScreenNavigation);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The status bar shows whenever a blocking mask is up; the navigation bar is hidden only
        // with no mask and full-screen navigation.
        if (hasMask) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
        if (!hasMask && fullScreenNavigation) {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
    }

    @Override
    public void finish() {
        super.finish();
        MirrorLogger.info3("PhoneMainMirrorActivity", "finish");
        // Also detaches from the controller and dismisses a showing guide dialog, so finishing has
        // the same effect from every path.
        SinkViewController.getInstance().onMainMirrorDestroyed(this);
        releaseTrustGuide();
    }

    @Override
    public String getAuthFromName() {
        return "PhoneMainMirrorActivity";
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void setSecureFlag(boolean secure) {
        // Skipped once finishing or destroyed; the window layout is pushed only when FLAG_SECURE
        // actually changed.
        if (isFinishing() || isDestroyed()) return;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int lastLayoutFlag = layoutParams.flags;
        if (secure) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
        }
        if (lastLayoutFlag != layoutParams.flags) {
            Mirror.getApp().getWindowManager().updateViewLayout(getWindow().getDecorView(), layoutParams);
        }
    }

    public void handleBack() {
        // Back is forwarded to the peer only when connected, with full-screen navigation, and with
        // no mask; otherwise the task moves to the back, which leads to onStop and finish.
        if (!connected) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "handleOnBackPressed not connected moveTaskToBack");
            moveTaskToBack(true);
        } else if (!fullScreenNavigation) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "handleOnBackPressed not fullScreenNavigation moveTaskToBack");
            moveTaskToBack(true);
        } else if (sinkView.hasMask()) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "handleOnBackPressed has mask moveTaskToBack");
            moveTaskToBack(true);
        } else {
            sendBackKey();
        }
    }

    public boolean hasBlockingMask() {
        // Seven tags count as blocking; any other tag on the SinkView does not affect system bars.
        return sinkView.hasMaskTag("Loading") || sinkView.hasMaskTag("ConnectFail") || sinkView.hasMaskTag("Disconnected")
                || sinkView.hasMaskTag("Permission") || sinkView.hasMaskTag("Resize")
                || sinkView.hasMaskTag("SizeNotSupport") || sinkView.hasMaskTag("ShowAuth");
    }

    @Override
    public void onConfig(SinkConfig config, boolean config2) {
        MirrorLogger.info3("PhoneMainMirrorActivity", "onConfigChanged " + config);
        SinkConfig lastConfig = new SinkConfig(this.config);
        // The first config after creation never shows the resize mask but always lays out and
        // sends a wake-up request.
        boolean firstFrame = !created;
        created = true;
        this.config.copyFrom(config);
        setSecureFlag(this.config.secure);
        boolean sizeChanged = (lastConfig.width != config.width) || (lastConfig.height != config.height);
        // For example, going from 1080x2400 to 2400x1080 after the first frame shows the Resize
        // mask for 1500 ms, unless another mask is up, and relays out in landscape.
        boolean resize = sizeChanged && !firstFrame;
        boolean layout = firstFrame || sizeChanged;
        if (firstFrame || hasOtherMask()) {
            resize = false;
        }
        if (resize) {
            maskView.setVisibility(View.VISIBLE);
            sinkView.addMask("Resize");
            maskView.removeCallbacks(resizeRunnable);
            maskView.postDelayed(resizeRunnable, 1500L);
        }
        if (layout) {
            relayout();
        }
        if (firstFrame) {
            DeviceStatusManager.sendWakeUpRequest(deviceId);
        }
    }

    @Override
    public void onIconChanged(int iconFlags) {
        // Only icon flag 0 reloads the preview and updates the title; other flags are ignored.
        if (iconFlags != 0) {
            return;
        }
        appIcon = DeviceDisplay.loadPreview(deviceId, 0);
        updateTaskTitle();
    }

    public boolean hasOtherMask() {
        // Counts tags other than Resize and SizeNotSupport; e.g. tags {Resize, Loading} give 2 − 1
        // = 1, so onConfig skips the resize mask.
        int maskCount = sinkView.getMaskTagCount();
        if (sinkView.hasMaskTag("Resize")) {
            maskCount--;
        }
        if (sinkView.hasMaskTag("SizeNotSupport")) {
            maskCount--;
        }
        return maskCount > 0;
    }

    public boolean hasMaskExceptResize() {
        int maskCount = sinkView.getMaskTagCount();
        if (sinkView.hasMaskTag("Resize")) {
            maskCount--;
        }
        return maskCount > 0;
    }

    public void clearMask(String tag) {
        sinkView.removeMask(tag);
        // Orientation is resynced only when no tag but Resize remains; bars are recomputed only
        // when no blocking tag remains.
        if (!hasMaskExceptResize()) {
            syncRequestedOrientation();
        }
        if (!hasBlockingMask()) {
            updateSystemBars();
        }
    }

    public String getDeviceId2() {
        return deviceId;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public void hideCrossDeviceView() {
        MirrorLogger.debug3("PhoneMainMirrorActivity", "hideCrossView");
        updateTrustAuthView(false);
    }

    public final void refreshTrustView() {
        // Runs on the main thread and guards against destruction; the auth view stays only when
        // the peer still reports unlocked and the view was opened in that state.
        Mirror.runOnMainThread(() -> {
            if (isDestroyed()) return;
            if (MirrorController.getInstance().getRemoteKeyGuardLockStatus(deviceId) == Boolean.FALSE && authWithUnlock) {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "keyguard lock status doesn't changed.");
            } else {
                trustAuthView.dismiss();
            }
            setSecureFlag(sinkView.getConfig().secure);
        });
    }

    public void refreshSinkAuth() {
        // Dismisses the auth view unconditionally and reapplies the secure flag from the sink
        // config.
        Mirror.runOnMainThread(() -> {
            if (isDestroyed()) return;
            trustAuthView.dismiss();
            setSecureFlag(sinkView.getConfig().secure);
        });
    }

    public final void setupTrustAuthView() {
        trustAuthView = findViewById(R.id.sink_trust_auth);
        trustAuthView.setDeviceId(deviceId);
        trustAuthView.setCallback(new SinkTrustAuthView.AuthViewCallback() {
            @Override
            public boolean isFlipped() {
                return false;
            }

            @Override
            public boolean isSubScreen() {
                return PhoneMainMirrorActivity.this.isRemote();
            }

            @Override
            public void onAuthCancel(boolean killMirror) {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "mSinkTrustAuthView.onCancelClicked()");
                if (killMirror) {
                    finishAndRemoveTask();
                }
            }

            @Override
            public void onRetry() {
                // nothing to do
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                MirrorLogger.debug3("PhoneMainMirrorActivity", "mSinkTrustAuthView.onVisibilityChanged()");
                // On show, it records whether the peer's keyguard was already unlocked; on hide,
                // the flag is reset.
                sinkView.setIsShowAuth(visible);
                if (!TextUtils.isEmpty(deviceId) && visible) {
                    authWithUnlock = MirrorController.getInstance().getRemoteKeyGuardLockStatus(deviceId) == Boolean.FALSE;
                    MirrorLogger.debug3("PhoneMainMirrorActivity", "showAuthViewWithPhoneUnlockStatus = " + authWithUnlock);
                }
                if (!visible) {
                    authWithUnlock = false;
                }
            }
        });
    }

    public void setupSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Hidden bars reappear temporarily on a swipe instead of being permanently revealed.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.setAppearanceLightNavigationBars(false);
        getWindow().setNavigationBarContrastEnforced(false);
    }

    public final void releaseTrustGuide() {
        // Dismissing a dialog that is still showing decrements the cross-lock count for this
        // device.
        if (trustGuideDialog != null && trustGuideDialog.isShowing()) {
            trustGuideDialog.dismiss();
            trustGuideDialog = null;
            SharedPreferencesUtils.decrementCrossLockPhone2PhoneCount(getBaseContext(), deviceId);
        }
    }

    public static boolean isShowAuthWithUnlock(PhoneMainMirrorActivity activity) {
        return activity.authWithUnlock;
    }

    public static boolean setShowAuthWithUnlock(PhoneMainMirrorActivity activity, boolean value) {
        return activity.authWithUnlock = value;
    }

    public int dpToPx(int dp) {
        // The result is truncated; e.g. 11 dp at density 2.75 gives 30.25, which becomes 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public static boolean isLargeScreen(Size size) {
        // Large when the shorter side exceeds 1700 px; e.g. 1800x2880 is large and 1080x2400 is
        // not.
        return Math.min(size.getWidth(), size.getHeight()) > 1700;
    }

    public static boolean isSmallScreen(Size size) {
        // Small when the longer side is under 1600 px; e.g. 720x1280 is small and 1080x2400 is
        // not.
        return Math.max(size.getWidth(), size.getHeight()) < 1600;
    }

    public static LayoutSize computeLayout(Size container, Size area, Size content) {
        LayoutSize layoutSize = new LayoutSize();
        ScaleFitCalculator scaleFitCalculator = new ScaleFitCalculator();
        Size fitSize = scaleFitCalculator.computeFitSize(area, content);
        // For example, a 1080x2400 phone root with 2560x1800 content is not large while the
        // content is, so the content is marked unsupported but still receives its fitted size.
        if (!isLargeScreen(container) && isLargeScreen(content)) {
            MirrorLogger.info3("PhoneMainMirrorActivity", "computeLayout content too big, not support: " + "root:" + container + " area:" + area + " content:" + content + " -> " + fitSize);
            layoutSize.supported = false;
            layoutSize.width = fitSize.getWidth();
            layoutSize.height = fitSize.getHeight();
            return layoutSize;
        }
        layoutSize.supported = true;
        // A large root showing small content uses 66 % of the fitted size; e.g. a fit of 1000x1778
        // becomes 660x1173.
        if (isLargeScreen(container) && isSmallScreen(content)) {
            layoutSize.width = (int)(fitSize.getWidth() * 0.66f);
            layoutSize.height = (int)(fitSize.getHeight() * 0.66f);
            MirrorLogger.info3("PhoneMainMirrorActivity", "computeLayout content too small, scale down: " + "root:" + container + " area:" + area + " content:" + content + " -> " + layoutSize.width + "x" + layoutSize.height);
            return layoutSize;
        }
        MirrorLogger.info3("PhoneMainMirrorActivity", "computeLayout ok: " + "root:" + container + " area:" + area + " content:" + content + " -> " + fitSize);
        layoutSize.width = fitSize.getWidth();
        layoutSize.height = fitSize.getHeight();
        return layoutSize;
    }

    public static class EdgeTouchListener implements View.OnTouchListener {
        public final EdgeCallback edgeCallback;
        public final boolean fromLeft;
        public final Rect bounds = new Rect();
        public boolean dragging;

        public EdgeTouchListener(boolean fromLeft, EdgeCallback callback) {
            this.fromLeft = fromLeft;
            this.edgeCallback = callback;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // One gesture triggers the callback at most once: dragging is cleared when the edge is
            // reached and reset only on the next down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    bounds.set(0, 0, v.getWidth(), v.getHeight());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        if (fromLeft) {
                            // For the left strip, the finger must reach the strip's right edge;
                            // for the right strip, it must reach x ≤ 0.
                            if (event.getX() >= bounds.right) {
                                dragging = false;
                                edgeCallback.onEdgeReached();
                            }
                        } else {
                            if (event.getX() <= bounds.left) {
                                dragging = false;
                                edgeCallback.onEdgeReached();
                            }
                        }
                    }
                    break;
                // Cancel falls through to up so that both end the drag.
                case MotionEvent.ACTION_CANCEL:
                    MirrorLogger.info3("PhoneMainMirrorActivity", "action cancel");
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    break;
            }
            // Consumes every event, which is needed to keep receiving the move events after the
            // down.
            return true;
        }

        public interface EdgeCallback {
            void onEdgeReached();
        }
    }

    public static class LayoutSize {
        public int width;
        public int height;
        public boolean supported;
    }

    public static class ScaleFitCalculator {
        public final Matrix matrix = new Matrix();
        public final RectF contentRect = new RectF();
        public final RectF viewRect = new RectF();
        public final float[] matrixValues = new float[9];

        public Size computeFitSize(Size area, Size content) {
            contentRect.set(0, 0, content.getWidth(), content.getHeight());
            viewRect.set(0, 0, area.getWidth(), area.getHeight());
            // CENTER applies a uniform scale equal to the smaller of the two axis ratios; e.g.
            // content 1080x2400 in an area of 1000x2000 gives min(0.926, 0.833) and a fitted size
            // of 900x2000.
            matrix.setRectToRect(contentRect, viewRect, Matrix.ScaleToFit.CENTER);
            matrix.getValues(matrixValues);
            return new Size(
                    (int) (content.getWidth() * matrixValues[Matrix.MSCALE_X]),
                    (int) (content.getHeight() * matrixValues[Matrix.MSCALE_Y]));
        }
    }

}
