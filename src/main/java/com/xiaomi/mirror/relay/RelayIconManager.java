/*
 * Forwards every MirrorCallback event to a delegate, chosen by whether the installed launcher
 * declares relay support in its manifest metadata. RelayIconImpl maps the events onto the
 * RelayIconHelper singleton: start shows the icon, share stores its details, progress shows a
 * temporary result icon and stop hides it. NoOpRelayIcon is used when support is absent. The
 * choice is made during construction and can be redone by refreshDockStatus, which swaps the
 * delegate on the main thread. Each forwarding method checks the delegate for null first.
 */
package com.xiaomi.mirror.relay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.concurrent.CompletableFuture;

public class RelayIconManager implements MirrorCallback {
    public MirrorCallback delegate;
    /**
     * Field initialisers run before the constructor body, so this value is already set when the
     * constructor calls initDelegate; it reads package metadata on the constructing thread.
     */
    public boolean useDockRelay =  checkRelayDockEnabled();

    public RelayIconManager(Context ctx) {
        initDelegate(ctx);
    }

    @Override
    public void onStart() {
        if (delegate != null) {
            delegate.onStart();
        }
    }

    @Override
    public void onShare(String packageName, Bitmap thumbnail, String title, String subtitle, int deviceType, String deviceId, boolean relayable) {
        MirrorLogger.debug3("RelayIconManager", "updateIcon deviceId="+deviceId+",deviceType="+deviceType);
        if (delegate != null) {
            delegate.onShare(packageName, thumbnail, title, subtitle, deviceType, deviceId, relayable);
        }

    }

    @Override
    public void runOnUi(Runnable action, String packageName) {
        if (delegate != null) {
            delegate.runOnUi(action,packageName);
        }
    }
    @Override
    public String getTitle() {
        // Queries fall back to an empty string, or to false in isEnabled, when no delegate is set.
        return delegate != null ? delegate.getTitle() : "";
    }

    @Override
    public String getSubtitle() {
        return delegate != null ? delegate.getSubtitle() : "";
    }

    @Override
    public boolean isEnabled() {
        return delegate != null && delegate.isEnabled();
    }

    @Override
    public void onThumbnail(String packageName, Bitmap thumbnail) {
        if (delegate != null) {
            delegate.onThumbnail(packageName, thumbnail);
        }
    }

    @Override
    public void onProgress(int percent) {
        MirrorLogger.debug3("RelayIconManager", "relayComplete " + percent);
        if (delegate != null) {
            delegate.onProgress(percent);
        }
    }

    @Override
    public void onError(String errorMsg) {
        if (delegate != null) {
            delegate.onError(errorMsg);
        }
    }

    @Override
    public void onStop() {
        if (delegate != null) {
            delegate.onStop();
        }
    }

    /**
     * Turns each callback into a call on the RelayIconHelper singleton; the context argument is
     * not kept.
     */
    public static class RelayIconImpl implements MirrorCallback {

        public RelayIconImpl(Context ctx) {
        }

        @Override
        public void onStart() {
            RelayIconHelper.getInstance().showIcon();
        }

        @Override
        public void onShare(String packageName, Bitmap thumbnail, String title, String subtitle, int deviceType, String deviceId, boolean relayable) {
            RelayIconHelper.getInstance().updateIcon(packageName, thumbnail, title, subtitle, deviceType, deviceId, relayable);
        }

        @Override
        public void runOnUi(Runnable action, String packageName) {
            RelayIconHelper.getInstance().registerIconAction(action, packageName);
        }

        @Override
        public String getTitle() {
            // Returns the remote device id, and getSubtitle returns the package name, as last
            // stored by updateIcon or null before that.
            return RelayIconHelper.getInstance().getRemoteDeviceId();
        }
        @Override
        public String getSubtitle() {
            return RelayIconHelper.getInstance().getPackageName();
        }

        @Override
        public boolean isEnabled() {
            return RelayIconHelper.getInstance().isIconVisible();
        }

        @Override
        public void onThumbnail(String packageName, Bitmap thumbnail) {
            RelayIconHelper.getInstance().updateIconBitmap(packageName, thumbnail);
        }

        @Override
        public void onProgress(int percent) {
            RelayIconHelper.getInstance().notifyRelayResult(percent);
        }

        @Override
        public void onError(String errorMsg) {
            // The message is passed where hideIconForDevice expects a device id, so the icon hides
            // only if the message is non-null and either no id is stored or it equals the stored
            // id.
            RelayIconHelper.getInstance().hideIconForDevice(errorMsg);
        }

        @Override
        public void onStop() {
            RelayIconHelper.getInstance().hideIcon();
        }
    }

    /**
     * Declares no methods of its own; it is the delegate whenever the launcher does not declare
     * relay support.
     */
    public static class NoOpRelayIcon implements MirrorCallback {
    }

    public final ApplicationInfo queryApplicationInfo(String pkg) {
        try {
            // GET_META_DATA makes the returned info carry metaData; an uninstalled package prints
            // its stack trace and yields null.
            return Mirror.getApp().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void initDelegate(Context ctx) {
        // The old delegate is stopped before it is replaced, which for a RelayIconImpl hides the
        // icon; on the first call from the constructor delegate is still null, so nothing is
        // stopped.
        if (delegate != null) {
            delegate.onStop();
        }
        if (useDockRelay) {
            delegate = new RelayIconImpl(ctx);
        } else {
            delegate = new NoOpRelayIcon();
        }
    }



    public final boolean checkRelayDockEnabled() {
        // The second launcher package is tried only when the first is not installed. Support is
        // reported if either metadata boolean is true; a missing package or missing metadata gives
        // false.
        ApplicationInfo info = queryApplicationInfo("com.miui.home");
        if (info == null) {
            info = queryApplicationInfo("com.mi.android.globallauncher");
        }
        if (info != null && info.metaData != null) {
            final boolean enabled = info.metaData.getBoolean("com.xiaomi.mirror.relay_dock", false);
            return enabled ? true :  info.metaData.getBoolean("com.xiaomi.mirror.relay_recents", false);
        }
        return false;
    }

    // Re-reads the launcher metadata in the background and rebuilds the delegate on the main thread if it changed.
    public void refreshDockStatus(final Context ctx) {
        // supplyAsync without an executor runs the package lookup on the common fork-join pool,
        // off the caller's thread.
        CompletableFuture.supplyAsync(this::checkRelayDockEnabled).thenAccept(enabled -> {
            Mirror.runOnMainThread(() -> {
                // Comparing and assigning on the main thread keeps useDockRelay and delegate
                // changes on one thread; an unchanged result keeps the current delegate and its
                // icon state.
                if (useDockRelay != enabled) {
                    useDockRelay = enabled;
                    initDelegate(ctx);
                }
            });
        });
    }
}
