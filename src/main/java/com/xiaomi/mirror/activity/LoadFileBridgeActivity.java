/*
 * Acts as a short-lived bridge that opens an image picker or the camera for a caller and reports
 * the outcome through a local broadcast. handleIntent wakes the screen, registers a finish
 * receiver and starts the request chosen by the bridge_method extra. onActivityResult packs the
 * request code, result code, camera output URI and any picked items into a result broadcast, then
 * finishes. mResultSent lets onDestroy send a fallback result only when nothing was reported.
 */
package com.xiaomi.mirror.activity;

import app.subscreen.PermissionHelper;

import com.xiaomi.mirror.utils.FileUtils;

import app.report.MiReportUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.MirrorLogger;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import miui.os.UserHandle;

import app.mirror.util.CacheDirUtils;

public class LoadFileBridgeActivity extends Activity {

    private static final String TAG = "LoadFileBridgeActivity";

    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    private static final int REQUEST_CODE_TAKE_PHOTO = 2;

    /**
     * Assigned in handleIntent. onActivityResult and onDestroy use it without a null check, so
     * they rely on handleIntent having run from onCreate.
     */
    public LocalBroadcastManager mBroadcastManager = null;

    public boolean mResultSent = false;

    public Uri mResultUri;

    public final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The gallery package is tried first. If nothing in it resolves the pick intent, the package
     * restriction is dropped so any image picker may answer.
     */
    public final void launchGalleryPick(int requestCode) {
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra("pick-upper-bound", 10);
        intent.setType("image/*");
        intent.setPackage("com.miui.gallery");

        if (getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
            intent.setPackage(null);
        }

        startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    public final void handleIntent(Intent intent) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.pcbridge.action.finish");

        acquireWakeLock();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBroadcastManager.registerReceiver(mFinishReceiver, filter);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (intent != null && intent.getExtras() != null) {
            // 1 picks images and 2 takes a photo. A missing extra reads as 0 and, like any other
            // value, starts nothing, so the activity stays open until a finish action arrives.
            int method = intent.getExtras().getInt("bridge_method", 0);
            switch (method) {
            case 1:
                launchGalleryPick(REQUEST_CODE_PICK_IMAGE);
                break;

            case 2:
                takePhoto(REQUEST_CODE_TAKE_PHOTO);
                break;
            }
        }

        // An intent carrying the finish action, including one delivered through onNewIntent,
        // closes the bridge. onDestroy then sends the fallback result if none was sent.
        if ("com.miui.pcbridge.action.finish".equals(intent.getAction())) {
            MirrorLogger.debug3(TAG, "handleIntent finish");
            finish();
        }
    }

    public final void takePhoto(int requestCode) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The photo target is a cache file named Relay_ plus a yyyyMMdd_HHmmss timestamp, exposed
        // as a share URI. With no URI the activity finishes and onDestroy reports code 0.
        mResultUri = CacheDirUtils.getShareUri(this, FileUtils.getCacheFile(
                "Relay_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg"));
        MirrorLogger.debug3(TAG, "takePhoto-> uri:" + mResultUri);
        if (mResultUri != null) {
            intent.putExtra("ShowCameraWhenLocked", true);
            intent.putExtra("StartActivityWhenLocked", true);
            intent.putExtra("output", mResultUri);
            intent.setComponent(new ComponentName("com.android.camera", "com.android.camera.Camera"));
            // Each activity resolving the explicit camera component is granted read/write access
            // to the output URI for the current user before launch. If none resolves, the activity
            // finishes without launching anything.
            List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
            if (infos.size() > 0) {
                for (ResolveInfo info : infos) {
                    Log.d(TAG, "takePhoto-> " + info.activityInfo.packageName);
                    PermissionHelper.grantReadWriteUriPermission(mResultUri, info.activityInfo.packageName,
                            UserHandle.myUserId());
                }

                startActivityForResult(Intent.createChooser(intent, null), requestCode);
                MiReportUtils.reportTip("camera_enable", "758.32.0.1.31636");

            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    public final void acquireWakeLock() {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The lock is released straight
        // away, and it is the FLAG_KEEP_SCREEN_ON set in handleIntent that keeps the screen on
        // afterwards.
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        getClass().getName());
        wakeLock.acquire(60000);
        wakeLock.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Intent result = new Intent();
        result.setAction("com.miui.pcbridge.action.result");
        result.putExtra("request_code", requestCode);
        result.putExtra("result_code", resultCode);
        result.putExtra("result_uri", mResultUri);

        // Only a gallery result adds data: its pick-result-data list is forwarded as result_data.
        // A camera result carries just result_uri.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null) {
            result.putExtra("result_data", data.getParcelableArrayListExtra("pick-result-data"));
        }
        MirrorLogger.debug3(TAG, "onActivityResult-> " + result + " " + result.getExtras());
        mResultSent = true;

        mBroadcastManager.sendBroadcast(result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MirrorLogger.debug3(TAG, "onCreate");
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.debug3(TAG, "onDestroy");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Covers every exit without onActivityResult, such as no resolvable camera or a finish
        // action. It sends a result with only result_code 0, the value of
        // Activity.RESULT_CANCELED.
        if (!mResultSent) {
            mResultSent = true;
            Intent intent = new Intent();
            intent.setAction("com.miui.pcbridge.action.result");
            intent.putExtra("result_code", 0);
            mBroadcastManager.sendBroadcast(intent);
        }

        mBroadcastManager.unregisterReceiver(mFinishReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MirrorLogger.debug3(TAG, "onNewIntent");
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        MirrorLogger.debug3(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        MirrorLogger.debug3(TAG, "onStop");
    }
}
