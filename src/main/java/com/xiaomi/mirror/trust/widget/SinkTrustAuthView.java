/*
 * Shows a trust-authorization panel on the receiving side: it sends a bind or verify action
 * message to a remote device and then tracks the reply. Each show path resets the views and fills
 * the title and subtitle from resources that differ between pads and other devices. The paths that
 * open the panel call setVisibility(VISIBLE). Its override registers this view for bind and verify
 * events while it is visible, and unregisters it when it is hidden or detached. Replies arrive in
 * onBindEvent and onVerifyEvent, while button clicks go to handleCancel and handleRetry, which
 * forward to the AuthViewCallback. setDeviceId should come before any show, since deviceId and
 * deviceName feed the messages and titles.
 */
package com.xiaomi.mirror.trust.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;

import app.message3.LyraUtils;

@MainThread
public class SinkTrustAuthView extends LinearLayout implements RemoteTrustManager.BindEventCallback, RemoteTrustManager.VerifyEventCallback {
    private static final String TAG = "SinkTrustAuthView";
    public View contentView;

    public TextView titleView;

    public TextView subtitleView;

    public View retryButton;

    public View cancelButton;

    public ViewGroup container;

    public String deviceId;

    public SinkTrustAuthView.AuthViewCallback callback;

    public View bottomView;

    /**
     * True while a rebind, risk or locked panel is up; passed to onAuthCancel and cleared whenever
     * the view is hidden.
     */
    public boolean isRisk;

    /**
     * Stays empty until setDeviceId finds trusted-device info; used as the format argument of the
     * non-pad titles.
     */
    public String deviceName = "";

    public SinkTrustAuthView(@NonNull Context context,
        @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SinkTrustAuthView(Context context,
        AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        boolean parentStyle = false;

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SinkTrustAuthView);
            // Reads the first attribute of the SinkTrustAuthView styleable, which picks which of
            // the two layouts initViews inflates.
            parentStyle = array.getBoolean(0, false);
            // recycle hands the TypedArray back to the framework, so it must not be read after
            // this.
            array.recycle();
        }

