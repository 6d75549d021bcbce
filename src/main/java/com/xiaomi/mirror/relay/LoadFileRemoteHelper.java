/*
 * Serves photo and file-choice requests from a remote device. It opens LoadFileBridgeActivity on
 * the default display and sends the outcome back as a NoteMessage. scheduleNoteMsg stores the
 * request in mCurrentMsg and keeps an advanced connection to the requesting terminal. It then
 * registers mPhotoResultReceiver and launches the activity. When the activity broadcasts its
 * result, the receiver sends either the files or a cancel, releases the connection, clears
 * mCurrentMsg and unregisters itself.
 */
package com.xiaomi.mirror.relay;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.activity.LoadFileBridgeActivity;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.NoteMessage;
import com.xiaomi.mirror.resource.ResourceManagerImpl;

import java.util.ArrayList;

/**
 * 处理远端的拍照或文件选择请求，在主屏拉起对应页面并回传结果
 */
public class LoadFileRemoteHelper {
    public static final String TAG = "LoadFileRemoteHelper";
    /**
     * The request being served, which the receiver reads for its screen id, type and session id.
     * It is cleared after each result.
     */
    public NoteMessage mCurrentMsg;
    /**
     * Held from the start of a request until its result or cancel, so at most one connection
     * reference is kept.
     */
    public AdvConnectionReference mAdvConnectionReference;

    public static final class Holder {
        public static final LoadFileRemoteHelper INSTANCE = new LoadFileRemoteHelper();
    }

    private LoadFileRemoteHelper() {
    }

    public static LoadFileRemoteHelper getInstance() {
        return LoadFileRemoteHelper.Holder.INSTANCE;
    }

    /**
     * The receiver is registered before the activity starts, so a result broadcast sent quickly is
     * not missed. The method code is passed to the activity as bridge_method.
     */
    private void launchMainScreenAction(Context context, int method, Parcelable params) {
        Logs.d(TAG, "launchMainScreenAction-> " + method);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.pcbridge.action.result");
        LocalBroadcastManager.getInstance(context).registerReceiver(mPhotoResultReceiver, filter);

        Intent intent = new Intent(context, LoadFileBridgeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bridge_method", method);
        if (params != null) {
            intent.putExtra("bridge_params", params);
        }
        context.startActivity(intent, ActivityOptions.makeBasic()
                .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
    }

    /**
     * Restarts the bridge activity with the finish action instead of calling it directly, relying
     * on CLEAR_TOP to reach the running instance.
     */
    private void finishMainScreenActivity(Context context) {
        Logs.d(TAG, "finishMainScreenActivity.");
        Intent intent = new Intent(context, LoadFileBridgeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.miui.pcbridge.action.finish");
        context.startActivity(intent, ActivityOptions.makeBasic()
                .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
    }

    /**
     * Any earlier connection reference is released before a new one is taken, so a new request
     * replaces an unfinished one.
     */
    private void scheduleLoadFile(TerminalImpl terminal, NoteMessage noteMessage) {
        if (mAdvConnectionReference != null) {
            mAdvConnectionReference.release();
        }
        mAdvConnectionReference = ConnectionManagerImpl.get().keepAdvConnection(terminal);
        mCurrentMsg = noteMessage;
        // Request type 1 (photo) maps to bridge method 2, and type 0 (file choice) maps to method
        // 1. Other types keep the connection but launch nothing.
        switch (mCurrentMsg.type) {
            case 1:
                launchMainScreenAction(Mirror.getInstance(), 2,
                        null);
                break;

            case 0:
                launchMainScreenAction(Mirror.getInstance(), 1,
                        null);
                break;
        }
    }

    private void cancelLoadFile(NoteMessage noteMessage) {
        finishMainScreenActivity(Mirror.getInstance());
        if (mAdvConnectionReference != null) {
            mAdvConnectionReference.release();
            mAdvConnectionReference = null;
        }
    }

    /**
     * Action 0 starts serving a request and action 2 cancels it. Other actions are ignored.
     */
    public void scheduleNoteMsg(TerminalImpl terminal, NoteMessage noteMessage) {
        switch (noteMessage.action) {
            case 0:
                scheduleLoadFile(terminal, noteMessage);
                break;

            case 2:
                cancelLoadFile(noteMessage);
                break;
        }
    }

    public final BroadcastReceiver mPhotoResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Missing codes default to 0, which is not RESULT_OK and so is treated as a cancel.
            int requestCode = extras.getInt("request_code", 0);
            int resultCode = extras.getInt("result_code", 0);
            Uri uri = extras.getParcelable("result_uri");
            Logs.d(TAG,
                    "onReceive-> requestCode:" + requestCode + " resultCode:" + resultCode
                            + "; uri:" + uri + ";" + mCurrentMsg);

            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> uris = new ArrayList<>();
                // Request code 2 (photo) carries a single URI in result_uri. Request code 1 (file
                // choice) carries either a list in result_data or a single URI as the intent data.
                if (requestCode == 2) {
                    uris.add(uri);
                } else if (requestCode == 1) {
                    ArrayList<Uri> list = intent.getParcelableArrayListExtra("result_data");
                    if (list == null) {
                        uris.add(intent.getData());
                    } else {
                        uris.addAll(list);
                    }
                }

                Logs.d(TAG, "onReceive-> uris:" + uris);
                ClipDataMessage data = new ClipDataMessage();
                // URIs whose file info cannot be resolved are left out, so the reply may list
                // fewer files than were chosen.
                for (Uri u : uris) {
                    ClipDataMessage.FileInfo fileInfo = ResourceManagerImpl.get().getFileInfo(u);
                    if (fileInfo != null) {
                        data.fileList.add(fileInfo);
                    }
                }
                NoteMessage noteMessage = NoteMessage.generateReadyNoteMessage(mCurrentMsg.screenId, mCurrentMsg.type, data);
                MessageManagerImpl.get().send(noteMessage, mCurrentMsg.getSessionId(),
                        ConnectionManagerImpl.get().safeGetAndroidTerminal());
            } else {
                // With no stored request, the cancel goes out with screen 0, type -1 and session
                // 0.
                if (mCurrentMsg == null) {
                    MessageManagerImpl.get().send(NoteMessage.generateCancelNoteMessage(0, -1), 0L,
                            ConnectionManagerImpl.get().safeGetAndroidTerminal());
                } else {
                    MessageManagerImpl.get().send(NoteMessage.generateCancelNoteMessage(
                            mCurrentMsg.screenId, mCurrentMsg.type),
                            mCurrentMsg.getSessionId(),
                            ConnectionManagerImpl.get().safeGetAndroidTerminal());
                }
            }

            if (mAdvConnectionReference != null) {
                mAdvConnectionReference.release();
                mAdvConnectionReference = null;

            }
            // Resetting the state and unregistering after each result means the next launch
            // registers the receiver afresh.
            mCurrentMsg = null;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };
}
