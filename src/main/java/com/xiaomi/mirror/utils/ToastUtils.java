/*
 * Static helpers that show Android toasts from a string resource, String or CharSequence, in short
 * or long duration, all using the Mirror application instance as context. Most overloads funnel
 * into show(String, int), which hands the toast to Mirror.runOnMainThread; the ToastResId,
 * ToastText and ToastSequence variants only delegate to show or showLong.
 */
package com.xiaomi.mirror.utils;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.xiaomi.mirror.Mirror;

public class ToastUtils {
    public static void showDebugToast(CharSequence text) {
        // Builds and shows the toast on the calling thread, without going through runOnMainThread.
        Toast.makeText(Mirror.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void show(@StringRes int res) {
        show(Mirror.getInstance().getString(res), Toast.LENGTH_SHORT);
    }

    public static void showLong(@StringRes int res) {
        show(Mirror.getInstance().getString(res), Toast.LENGTH_LONG);
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void show(String text, int duration) {
        Mirror.runOnMainThread(() -> {
            Toast.makeText(Mirror.getInstance(), text, duration).show();
        });
    }

    public static void showToastResId(@StringRes int res) {
        show(res);
    }

    public static void showLongToastResId(@StringRes int res) {
        showLong(res);
    }

    public static void showToastText(String text) {
        show(text);
    }

    public static void showToastSequence(CharSequence text) {
        // A null text becomes the literal string "null".
        show(String.valueOf(text));
    }

    public static void showLongToastText(String text) {
        showLong(text);
    }

    public static void debugShow(CharSequence text) {}
}
