// Stand-in for the Weibo sign-in SDK's setup (com.sina.weibo.sdk.WbSdk): a sign-in service is not
// rebuilt, so the app's auth info is taken and not kept.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static void install(Context context, AuthInfo info) {
    }
}
