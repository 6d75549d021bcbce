/*
 * Authorizes through the Weibo SDK's SsoHandler and saves the returned access token as the pending
 * credential. startAuthFlow installs the SDK with the app key and redirect url, then starts
 * authorization with a WeiboAuthCallback. The host activity's result must be forwarded to
 * onAuthResult, which passes it to the same SsoHandler; after cancel drops the handler, results
 * are no longer forwarded.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.resources.ResourceIds;
import stat.StatTracker;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.lang.ref.WeakReference;

public class WeiboProvider extends WeiboProviderBase {

    public SsoHandler  ssoHandler = null;
    public WeiboProvider() {
        super();
    }

    @Override
    public void cancel() {
        super.cancel();
        ssoHandler = null;
    }

    @Override public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // Only a result with request code 32973 and RESULT_OK skips the failure event; a cancelled
        // result or any other request code is tracked, e.g. 32973 with RESULT_CANCELED.
        if (requestCode == getRequestCode() && resultCode == Activity.RESULT_OK) {
            return;
        }
        StatTracker.trackEvent("WeiboAuthFail");
    }
    @Override
    public void startAuthFlow(Activity activity) {
        Context context = activity.getApplicationContext();
        AuthInfo authInfo = new AuthInfo(context, getLabel(context), activity.getString(ResourceIds.weiboRedirectUrl), "");
        WbSdk.install(context, authInfo);
        ssoHandler = new SsoHandler(activity);
        ssoHandler.authorize(new WeiboAuthCallback(this, activity));
    }

    public static class WeiboAuthCallback implements WbAuthListener {

        /**
         * Weak references keep a pending callback from holding the provider and activity alive; if
         * either was collected, onSuccess drops the token.
         */
        public final WeakReference providerRef;
        public final WeakReference activityRef;

        public WeiboAuthCallback(WeiboProvider provider, Activity activity) {
            providerRef = new WeakReference<>(provider);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Oauth2AccessToken token) {
            WeiboProvider provider = (WeiboProvider) providerRef.get();
            Activity activity = (Activity) activityRef.get();
            if (provider != null && activity != null) {
                provider.saveCredential(activity, token.getToken());
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
        }
    }
}