        this.initViews(parentStyle);
    }

    private String getRiskTitle() {
        // Non-pad devices name the remote device; pads get a generic title without it. Shared by
        // the rebind and risk panels.
        return DeviceUtils2.isNotPad() ? this.getResources().getString(R.string.sink_trust_auth_view_text_5,
            this.deviceName) : this.getResources().getString(R.string.sink_trust_auth_view_text);
    }

    private String getSubTitle() {
        // The test here is the inverse of the other helpers: pads get a fixed subtitle, other
        // devices one that names deviceName.
        return !DeviceUtils2.isNotPad() ? this.getResources().getString(
            R.string.sink_trust_auth_view_text_3) : this.getResources().getString(R.string.sink_trust_auth_view_text_4,
            this.deviceName);
    }

    private String getTitle() {
        return DeviceUtils2.isNotPad() ? this.getResources()
            .getString(R.string.sink_trust_auth_view_text_2, this.deviceName) : this.getResources()
            .getString(R.string.sink_trust_auth_view_text);
    }

    @Override
    public void onBindEvent(String deviceId,
        TrustMessage.BindEventMessage message) {
        // Codes as the log text gives them: 1 timeout, 0 success, 3 cancel. Only a timeout keeps
        // the panel visible, switching it to the retry state.
        if (message.code == 1) {
            MirrorLogger.warn3(TAG, "onReceiveBindEventMessage code = TIMEOUT");
            this.showAuthOverTime();
        } else if (message.code == 0) {
            MirrorLogger.debug3(TAG, "onReceiveBindEventMessage code = SUCCESS");
            this.setVisibility(View.GONE);
        } else if (message.code == 3) {
            MirrorLogger.debug3(TAG, "onReceiveBindEventMessage code = CANCEL");
            // A cancel on a non-pad sub screen goes to the callback, which then owns hiding the
            // panel; in every other case, including a missing callback, the panel hides itself.
            if (DeviceUtils2.isNotPad() && callback != null && callback.isSubScreen()) {
                callback.onAuthCancel(isRisk);
            } else {
                this.setVisibility(View.GONE);
            }
        } else {
            // Unknown codes also hide the panel, which unregisters this view through
            // setVisibility.
            this.setVisibility(View.GONE);
            MirrorLogger.warn3(TAG, "onReceiveBindEventMessage unknow code = " + message.code);
        }

    }

    @Override
    public void onVerifyEvent(String deviceId,
        TrustMessage.VerifyEventMessage message) {
        // Unlike onBindEvent, a verify cancel never hides the panel itself; it reaches the
        // callback only on non-pad devices.
        if (DeviceUtils2.isNotPad() && message.code == 3 && this.callback != null) {
            this.callback.onAuthCancel(this.isRisk);
        }

        if (message.code == 0) {
            // Verify success hands focus to the main screen for the remote device; the panel's
            // visibility is not changed here.
            SinkViewController.getInstance().onMainScreenFocused(deviceId);
        }

    }

    /**
     * Moves the content and the button row by top margins chosen by isFlip; non-pad devices keep
     * the inflated layout. Example on a pad that is not a turner device, with isFlip true: the
     * content top margin becomes size_5 and the button row's becomes size_2.
     */
    public void adjustLayout(boolean isFlip) {
        MirrorLogger.debug3(TAG, "adjustLayout, isFlip = " + isFlip);
        if (DeviceUtils2.isNotPad()) {
            return;
        }
        if (DeviceUtils2.isTurnerDevice()) {
            // Assumes container is a LinearLayout in both layouts. Turner devices center the
            // content instead of offsetting it, so its top margin is zeroed.
            LinearLayout linearLayout = (LinearLayout) this.container;
            linearLayout.setGravity(Gravity.CENTER);
            MarginLayoutParams params = (MarginLayoutParams) this.contentView.getLayoutParams();
            params.topMargin = 0;
            params = (MarginLayoutParams) this.bottomView.getLayoutParams();
            params.topMargin = this.getResources()
                .getDimensionPixelSize(
                    isFlip ? R.dimen.sink_trust_auth_view_size_3 : R.dimen.sink_trust_auth_view_size_5);
            return;
        }

        MarginLayoutParams params = (MarginLayoutParams) this.contentView.getLayoutParams();
        params.topMargin = this.getResources()
            .getDimensionPixelSize(isFlip ? R.dimen.sink_trust_auth_view_size_5 : R.dimen.sink_trust_auth_view_size_4);
        params = (MarginLayoutParams) this.bottomView.getLayoutParams();
        params.topMargin = this.getResources()
            .getDimensionPixelSize(
                isFlip ? R.dimen.sink_trust_auth_view_size_2 : R.dimen.sink_trust_auth_view_size);
    }

    public void dismiss() {
        MirrorLogger.debug3(TAG, "dismiss");
        this.setVisibility(View.GONE);
    }

    /**
     * Held as a single instance so that removeCallbacks in onDetachedFromWindow can cancel the
     * delayed dismiss posted by handleCancel.
     */
    public final Runnable dismissRunnable = this::dismiss;

    public final void initViews(boolean parentStyle) {
        // true selects the alternate layout. Both layouts must define every id looked up below, or
        // those fields stay null.
        if (parentStyle) {
            LayoutInflater.from(this.getContext()).inflate(R.layout.sink_trust_auth_view_2, this, true);
        } else {
            LayoutInflater.from(this.getContext()).inflate(R.layout.sink_trust_auth_view, this, true);
        }

        this.container = findViewById(R.id.mirror_sink_auth_view);
        this.contentView = findViewById(R.id.content_layout);
        this.titleView = findViewById(R.id.auth_title);
        this.subtitleView = findViewById(R.id.auth_sub_title);
        this.cancelButton = findViewById(R.id.cancel_button);
        this.retryButton = findViewById(R.id.retry_button);
        this.bottomView = findViewById(R.id.bottom_buttons_layout);
        // setOnClickListener makes the view clickable even with a null listener, so taps on the
        // panel are consumed instead of reaching views behind it.
        this.setOnClickListener(null);
    }

    public final void handleCancel() {
        MirrorLogger.debug3(TAG, "click cancel btn");
        // The toast and the report happen even when no callback is set; only the callback call and
        // the delayed dismiss depend on it.
        ToastUtils.showToastResId(R.string.sink_trust_auth_view_toast);
        if (this.callback != null) {
            this.callback.onAuthCancel(this.isRisk);
            // The panel hides 500 ms after the callback runs, not at once; the pending dismiss is
            // dropped if the view detaches first.
            Mirror.getApp().getMainHandler().postDelayed(this.dismissRunnable, 500L);
        } else {
            MirrorLogger.warn3(TAG, "onCancelClickListener is null");
        }

        // Reported with a fixed label string for this deviceId on every cancel click.
        TrustReporter.reportAuthorize(this.deviceId, "取消");
    }

    public final void handleRetry() {
        MirrorLogger.debug3(TAG, "click retry button");
        if (this.callback != null) {
            this.callback.onRetry();
        } else {
            MirrorLogger.warn3(TAG, "onRetryClickListener is null");
        }

    }

    /**
     * Default state used before every panel: standard title, no subtitle and both buttons hidden;
     * callers show again what they need.
     */
    public final void resetViews() {
        this.titleView.setText(this.getTitle());
        this.subtitleView.setVisibility(GONE);
        this.retryButton.setVisibility(GONE);
        this.cancelButton.setVisibility(GONE);
    }

    public SinkTrustAuthView setCallback(AuthViewCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * An empty id is logged but still stored and looked up. deviceName keeps its previous value
     * when no trusted-device info is found.
     */
    public SinkTrustAuthView setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3(TAG, "setDeviceId, but deviceId is null");
        }
        TrustedDeviceInfo info = LyraUtils.getTrustedDeviceInfo(deviceId);
        if (info != null) {
            this.deviceName = info.f();
        }

        return this;
    }

    public void showAuthOverTime() {
        MirrorLogger.debug3(TAG, "showAuthOverTime");
        this.resetViews();
        // The title is replaced with the timeout text after the reset. The subtitle and cancel
        // button stay hidden, so retry is the only action left.
        this.titleView.setText(R.string.sink_trust_auth_view_title_view);
        this.retryButton.setVisibility(VISIBLE);
    }

    public void showDefaultAuthTips() {
        this.showAuthTips(false);
    }

    public void showAuthTips(boolean ignoreNetworkCheck) {
        MirrorLogger.debug3(TAG, "showAuthTips");
        // The bind message is built with 0 as its second argument, where showRebindTips passes 1;
        // ignoreNetworkCheck is passed through unchanged.
        TrustMessage message = RemoteTrustManager.getInstance()
            .createBindActionMessage(true, 0, ignoreNetworkCheck);
        this.showAuthPanel(message, this.getTitle(), this.getSubTitle());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only sub-screen panels relayout; with no callback set, this check passes and the layout
        // is still adjusted.
        if (callback != null && !callback.isSubScreen()) {
            MirrorLogger.debug3(TAG, "onConfigurationChanged, not sub screen");
            return;
        }
        if (DeviceUtils2.isTurnerDevice()) {
            return;
        }

        // A missing callback counts as not flipped. On pads, flip applies only in landscape:
        // flipped true in portrait gives adjustLayout(false).
        boolean flipped = this.callback != null && this.callback.isFlipped();
        boolean isLandscape;
        if (DeviceUtils2.isPad()) {
            isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            MirrorLogger.debug3(TAG, "onConfigurationChanged: isLandscape = " + isLandscape);
            flipped = flipped && isLandscape;
        }

        this.adjustLayout(flipped);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters here because detaching does not go through setVisibility, and drops any
        // pending delayed dismiss.
        RemoteTrustManager.getInstance().removeBindEventCallback(this);
        RemoteTrustManager.getInstance().removeVerifyEventCallback(this);
        Mirror.getApp().getMainHandler().removeCallbacks(this.dismissRunnable);
    }

    /**
     * Sends the message to deviceId before showing, so every call, retry included, issues the
     * request again. The cancel and retry listeners capture this message and these texts.
     */
    public final void showAuthPanel(TrustMessage message, String title, String subTitle) {
        this.resetViews();
        RemoteTrustManager.getInstance().sendMessage(this.deviceId, message);
        this.setVisibility(VISIBLE);
        this.titleView.setText(title);
        // A null or empty subtitle hides the line instead of leaving a blank row.
        if (TextUtils.isEmpty(subTitle)) {
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(subTitle);
        }

        this.cancelButton.setVisibility(VISIBLE);
        this.cancelButton.setOnClickListener((v) -> {
            // Marks the captured message object itself as cancelled and sends it again before the
            // local cancel handling runs.
            if (message instanceof TrustMessage.BindActionMessage) {
                ((TrustMessage.BindActionMessage) message).cancel = true;
            } else if (message instanceof TrustMessage.VerifyActionMessage) {
                ((TrustMessage.VerifyActionMessage) message).cancel = true;
            }

            RemoteTrustManager.getInstance().sendMessage(this.deviceId, message);
            this.handleCancel();
        });
        this.retryButton.setOnClickListener((v) -> {
            // Retry runs showAuthPanel again with the captured message, which resends it and
            // rebinds both listeners, then notifies the callback.
            this.showAuthPanel(message, title, subTitle);
            this.handleRetry();
        });
        // Touch effect with scale 1.0 on both press and release, so the button does not visibly
        // resize when touched.
        Folme.use(this.cancelButton)
            .touch()
            .setScale(1.0F, ITouchStyle.TouchType.DOWN)
            .setScale(1.0F, ITouchStyle.TouchType.UP)
            .handleTouchOf(this.cancelButton);
    }

    public void showLockedTips(String deviceName) {
        MirrorLogger.debug3(TAG, "showLockedTips");
        // The locked panel shows no buttons: resetViews hides both and nothing here shows them
        // again.
        this.isRisk = true;
        this.resetViews();
        this.setVisibility(VISIBLE);
        this.titleView.setText(R.string.sink_trust_auth_view_title_view_2);
        this.subtitleView.setVisibility(VISIBLE);
        // Formats with the deviceName argument, not with the field set by setDeviceId.
        this.subtitleView.setText(
            DeviceUtils2.isNotPad() ? this.getResources().getString(R.string.sink_trust_auth_view_text_6,
                deviceName) : this.getResources().getString(R.string.sink_trust_auth_view_text_5, deviceName));
    }

    public void showRebindTipsForDevice(String deviceId) {
        this.showRebindTips(deviceId, true);
    }

    public void showRebindTips(String deviceId, boolean ignoreNetworkCheck) {
        this.isRisk = true;
        MirrorLogger.debug3(TAG, "showRebindTips");
        // Rebind requests use 1 as the second argument, where showAuthTips uses 0. The subtitle
        // comes from RemoteTrustManager's risk message for deviceId.
        TrustMessage message = RemoteTrustManager.getInstance()
            .createBindActionMessage(true, 1, ignoreNetworkCheck);
        this.showAuthPanel(message, this.getRiskTitle(),
            RemoteTrustManager.getInstance().getRiskMessage(deviceId));
    }

    public void setIsRisk(boolean isRisk) {
        this.isRisk = isRisk;
    }

    public void setRoundCorner(float radius) {
        // The outline is computed from the view's size whenever the framework asks for it, so the
        // rounding follows later resizes; clipping makes the children respect it.
        this.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
            }
        });
        this.setClipToOutline(true);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Registration follows visibility. Any value other than VISIBLE, INVISIBLE included,
        // unregisters this view, notifies the callback with false and clears isRisk.
        if (visibility == VISIBLE) {
            RemoteTrustManager.getInstance().addBindEventCallback(this);
            RemoteTrustManager.getInstance().addVerifyEventCallback(this);
            if (this.callback != null) {
                this.callback.onVisibilityChanged(true);
            }
        } else {

            RemoteTrustManager.getInstance().removeBindEventCallback(this);
            RemoteTrustManager.getInstance().removeVerifyEventCallback(this);
            if (this.callback != null) {
                this.callback.onVisibilityChanged(false);
            }

            this.isRisk = false;
        }

    }

    public void showRiskTipsForDevice(String deviceId, int reportedReason) {
        this.showRiskTips(deviceId, reportedReason, false);
    }

    public void showRiskTips(String deviceId, int reportedReason, boolean ignoreNetworkCheck) {
        this.isRisk = true;
        MirrorLogger.debug3(TAG, "showRiskTips");
        TrustMessage message = RemoteTrustManager.getInstance()
            .createVerifyActionMessage(true, reportedReason, ignoreNetworkCheck);
        this.showAuthPanel(message, this.getRiskTitle(),
            RemoteTrustManager.getInstance().getRiskMessage(deviceId));
    }

    /**
     * Implemented by the host: isFlipped and isSubScreen steer layout and cancel routing, and
     * onAuthCancel receives the current isRisk.
     */
    public interface AuthViewCallback {
        boolean isFlipped();

        boolean isSubScreen();

        void onAuthCancel(boolean isRisk);

        void onVisibilityChanged(boolean isShowing);

        void onRetry();
    }
}
