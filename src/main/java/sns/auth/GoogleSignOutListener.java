package sns.auth;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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

    @Override
    public void onComplete(Task<Void> task) {
        // Sign-in starts once sign-out has completed; its result comes back to
        // GoogleProvider.onAuthResult under request code 32.
        activity.startActivityForResult(client.getSignInIntent(), 32);
    }
}
