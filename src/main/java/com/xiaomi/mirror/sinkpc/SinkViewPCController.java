/*
 * Coordinates the PC mirroring screen through one process-wide singleton that holds the sink view,
 * the hosting activity, a shared PcSinkConfig and several callbacks. Callers create the view with
 * getOrCreateView, open or bring forward the activity with showSinkActivity, and release the view
 * with onSinkViewDetached. The activity-created and remote-mirror callbacks are cleared after
 * firing once, while the config listener stays until it is unregistered. No method synchronizes,
 * so these fields are shared without locking.
 */
package com.xiaomi.mirror.sinkpc;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.ArrayList;

/**
 * 连接pc相关参数
 */
public class SinkViewPCController {
    public static final String TAG = "SinkViewPCController";

    public static final String START_FROM_WINDOW = "startFromWindow";
    public SinkPCView mSinkView;

    /**
     * The holder defers creating the instance until getInstance first loads this class, and class
     * initialization makes that creation happen once.
     */
    public static final class Holder {
        public static final SinkViewPCController INSTANCE = new SinkViewPCController();
    }

    public static SinkViewPCController getInstance() {
        return Holder.INSTANCE;
    }

    public SinkPCActivity mSinkActivity;
    public SinkViewController.RemoteMirrorCallback mRemoteMirrorCallback;
    public SinkActivityCreated mSinkActivityCreatedCallback;
    public OnConfigChanged mConfigChangeListenr;

    public PcSinkConfig mConfig;

    public SinkViewPCController() {
        mConfig = new PcSinkConfig();
    }

    public static void setInterceptKeyEventActivity() {
        // Catches Throwable so that a platform without this registration method only logs an
        // error; the list holds just the SinkPCActivity class name.
        try {
            ArrayList<String> list = new ArrayList<>();
            list.add(SinkPCActivity.class.getName());
            Mirror.getInstance().getMirrorManager().registerInterceptKeyEventActivity(list);
        } catch (Throwable t) {
            Logs.e(TAG, "no registerInterceptKeyEventActivity method");
        }
    }

    public void dismissSinkWindow() {
        // finish is posted to the main thread, and mSinkActivity is read when that task runs, not
        // when dismissSinkWindow is called.
        Mirror.runOnMainThread(() -> {
            if (mSinkActivity != null) {
                mSinkActivity.finish();
            }
        });
    }

    public PcSinkConfig getConfig() {
        return mConfig;
    }


    public SinkPCView getOrCreateView(Context context, SinkViewLoadingCallBack loadingCallBack) {
        // Reuses the existing view, so the context and loading callback are used only on the first
        // call, or on the first call after onSinkViewDetached.
        if (mSinkView == null) {
            mSinkView = SinkPCView.inflate(context, loadingCallBack);
        }
        return mSinkView;
    }

    public SinkPCView getSinkView() {
        return mSinkView;
    }

    public void notifyConfigChanged(ScreenCastPc.StateChange stateChange) {
        if (mConfigChangeListenr != null) {
            mConfigChangeListenr.onConfigChange(stateChange);
        }
    }

    public void onAdvConnected() {
        // Requires the view to exist already; if it is null this line throws a
        // NullPointerException.
        mSinkView.postStartMirror();
        if (mRemoteMirrorCallback != null) {
            mRemoteMirrorCallback.onMirrorConnected();
            // Cleared after one call so that a later connection does not fire the same callback
            // again.
            mRemoteMirrorCallback = null;
        }
    }

    /**
     * Always returns false; the view is destroyed and dropped so that the next getOrCreateView
     * inflates a new one.
     */
    public boolean onSinkViewDetached() {
        if (mSinkView != null) {
            mSinkView.destroy();
            mSinkView = null;
        }
        return false;
    }

    public void registeConfigChangeListener(OnConfigChanged configChanged) {
        this.mConfigChangeListenr = configChanged;
    }

    public void setActivityCreatedCallback(SinkActivityCreated sinkActivityCreated) {
        this.mSinkActivityCreatedCallback = sinkActivityCreated;
    }

    public void setSinkActivity(SinkPCActivity sinkActivity) {
        this.mSinkActivity = sinkActivity;
    }

    public void showSinkActivity() {
        // Closes the window-mode sink first, then either brings the activity of an attached view
        // forward or starts a new activity.
        SinkViewController.getInstance().dismissSinkWindow();
        if (mSinkView != null && mSinkView.getAttached()) {
            if (mSinkActivity != null) {
                final Intent intent = new Intent(Mirror.getInstance(), SinkPCActivity.class);
                // REORDER_TO_FRONT brings an existing activity instance to the front instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ContextCompat.startActivity(Mirror.getInstance(), intent, null);
                Logs.d(TAG, "showSinkActivity mirror has been opened. ->" + mSinkView);
            } else {
                Logs.e(TAG, "showSinkActivity fail, mirror has been opened. ->" + mSinkView);
            }
            return;
        }
        final Intent intent = new Intent(Mirror.getInstance(), SinkPCActivity.class);
        // The startFlag extra is added only when a view exists but is not attached.
        if (mSinkView != null) {
            intent.putExtra("startFlag", START_FROM_WINDOW);
        }

        // NEW_TASK is required because the application context, not an activity, starts this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(Mirror.getInstance(), intent, null);
    }

    public void sinkActivityCreated() {
        if (mSinkActivityCreatedCallback != null) {
            // Fires at most once per registration; a later activity creation only logs.
            mSinkActivityCreatedCallback.OnActivityCreated();
            mSinkActivityCreatedCallback = null;
        } else {
            Logs.d(TAG, "sinkActivity createdCallback is null");
        }
    }

    public void startMirror() {
        if (mSinkView != null) {
            // Acts only on an existing view and never creates one.
            mSinkView.keepConnection();
        } else {
            Logs.e(TAG, "screen sinkView null");
        }
    }

    public void unregisteConfigChangeListener() {
        this.mConfigChangeListenr = null;
    }

    public interface RemoteMirrorCallback {

        public void onMirrorConnected();

        public void onMirrorResume();
    }

    /**
     * getOrCreateView passes this to SinkPCView.inflate so the view can report whether loading
     * finished or failed.
     */
    public interface SinkViewLoadingCallBack {
        public void loadingComplete();

        public void loadingError();
    }
}
