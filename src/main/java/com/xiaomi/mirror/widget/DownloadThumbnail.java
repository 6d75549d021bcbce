/*
 * Holds a thumbnail either as a URL still to download or as a loaded bitmap, with optional mask
 * text; each constructor sets one source and leaves the other null.
 */
package com.xiaomi.mirror.widget;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class DownloadThumbnail {
    public String mUrl;
    public Bitmap mBitmap;
    public CharSequence mMask;

    public DownloadThumbnail(String url) {
        mUrl = url;
    }

    public DownloadThumbnail(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Equal when the URLs match, two nulls counting as a match, and both hold the same bitmap
     * instance; mMask is ignored.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof DownloadThumbnail) {
            DownloadThumbnail thumbnail = (DownloadThumbnail)obj;
            return TextUtils.equals(thumbnail.mUrl, mUrl) && mBitmap == thumbnail.mBitmap;
        }
        return false;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public CharSequence getMask() {
        return mMask;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setMask(CharSequence mask) {
        mMask = mask;
    }
}
