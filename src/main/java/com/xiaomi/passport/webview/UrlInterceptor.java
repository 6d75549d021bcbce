/*
 * A parcelable contract that answers, for a context and URL, whether to intercept, plus a release
 * call.
 */
package com.xiaomi.passport.webview;

import android.content.Context;
import android.os.Parcelable;

public interface UrlInterceptor extends Parcelable {
    boolean shouldIntercept(Context context, String url);

    public void release();
}
