/*
 * Presents an authentication prompt panel whose visibility drives its registration with the shared
 * trust manager. A subclass supplies the log tag and fills the title, subtitle and icon in
 * refreshContent. The caller sets the device and source with setAuthSource, then calls showAuth,
 * which makes the view visible, registers it for auth and status events and may start a
 * fingerprint auth action. Hiding the view, by hideAuth or by a status event saying auth is no
 * longer possible, unregisters it and cancels the pending auth. Queries about the auth source are
 * forwarded to mFrom when it is set.
 */
package app.authui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;

public abstract class AuthView extends RelativeLayout implements RemoteTrustManager.AuthEventCallback, RemoteTrustManager.StatusEventCallback {
    /**
     * Filled once from getTAG in init, which runs inside the superclass constructor, so a
     * subclass's getTAG cannot rely on its own fields, which are not yet assigned at that point.
     */
    public String TAG;
    public TextView mActionBtn;
    public LinearLayout mContainer;
    public String mDeviceId;
    public ImageView mIcon;
    /**
     * Receives success and unavailability notices. It is set by showAuth and may be null, in which
     * case both notices are dropped.
     */
    public RemoteTrustEventImpl.AuthCallback mListener;
    public TextView mSubTitle;
    public TextView mTitle;
    /**
     * Source this view acts for. It stays null until setAuthSource, and while it is null the
     * forwarded queries fall back to defaults and log a warning.
     */
    public AuthPeer mFrom;

    public AuthView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * True centers the container and uses the alternate top margins. False pins the container to
     * the top.
     */
    public void adjustLayout(boolean isFlip) {
        MirrorLogger.debug3(this.TAG, "adjustLayout: isFlip=" + isFlip);
        this.mContainer.setGravity(isFlip ? Gravity.CENTER : Gravity.TOP);
        Resources resources = getResources();
        ((MarginLayoutParams) this.mIcon.getLayoutParams()).topMargin = isFlip ? resources.getDimensionPixelSize(R.dimen.auth_view_top_margin_2) : resources.getDimensionPixelSize(R.dimen.auth_view_top_margin);
        ((MarginLayoutParams) this.mTitle.getLayoutParams()).topMargin = isFlip ? resources.getDimensionPixelSize(R.dimen.auth_view_top_margin_6) : resources.getDimensionPixelSize(R.dimen.auth_view_top_margin_5);
        ((MarginLayoutParams) this.mActionBtn.getLayoutParams()).topMargin = isFlip ? resources.getDimensionPixelSize(R.dimen.auth_view_top_margin_4) : resources.getDimensionPixelSize(R.dimen.auth_view_top_margin_3);
    }

    public void cancel() {
        MirrorLogger.debug3(this.TAG, "cancel: deviceId=" + this.mDeviceId);
        // Compares by reference, so hiding this view cancels only an auth whose current source is
        // this view's own source.
        if (RemoteTrustManager.getInstance().getAuthFrom() == getAuthFrom()) {
            RemoteTrustManager.getInstance().cancelAuth(this.mDeviceId);
        }
    }

    // Falls back to this view itself when no source has been set.
    @NonNull
    public AuthPeer getAuthFrom() {
        AuthPeer authPeer = this.mFrom;
        if (authPeer != null) {
            return authPeer;
        }
        MirrorLogger.warn3(this.TAG, "mFrom is null");
        return this;
    }

    @Override
    public String getAuthFromName() {
        String tag = this.TAG;
        AuthPeer authPeer = this.mFrom;
        if (authPeer != null) {
            return authPeer.getAuthFromName();
        }
        MirrorLogger.warn3(tag, "mFrom is null");
        // Without a source, the log tag doubles as the name.
        return tag;
    }

    public abstract String getTAG();

    public void hideAuth() {
        MirrorLogger.debug3(this.TAG, "hideAuth: deviceId=" + this.mDeviceId);
        setVisibility(GONE);
    }

