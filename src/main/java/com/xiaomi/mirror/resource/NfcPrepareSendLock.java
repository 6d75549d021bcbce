/*
 * Tracks whether a send is being prepared, as a status that is either idle or preparing, guarded
 * by one lock object. Entering the preparing status also schedules a task on the main looper that
 * resets the status to idle after 40 seconds, so a preparation that never finishes does not hold
 * the status forever. prepareSendFinish cancels that task and goes idle at once.
 */
package com.xiaomi.mirror.resource;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.mirror.Logs;

/**
 * mark now is preparing send or not; the status falls back to idle
 * after a timeout.
 */
public class NfcPrepareSendLock {

    public static final String TAG = "TouchFileHelper";
    public static final int IDLE_STATUS = 0;
    public static final int PREPARE_SENDING_STATUS = 1;
    public volatile int mSendStatus = IDLE_STATUS;
    public final Object mLock = new Object();
    public static final long PREPARE_SENDING_MAX_DELAY_TIME = 40000;
    public final Runnable mChangeToIdleStatusRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                Logs.d(TAG, "change to idleStatus because overtime");
                mSendStatus = IDLE_STATUS;
            }
        }
    };
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public void beginPrepareSend() {
        synchronized (mLock) {
            mSendStatus = PREPARE_SENDING_STATUS;
            // Any earlier timeout is removed first, so the 40-second window restarts from this
            // call.
            mHandler.removeCallbacks(mChangeToIdleStatusRunnable);
            mHandler.postDelayed(mChangeToIdleStatusRunnable, PREPARE_SENDING_MAX_DELAY_TIME);
        }
    }

    public void prepareSendFinish() {
        Logs.d(TAG, "prepare send finish");
        synchronized (mLock) {
            mHandler.removeCallbacks(mChangeToIdleStatusRunnable);
            mSendStatus = IDLE_STATUS;
        }
    }

    public boolean tryLockStatus() {
        synchronized (mLock) {
            Logs.d(TAG, "sendStatus: " + mSendStatus);
            // Fails without changing anything while a preparation is in progress. Otherwise it
            // claims the status and arms the timeout, acting as a test-and-set.
            if (mSendStatus == PREPARE_SENDING_STATUS) {
                return false;
            }
            mSendStatus = PREPARE_SENDING_STATUS;
            mHandler.postDelayed(mChangeToIdleStatusRunnable, PREPARE_SENDING_MAX_DELAY_TIME);
            return true;
        }
    }
}
