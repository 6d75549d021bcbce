/*
 * Keeps one process-wide controller through a nested holder class, sharing the current remote
 * control view, the hosting activity, a state listener and a one-shot created callback.
 * SinkPCActivity fills and clears the activity and view fields as it is created and destroyed.
 * showSinkActivity either brings an existing activity to the front or starts a new one. The
 * activity then calls createSinkView and notifyActivityCreated, and onChannelConfirmed later binds
 * a channel to whichever view is current.
 */
package com.xiaomi.mirror.sinkpc;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.ArrayList;

import app.ui.CurrentDeviceUtil;
import app.ui.RemoteControlView;
import app.ui.ScreenConfig;
import app.ui.StateChangeListener;

public class SinkPCController {
    /**
     * One ScreenConfig for the process lifetime; its display offset selects the activity's display
     * mode and exit hint.
     */
    public final ScreenConfig state = new ScreenConfig();
    public RemoteControlView sinkView;
    public StateChangeListener stateListener;
    public SinkPCActivity activity;
    public SinkActivityCreated createdCallback;

    public static SinkPCController getInstance() {
        return Holder.getInstance();
    }

    public static void registerInterceptActivity() {
        // Any Throwable, such as an error from a missing manager method, is only logged, so
        // registration never fails the caller.
        try {
            ArrayList<String> sinkActivities = new ArrayList<>();
            sinkActivities.add(SinkPCActivity.class.getName());
            Mirror.getApp().getMirrorManager().registerInterceptKeyEventActivity(sinkActivities);
        } catch (Throwable e) {
            MirrorLogger.error3("SinkViewPCController", "no registerInterceptKeyEventActivity method");
        }

    }

    public void finishActivity() {
        // Posted to the main thread, and activity is checked when the task runs, not when it is
        // posted.
        Mirror.runOnMainThread(() -> {
            if (activity != null) {
                activity.finish();
            }
        });
    }

    public void refreshView() {
        // No null check, so this needs a view from createSinkView that releaseView has not cleared
        // since.
        sinkView.onResume();
    }

    public void onChannelConfirmed(Channel channel) {
        // A channel that arrives before any view exists is logged and dropped, not kept for later.
        if (sinkView != null) {
            sinkView.setChannel(channel);
            sinkView.onResume();
        } else {
            MirrorLogger.error3("SinkViewPCController", "sinkView is null when source confirm!");
        }
    }

    public boolean releaseView() {
        if (sinkView != null) {
            sinkView.onStop();
            sinkView = null;
        }

        // Always returns false, whether or not a view was released.
        return false;
    }

    public void setStateListener(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setCreatedCallback(SinkActivityCreated createdCallback) {
        this.createdCallback = createdCallback;
    }

    public void setActivity(SinkPCActivity activity) {
        this.activity = activity;
    }

    public ScreenConfig getState() {
        return state;
    }

    public RemoteControlView createSinkView(Context context, SinkViewListener listener) {
        // A case-insensitive "Mac" device name selects the Mac view; each call replaces the stored
        // view.
        if ("Mac".equalsIgnoreCase(CurrentDeviceUtil.getCurrentDeviceName())) {
            sinkView = SinkMacView.create(context, listener);
        } else {
            sinkView = SinkPCView.createView(context, listener);
        }
        return sinkView;
    }

    public RemoteControlView getSinkView() {
        return sinkView;
    }

    public void notifyStateChange(ScreenCastPc.StateChange stateChange) {
        if (stateListener != null) {
            stateListener.onStateChanged(stateChange);
        }
    }

    public void showSinkActivity() {
        // Mac devices fold the floating sink window, while others dismiss it, before the activity
        // is shown.
        if (CurrentDeviceUtil.isMacDevice()) {
            SinkViewController.getInstance().toggleSinkWindowFold(true);
        } else {
            SinkViewController.getInstance().dismissSinkWindow();
        }
        // With an attached view and a live activity the existing activity is reordered to the
        // front. With an attached view and no activity only an error is logged. Otherwise a new
        // activity is started, tagged with startFlag when a view exists but is not attached.
        if (sinkView != null && sinkView.getAttached()) {
            if (activity != null) {
                Intent intent = new Intent(Mirror.getApp(), SinkPCActivity.class);
                // NEW_TASK is required because the start comes from the application context, not
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextCompat.startActivity(Mirror.getApp(), intent, null);
                MirrorLogger.debug3("SinkViewPCController", "showSinkActivity mirror has been opened. ->" + sinkView);
            } else {
                MirrorLogger.error3("SinkViewPCController", "showSinkActivity fail, mirror has been opened. ->" + sinkView);
            }
        } else {
            Intent intent = new Intent(Mirror.getApp(), SinkPCActivity.class);
            if (sinkView != null) {
                intent.putExtra("startFlag", "startFromWindow");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(Mirror.getApp(), intent, null);
        }
    }

    public void notifyActivityCreated() {
        if (createdCallback != null) {
            createdCallback.OnActivityCreated();
            // Cleared after one call, so each callback set fires at most once.
            createdCallback = null;
        } else {
            MirrorLogger.debug3("SinkViewPCController", "sinkActivity createdCallback is null");
        }
    }

    public void resumeScreen() {
        if (sinkView != null) {
            // Forwards to the view's onPause; with no view it only logs.
            sinkView.onPause();
        } else {
            MirrorLogger.error3("SinkViewPCController", "screen sinkView null");
        }
    }

    public void clearStateListener() {
        stateListener = null;
    }

    public abstract static class Holder {
        /**
         * Created when Holder is first initialized, which the JVM does once and under its
         * class-init lock.
         */
        public static final SinkPCController instance = new SinkPCController();

        public static SinkPCController getInstance() {
            return Holder.instance;
        }
    }

    public interface SinkViewListener {
        void onSinkViewEvent();
    }

}