    public void init(Context context) {
        this.TAG = getTAG();
        View root = LayoutInflater.from(context).inflate(R.layout.auth_view, null);
        addView(root);
        this.mContainer = (LinearLayout) root.findViewById(R.id.container);
        this.mIcon = (ImageView) root.findViewById(R.id.icon);
        this.mTitle = (TextView) root.findViewById(R.id.title);
        this.mSubTitle = (TextView) root.findViewById(R.id.subtitle);
        // refreshContent runs before mActionBtn is assigned on the next line, so during this first
        // call a subclass sees mActionBtn as null.
        refreshContent();
        TextView textView = (TextView) root.findViewById(R.id.button);
        this.mActionBtn = textView;
        // Touches on the button go through the touch style, with its scale kept at 1.0 both when
        // pressed and when released.
        Folme.useAt(textView).touch().setScale(1.0f, ITouchStyle.TouchType.DOWN).setScale(1.0f, ITouchStyle.TouchType.UP).handleTouchOf(this.mActionBtn);
    }

    @Override
    public boolean isAuthenticated() {
        AuthPeer authPeer = this.mFrom;
        if (authPeer != null) {
            return authPeer.isAuthenticated();
        }
        MirrorLogger.warn3(this.TAG, "mFrom is null");
        // Without a source, the view reports itself as neither authenticated nor remote.
        return false;
    }

    @Override
    public boolean isRemote() {
        AuthPeer authPeer = this.mFrom;
        if (authPeer != null) {
            return authPeer.isRemote();
        }
        MirrorLogger.warn3(this.TAG, "mFrom is null");
        return false;
    }

    @Override
    public void onAuthSuccess(AuthPeer authPeer, TrustMessage.AuthActionMessage authActionMessage) {
        MirrorLogger.debug3(this.TAG, "onAuthSuccess");
        RemoteTrustEventImpl.AuthCallback authCallback = this.mListener;
        if (authCallback != null) {
            authCallback.onAuthSuccess(authPeer, authActionMessage);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        MirrorLogger.debug3(this.TAG, "onConfigurationChanged");
        // Text sizes are re-read because dimension resources can differ per configuration.
        this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.auth_view_size_2), getResources().getDisplayMetrics()));
        // applyDimension with pixel units returns its input unchanged, so each text size equals
        // the dimension's pixel value for the current configuration.
        this.mActionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.auth_view_size), getResources().getDisplayMetrics()));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MirrorLogger.debug3(this.TAG, "onDetachedFromWindow");
        // This only unregisters. Unlike hiding, detaching does not cancel a pending auth.
        RemoteTrustManager.getInstance().removeAuthEventCallback(this);
        RemoteTrustManager.getInstance().removeStatusEventCallback(this);
    }

    @Override
    public void onStatusEvent(String deviceId, TrustMessage.StatusEventMessage statusEventMessage) {
        boolean canAuth = RemoteTrustManager.getInstance().canAuth();
        MirrorLogger.debug3(this.TAG, "onReceiveStatusEvent: canAuth=" + canAuth);
        // A status event acts only when canAuth is false. Hiding goes through setVisibility, so
        // the view is unregistered and the auth cancelled before the listener hears that auth is
        // unavailable.
        if (!canAuth) {
            setVisibility(GONE);
            if (this.mListener != null) {
                this.mListener.onAuthUnavailable();
            }
        }
    }

    public abstract void refreshContent();

    /**
     * Must run before showAuth, which reports the exposure and sends the auth action using
     * mDeviceId and getAuthFrom.
     */
    public void setAuthSource(String deviceId, AuthPeer authPeer) {
        this.mDeviceId = deviceId;
        this.mFrom = authPeer;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // VISIBLE registers both callbacks and reports an exposure for mDeviceId each time it is
        // passed. Any other value, INVISIBLE included, unregisters both callbacks and cancels.
        if (visibility == VISIBLE) {
            RemoteTrustManager.getInstance().addAuthEventCallback(this);
            RemoteTrustManager.getInstance().addStatusEventCallback(this);
            TrustReporter.reportExpose(this.mDeviceId);
            return;
        }
        RemoteTrustManager.getInstance().removeAuthEventCallback(this);
        RemoteTrustManager.getInstance().removeStatusEventCallback(this);
        cancel();
    }

    public void showAuth(RemoteTrustEventImpl.AuthCallback authCallback) {
        MirrorLogger.debug3(this.TAG, "showAuth: deviceId=" + this.mDeviceId);
        setVisibility(VISIBLE);
        this.mListener = authCallback;
        refreshContent();
        // The auth action is sent only when a fingerprint is available. Otherwise the view just
        // shows its content and waits for events.
        if (RemoteTrustManager.getInstance().isFingerprintAvailable()) {
            RemoteTrustManager.getInstance().sendAuthAction(this.mDeviceId, getAuthFrom(), true, true);
        }
    }
}
