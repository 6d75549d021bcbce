/*
 * Signs in with Google, requesting a server auth code for the client id from getLabel and saving
 * that code as the pending credential. startAuthFlow signs the client out first;
 * GoogleSignOutListener then launches sign-in with request code 32, and that result must reach
 * onAuthResult.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import log.DebugLogger;
import app.resources.ResourceIds;
import stat.StatTracker;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleProvider extends SnsProvider {
    public GoogleProvider() {
        super("google");
    }

    @Override
    public String getLabel(Context context) {
        // startAuthFlow passes this client id string to requestServerAuthCode.
        return context.getString(ResourceIds.googleServerClientId);
    }

    @Override
    public int getRequestCode() {
        // Must stay equal to the code GoogleSignOutListener starts sign-in with and the code
        // onAuthResult checks.
        return 32;
    }

    @Override
    public boolean isAvailable(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Available only when Play Services reports SUCCESS; any other status makes this provider
        // unavailable.
        return api.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 32) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed, which is tracked and logged;
                // a null account or null server auth code ends with nothing saved and no event.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    String idToken = account.getServerAuthCode();
                    if (idToken != null) {
                        this.saveCredential(activity, idToken);
                        return;
                    }
                }
            } catch (ApiException e) {
                StatTracker.trackEvent("GoogleAuthFail");
                DebugLogger.log("GoogleAuthProvider", "Google sign in failed", e);
            }
        }
    }

    @Override
    public void startAuthFlow(Activity activity) {
        GoogleSignInOptions gso;
        String appId = getLabel(activity);
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(appId).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
        // Sign-in starts from a signed-out client, because the sign-in intent is launched only
        // once sign-out completes.
        client.signOut().addOnCompleteListener(activity, new GoogleSignOutListener(client, activity));
    }
}
