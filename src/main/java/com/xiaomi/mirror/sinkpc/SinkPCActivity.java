/*
 * Hosts the remote control view that SinkPCController builds, registers itself with that
 * controller on create and detaches on destroy. Every key except volume and back is turned into a
 * HID keyboard message with a down or up flag and passed to the view. On a virtual-keyboard back
 * press, an unpinned activity needs two presses within the reset interval to exit. Multi-window
 * height changes go to the view as a ratio against the first configuration. A new intent releases
 * the current view and attaches a fresh one.
 */
package com.xiaomi.mirror.sinkpc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.HidKeyboardMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;

import app.ui.MessageListener;
import app.ui.CurrentDeviceUtil;
import app.ui.RemoteControlView;
import app.ui.UserActionListener;

import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;

public class SinkPCActivity extends AppCompatActivity
        implements SinkPCController.SinkViewListener, MessageListener, UserActionListener {
    private static final String TAG = "SinkPCActivity";

    /**
     * Milliseconds allowed between the two back presses before the count is zeroed.
     */
    private static final int RESET_COUNT_INTERVAL = 3 * 1000;

    public RemoteControlView sinkView;

    public FrameLayout contentContainer;

    /**
     * Assigned only in onCreate, so every later height ratio is taken against the starting
     * configuration.
     */
    public Configuration lastConfiguration;

    /**
     * Counts unpinned virtual back presses; resetTask sets it back to 0.
     */
    public int keyPressCount = 0;

    public ResetCountTask resetTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sink_pc);
        contentContainer = findViewById(R.id.sink_container);
        Log.d(TAG, "onCreate: request from " + CurrentDeviceUtil.getCurrentDeviceName());
        // Must run before updateTaskDescription, which dereferences sinkView.
        attachSinkView();
        SinkPCController.getInstance().setActivity(this);
        SinkPCController.getInstance().notifyActivityCreated();
        DeviceUtils2.setLayoutHideNavigation(this);
        updateTaskDescription();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastConfiguration = getResources().getConfiguration();
        resetTask = new ResetCountTask();
    }

    /**
     * Each call asks the controller for a new view, which also becomes the controller's current
     * view. A view already in another parent is removed first, because adding a view that still
     * has a parent throws an IllegalStateException.
     */
    public final void attachSinkView() {
        sinkView = SinkPCController.getInstance().createSinkView(this, this);
        sinkView.setOnUserActionListener(this);
        ViewParent vp = sinkView.getParent();
        if (vp != null) {
            ViewGroup vpGroup = (ViewGroup) vp;
            vpGroup.removeView(sinkView);
        }
        if (contentContainer != null) {
            contentContainer.addView(sinkView);
            sinkView.requestFocus();
        }
    }

    @Override
    public void finish() {
        // Overridden so every finish, including the controller's finishActivity, also removes the
        // task from recents.
        finishAndRemoveTask();
    }

    /**
     * Counts as pinned only when lock task mode is PINNED and this activity is the task's root.
     */
    public final boolean isPinned() {
        boolean lockTaskModeOn =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState()
                        == ActivityManager.LOCK_TASK_MODE_PINNED;
        boolean root = isTaskRoot();
        Log.d(TAG, "isCurrentActivityPinned: " + lockTaskModeOn + "," + root);
        return lockTaskModeOn && root;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and back keys keep platform handling; all other keys are consumed and forwarded.
        if (isSystemKey(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return sendKeyEvent(keyCode, event);
    }

    public final boolean isSystemKey(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * ACTION_DOWN gives flag 0 and ACTION_UP gives flag 1, with the Android key code used as the
     * make code as-is and the meta state as modifiers; any other action sends nothing but is still
     * reported as handled.
     */
    public final boolean sendKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            HidKeyboardMessage msg = MessageFactory.obtain(HidKeyboardMessage.class);
            msg.setFlag(0);
            msg.setMakeCode(keyCode);
            msg.setModifiers(event.getMetaState());
            handleMessage(msg);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            HidKeyboardMessage msg = MessageFactory.obtain(HidKeyboardMessage.class);
            msg.setFlag(1);
            msg.setMakeCode(keyCode);
            msg.setModifiers(event.getMetaState());
            handleMessage(msg);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back from a physical device skips this block and falls through to normal system-key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD) {
            if (isPinned()) {
                return super.onKeyUp(keyCode, event);
            } else {
                // A second back press before the reset task runs closes the mirror.
                keyPressCount++;
                if (keyPressCount == 2) {
                    // Example: press one sets the count to 1, shows the hint and schedules a reset
                    // in 3000 ms; press two within that time reaches 2 and exits.
                    onKeyAction(KeyEvent.KEYCODE_BACK);
                } else {
                    showExitHint();
                    // The pending reset is removed before a new one is posted, so every first
                    // press restarts the full interval.
                    Mirror.getApp().getMainHandler().removeCallbacks(resetTask);
                    Mirror.getApp().getMainHandler().postDelayed(resetTask, RESET_COUNT_INTERVAL);
                }
                return true;
            }
        }
        if (isSystemKey(keyCode, event)) {
            return super.onKeyUp(keyCode, event);
        }
        return sendKeyEvent(keyCode, event);
    }

    public final void showExitHint() {
        // Display offset 0 selects one exit message, and any other offset selects the alternative
        // one.
        if (SinkPCController.getInstance().getState().getDisplayOffset() == 0) {
            ToastUtils.showLongToastText(Mirror.getApp().getString(R.string.mirror_exit_tip));
        } else {
            ToastUtils.showLongToastText(Mirror.getApp().getString(R.string.mirror_exit_tip_other));
        }
    }

    public final void updateTaskDescription() {
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                getResources().getString(R.string.protocol_name));
        setTaskDescription(taskDescription);
        // Also re-applies the controller state's display offset as the view's display mode, which
        // onDismiss relies on.
        sinkView.setDisplayMode(SinkPCController.getInstance().getState().getDisplayOffset());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        MirrorLogger.error3(TAG, "onConfigurationChanged, newConfig:" + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        if (isInMultiWindowMode()) {
            // Example: starting height 800dp and new height 400dp gives 0.5; zero heights are
            // skipped, which avoids division by zero. Outside multi-window the ratio is reset to
            // 1.
            if (lastConfiguration != null && lastConfiguration.screenHeightDp > 0 && newConfig.screenHeightDp > 0) {
                sinkView.setHeightChange((float) newConfig.screenHeightDp / (float) lastConfiguration.screenHeightDp);
            }
        } else {
            sinkView.setHeightChange(1.0f);
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Both forwarded key events and messages from the MessageListener interface end up in the
        // view.
        sinkView.handleMessage(message);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceUtils2.enableNotchMode(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        MirrorLogger.info3(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Fires the controller's created callback again and releases the old view before
        // attachSinkView overwrites the field.
        SinkPCController.getInstance().notifyActivityCreated();
        sinkView.onRelease();
        attachSinkView();
    }

    @Override
    public void onDismiss() {
        updateTaskDescription();
    }

    @Override
    public void onSinkViewEvent() {

    }

    @Override
    public void onKeyAction(int keyCode) {
        if (sinkView != null) {
            // The view is started before finishing; finish then removes the task.
            sinkView.onStart();
        }
        finish();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        MirrorLogger.info3(TAG, "onDestroy");
        super.onDestroy();
        // After this the controller no longer points at this activity, so a later finishActivity
        // call finds null and does nothing. The pending reset is also removed so it cannot run
        // against a destroyed activity.
        contentContainer.removeAllViewsInLayout();
        sinkView = null;
        SinkPCController.getInstance().clearStateListener();
        SinkPCController.getInstance().setActivity(null);
        SinkPCController.getInstance().setCreatedCallback(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Mirror.getApp().getMainHandler().removeCallbacks(resetTask);
    }

    /**
     * Static setter used by ResetCountTask; returns the value it stored.
     */
    public static int setKeyPressCount(SinkPCActivity sinkPCActivity, int keyPressCount) {
        sinkPCActivity.keyPressCount = keyPressCount;
        return keyPressCount;
    }

    /**
     * Posted on the app's main handler; running it zeroes the back-press count.
     */
    public class ResetCountTask implements Runnable {
        @Override
        public void run() {
            SinkPCActivity.setKeyPressCount(SinkPCActivity.this, 0);
        }
    }
}
