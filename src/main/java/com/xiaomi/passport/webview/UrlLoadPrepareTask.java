/*
 * A parcelable task whose prepare gets a context, a weak reference and two maps; an implementation
 * may ignore any of them, as RemoveAllCookiesULPT does.
 */
package com.xiaomi.passport.webview;

import android.content.Context;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.Map;

public interface UrlLoadPrepareTask extends Parcelable {
    void prepare(Context context, WeakReference weakRef, Map extraFileds, Map extraHeaders);
}
