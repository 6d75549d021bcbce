/*
 * Bridges trust-manager auth and status events to one page-level AuthCallback, and answers peer
 * queries for the bound AuthPeer. bind stores the device id, peer and callback, then registers
 * with the RemoteTrustManager singleton for both kinds of event, which also reports an expose
 * event. unregister removes both registrations and cancels the running auth only when the
 * manager's current peer is this one. Each event is forwarded only when a callback is set, so
 * events that arrive before bind, or with a null callback, are dropped. With no peer bound, the
 * peer queries return false, the tag, null or this object.
 */
package com.xiaomi.mirror.trust;

import android.content.Context;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.TrustMessage;

public class RemoteTrustEventImpl implements RemoteTrustManager.AuthEventCallback, RemoteTrustManager.StatusEventCallback {
  public String tag = "RemoteTrustEventImpl";
  public String deviceId;
  public AuthPeer authSource;
  public AuthCallback callback;

  @Override
  public void onAuthSuccess(AuthPeer from, TrustMessage.AuthActionMessage msg) {
    MirrorLogger.debug3(tag, "onAuthSuccess");
    if (callback != null) {
      callback.onAuthSuccess(from, msg);
    }
  }

  @Override
  public void onAuthRetry() {
    if (callback != null) {
      callback.onAuthRetry();
    }
  }

  @Override
  public void onAuthError() {
    MirrorLogger.warn3(tag, "onUnknownAuthEvent");
    if (callback != null) {
      callback.onAuthError();
    }
  }

  @Override
  public void onDowngraded() {
    MirrorLogger.warn3(tag, "onFingerDowngradeToPassword");
    // A downgrade is handled as an abort, so the callback receives onAuthAborted.
    onAuthAborted();
  }

  @Override
  public void onAuthAborted() {
    MirrorLogger.warn3(tag, "onReceiveAuthError: cancel fingerprint auth");
    if (callback != null) {
      callback.onAuthAborted();
    }
  }

  @Override
  public void onAuthCancelled() {
    MirrorLogger.warn3(tag, "onPasswordCanceled");
    if (callback != null) {
      // The callback is told onDowngraded for this event, because AuthCallback has no separate
      // cancel method.
      callback.onDowngraded();
    }
  }

  @Override
  public void onStatusEvent(String deviceId, TrustMessage.StatusEventMessage msg) {
    // canAuth is read fresh on every status event and the message itself is not inspected. Each
    // event that finds canAuth false calls onAuthUnavailable again, and true is never reported.
    boolean canAuth = RemoteTrustManager.getInstance().canAuth();
    MirrorLogger.debug3(tag, "onReceiveStatusEvent: canAuth=" + canAuth);
    if (!canAuth && callback != null) {
      callback.onAuthUnavailable();
    }
  }

  @Override
  public  boolean isAuthenticated() {
    if (authSource == null) {
      MirrorLogger.warn3(tag, "mFrom is null");
      return false;
    }
    return authSource.isAuthenticated();
  }

  @Override
  public boolean isRemote() {
    if (authSource == null) {
      MirrorLogger.warn3(tag, "mFrom is null");
      return false;
    }
    return authSource.isRemote();
  }

  @Override
  public String getAuthFromName() {
    if (authSource == null) {
      MirrorLogger.warn3(tag, "mFrom is null");
      return tag;
    }
    return authSource.getAuthFromName();
  }

  @Override
  public Context getContext() {
    if (authSource == null) {
      MirrorLogger.warn3(tag, "mFrom is null");
      return null;
    }

    return authSource.getContext();
  }

  public AuthPeer getAuthSource() {
    if (authSource == null) {
      MirrorLogger.warn3(tag, "mFrom is null");
      // With no peer bound, this object returns itself, and cancelAuth compares that against the
      // manager's current peer.
      return this;
    }

    return authSource;
  }

  public void bind(String deviceId, AuthPeer authSource, AuthCallback callback) {
    this.deviceId = deviceId;
    this.authSource = authSource;
    this.callback = callback;

    // Fields are set before registering so that events arriving right after registration, and the
    // expose report, already see the new callback and device id.
    register();
  }

  public void unregister() {
    RemoteTrustManager.getInstance().removeAuthEventCallback(this);
    RemoteTrustManager.getInstance().removeStatusEventCallback(this);
    cancelAuth();
  }

  public final void register() {
    RemoteTrustManager.getInstance().addAuthEventCallback(this);
    RemoteTrustManager.getInstance().addStatusEventCallback(this);

    TrustReporter.reportExpose(deviceId);
  }

  private void cancelAuth() {
    MirrorLogger.debug3(tag, "cancel: deviceId=" + deviceId);
    AuthPeer from = RemoteTrustManager.getInstance().getAuthFrom();
    // 传入的AuthPeer非当前activity 代表是别的授权画面
    // 这样别的画面的解锁就不会终止
    if (from == getAuthSource()) {
      RemoteTrustManager.getInstance().cancelAuth(deviceId);
    }
  }

  public interface AuthCallback {
    void onAuthSuccess(AuthPeer authPeer, TrustMessage.AuthActionMessage msg);

    void onAuthRetry();

    void onAuthError();

    void onDowngraded();

    void onAuthAborted();
    /**
     * 可能会出现指纹和密码已经被管控
     * 通知关闭授权页面
     */
    void onAuthUnavailable();
  }
}
