/*
 * Runs a Facebook SDK login and saves the access token as the pending credential. startAuthFlow
 * must run first: it keeps the application context, creates the CallbackManager and registers this
 * object with LoginManager. onAuthResult then feeds the activity result to that manager, which
 * calls onSuccess, onCancel or onError.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.resources.ResourceIds;
import stat.StatTracker;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class FacebookProvider extends SnsProvider implements FacebookCallback<LoginResult> {
    public Context appContext;
    public List<String> permissions = new ArrayList<>();
    public CallbackManager callbackManager = null;

    public FacebookProvider() {
        super("facebook");
    }

    @Override
    public String getLabel(Context context) {
        // The Facebook app id string is the label, so it becomes the saved credential's display
        // name.
        return context.getString(ResourceIds.facebookAppId);
    }

    @Override
    public int getRequestCode() {
        // Before the SDK is initialized, the SnsProvider default of -100 is returned instead of
        // the SDK's login request code.
        if (!FacebookSdk.isInitialized()) {
            return super.getRequestCode();
        }
        int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        return requestCode;
    }

    @Override
    public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Without a callbackManager, startAuthFlow never ran on this instance, so the result is
        // only counted as a failure.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            StatTracker.trackEvent("FacebookAuthFail");
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        saveCredential(appContext, loginResult.getAccessToken().getToken());
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        StatTracker.trackEvent("FacebookAuthFail");
    }

    @Override
    public void startAuthFlow(Activity activity) {
        appContext = activity.getApplicationContext();
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, this);
        // Works on a copy so adding the defaults never changes the permissions field; each default
        // is added only when absent, e.g. ["user_friends"] becomes ["user_friends", "email",
        // "public_profile"].
        List<String> permissions = new ArrayList<>(this.permissions); // 拷贝一份。
        if (!permissions.contains("email")) {permissions.add("email");}
        if (!permissions.contains("public_profile")) {permissions.add("public_profile");}
        loginManager.logInWithReadPermissions(activity, permissions);
    }

}
