// Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent): signs nobody in; a login is cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // Cancels at once in this stub, unlike the SDK, which opens a QQ sign-in screen.
        listener.onCancel();
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        listener.onCancel();
        return true;
    }
}
