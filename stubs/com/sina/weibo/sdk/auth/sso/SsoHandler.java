// Stand-in for the Weibo sign-in SDK's single sign-on flow (com.sina.weibo.sdk.auth.sso.SsoHandler):
// signs nobody in; an authorization is cancelled.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    public static final int REQUEST_CODE = 32973;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        listener.cancel();
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && listener != null) {
            listener.cancel();
        }
    }
}
