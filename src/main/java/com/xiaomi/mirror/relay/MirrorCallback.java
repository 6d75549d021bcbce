/*
 * Callback for a mirror operation's lifecycle, sharing, thumbnails and progress. Every method has
 * a default, so an implementer overrides only what it needs.
 */
package com.xiaomi.mirror.relay;

import android.graphics.Bitmap;

public interface MirrorCallback {
    default void onStart() {
    }

    default void onShare(String type, Bitmap thumbnail, String memoryKey, String path, int width, String code, boolean hasKey) {
    }

    default void runOnUi(Runnable runnable, String owner) {
    }

    default String getTitle() {
        return null;
    }

    default String getSubtitle() {
        return null;
    }

    /**
     * Defaults to false, so an implementation that does not override it reports itself as
     * disabled.
     */
    default boolean isEnabled() {
        return false;
    }

    default void onThumbnail(String key, Bitmap thumbnail) {
    }

    default void onProgress(int progress) {
    }

    default void onError(String message) {
    }

    default void onStop() {
    }
}
