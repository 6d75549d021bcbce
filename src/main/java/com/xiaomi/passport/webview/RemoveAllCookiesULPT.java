/*
 * A parcelable preparation task with no state: writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so any copy behaves like the original. prepare ignores all its
 * arguments and only calls ChannelRegistry.removeAllCookies.
 */
package com.xiaomi.passport.webview;

import login.ChannelRegistry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.Map;

public class RemoveAllCookiesULPT implements UrlLoadPrepareTask {
    public static final Creator<RemoveAllCookiesULPT> CREATOR = new Creator<RemoveAllCookiesULPT>() {
        public RemoveAllCookiesULPT createFromParcel(Parcel parcel) {
            return new RemoveAllCookiesULPT(parcel);
        }

        public RemoveAllCookiesULPT[] newArray(int i) {
            return new RemoveAllCookiesULPT[i];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing to match the empty Parcel constructor; a new field would need a write here
     * and a read there, in the same order.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    public RemoveAllCookiesULPT() {
    }

    public RemoveAllCookiesULPT(Parcel parcel) {
    }
    @Override
    public void prepare(Context context, WeakReference weakRef, Map extraFileds, Map extraHeaders) {
        ChannelRegistry.removeAllCookies();
    }
}
