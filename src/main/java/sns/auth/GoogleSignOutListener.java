package sns.auth;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Keeps the client and activity from the sign-out started in GoogleProvider.startAuthFlow.
 */
public final class GoogleSignOutListener implements OnCompleteListener<Void> {

    public final GoogleSignInClient client;
    public final Activity activity;

    public GoogleSignOutListener(GoogleSignInClient client, Activity activity){
        this.client = client;
        this.activity = activity;
    }
}
