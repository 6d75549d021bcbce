/*
 * Forwards system locale-change broadcasts to the one callback given at construction, and ignores
 * null intents and other actions. unregister only drops the callback, so later broadcasts still
 * arrive but do nothing.
 */
package com.xiaomi.mirror.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;

public class LocaleReceiver extends BroadcastReceiver {

    public static final String TAG = "LocaleReceiver";

    public LocaleChangedListener mListener;
    public static final String ACTION_LOCALE = "android.intent.action.LOCALE_CHANGED";

    public LocaleReceiver(LocaleChangedListener listener) {
        mListener = listener;
    }

    @Override public void onReceive(Context context, Intent intent) {
        Logs.d(TAG, "onReceive");
        if (intent == null) {
            return;
        }
        if (TextUtils.equals(ACTION_LOCALE, intent.getAction())) {
            // Copied to a local so that a concurrent unregister cannot null the field between the
            // check and the call.
            LocaleChangedListener listener = mListener;
            if (listener != null) {
                listener.onLocaleChanged();
            }
        }
    }

    public void unregister() {
        this.mListener = null;
    }

    public interface LocaleChangedListener {
        void onLocaleChanged();
    }
}
